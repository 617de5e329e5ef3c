/*
 * Command handler that builds the medical device dialog through Eclipse dependency injection and
 * opens it each time the command runs.
 */
package com.prirarix.riip.app.medical.handler;

import com.prirarix.riip.app.medical.dialog.MedicalDeviceDialog;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class MedicalInspectionHandler {
	@Inject
	private Shell shell;
	@Inject
	private IEclipseContext context;

	@Execute
	public void execute() {

		// ContextInjectionFactory.make creates the dialog and injects it from this handler's
		// context, so the dialog can receive the Shell and other injected values.
		MedicalDeviceDialog dialog = ContextInjectionFactory.make(MedicalDeviceDialog.class, context);
		dialog.open();// 打开对话框
	}

}
