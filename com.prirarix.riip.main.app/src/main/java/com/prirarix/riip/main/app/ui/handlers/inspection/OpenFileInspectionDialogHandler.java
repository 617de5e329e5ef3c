/*
 * Command handler that builds a FileInspectionDialog through the Eclipse injection factory, so its
 * injected members come from this context, and opens it.
 */
package com.prirarix.riip.main.app.ui.handlers.inspection;

import com.prirarix.riip.main.app.ui.windows.inspection.FileInspectionDialog;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

/**
 * 打开模拟巡检对话框
 *
 */
public class OpenFileInspectionDialogHandler {

	@Inject
	private Shell shell;
	@Inject
	private IEclipseContext context;

	@Execute
	public void execute() {
		// Using make rather than new lets the dialog receive its dependencies from the context.
		FileInspectionDialog dialog = ContextInjectionFactory.make(FileInspectionDialog.class, context);
		dialog.open();
	}
}
