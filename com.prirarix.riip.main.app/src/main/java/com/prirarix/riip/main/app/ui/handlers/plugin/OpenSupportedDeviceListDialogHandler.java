/*
 * Workbench command handler that creates a new SupportedDeviceListDialog parented on the injected
 * shell and opens it on each execution.
 */
package com.prirarix.riip.main.app.ui.handlers.plugin;

import com.prirarix.riip.main.app.ui.windows.plugin.SupportedDeviceListDialog;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class OpenSupportedDeviceListDialogHandler {
	@Inject
	private Shell shell;
	@Inject
	private IEclipseContext context;

	@Execute
	public void execute() {
		SupportedDeviceListDialog picker = new SupportedDeviceListDialog(this.shell);
		picker.open();
	}
}
