/*
 * Command handler that opens the information-collection dialog, building it through the handler's
 * injected context so the dialog's own injected fields are filled.
 */
package com.prirarix.riip.main.app.informationCollect.handler;

import com.prirarix.riip.main.app.informationCollect.dialog.InfoCollectDialog;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

/**
 * 采集信息窗口
 */
public class InfoCollectHandler {

	@Inject
	private Shell shell;
	
	@Inject
	private IEclipseContext context;
	
	@Execute
	public void execute() {
		// Creating the dialog with make instead of new lets the framework inject its dependencies
		// from this context.
		InfoCollectDialog dialog = ContextInjectionFactory.make(InfoCollectDialog.class, context);
		
		dialog.open();
	}
}
