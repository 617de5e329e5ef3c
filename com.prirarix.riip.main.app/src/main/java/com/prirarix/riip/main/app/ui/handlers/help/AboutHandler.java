/*
 * Command handler that shows an information dialog, parented to the given shell, with the product
 * title followed by the version of this plug-in's bundle.
 */
package com.prirarix.riip.main.app.ui.handlers.help;

import com.prirarix.riip.main.app.Activator;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class AboutHandler {

	
	/**
	 * 关于
	 * @param shell
	 */
	@Execute
	public void execute(Shell shell){
		// The version comes from the OSGi bundle behind the Activator's context and is formatted
		// by Version.toString.
		String version = Activator.getContext().getBundle().getVersion().toString();
		// 弹出关于窗口
		MessageDialog.openInformation(shell, "关于", "RIIP极速版 v" + version);
	}
}
