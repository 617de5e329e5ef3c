/*
 * Command handler that builds an ErrorLogDialog through the Eclipse injection factory, so the
 * dialog's injected members are filled from the handler's context, and then opens it.
 */
package com.prirarix.riip.main.app.ui.handlers.help;

import com.prirarix.riip.main.app.ui.windows.help.ErrorLogDialog;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class ErrorLogHandler {
    @Inject
    private Shell shell;
    @Inject
    private IEclipseContext context;

    @Execute
    public void execute() {
        // Using make rather than new lets the dialog receive its dependencies from this context.
        ErrorLogDialog dialog = ContextInjectionFactory.make(ErrorLogDialog.class, context);
        dialog.open();
    }
}
