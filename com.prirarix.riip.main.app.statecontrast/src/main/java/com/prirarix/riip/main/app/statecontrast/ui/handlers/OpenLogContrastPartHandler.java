/*
 * Command handler that opens the log-contrast dialog. The dialog is built through
 * ContextInjectionFactory with the handler's injected Eclipse context, so the dialog's injected
 * constructor arguments, fields and post-construct method are resolved from that context before
 * open is called.
 */
package com.prirarix.riip.main.app.statecontrast.ui.handlers;

import com.prirarix.riip.main.app.statecontrast.ui.windows.LogContrastDialog;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Shell;

public class OpenLogContrastPartHandler {

    

	private @Inject Shell shell;
	
	@Inject
    private IEclipseContext context;
	
	@Execute
	public void execute(MApplication application,
						EModelService modelService, EPartService partService) {

		final LogContrastDialog ld = (LogContrastDialog) ContextInjectionFactory.make(LogContrastDialog.class,
				context);
		ld.open();
	}
	
}
