/*
 * Displays an abort reason string taken from the injection context in a read-only wrapping text
 * box with an OK button; a null reason is shown as empty text.
 */
package com.prirarix.riip.main.app.ui.windows.inspection;

import com.prirarix.riip.main.app.CommonMessages;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * 中止原因：显示异常中止任务的原因（上下文中的String）
 */
public class AbortReasonDialog extends Dialog {

	/**
	 * Injected by type String without a qualifier, so whichever String the context offers for that
	 * key is shown.
	 */
	@Inject
	private String abortReason;

	@Inject
	public AbortReasonDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
		super(parentShell);
		// Replaces the default shell style with a close box and a resizable border.
		setShellStyle(SWT.CLOSE | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("中止原因");
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		Text txtReason = new Text(container, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		// Fills the dialog area, whose default GridLayout makes this GridData apply, so the text
		// grows with the dialog.
		txtReason.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Keeps the read-only text on white instead of the platform's read-only background.
		txtReason.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		txtReason.setText(abortReason == null ? "" : abortReason);

		return container;
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, CommonMessages.Ok, true);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Initial size of 600 by 400 pixels.
		return new Point(600, 400);
	}
}
