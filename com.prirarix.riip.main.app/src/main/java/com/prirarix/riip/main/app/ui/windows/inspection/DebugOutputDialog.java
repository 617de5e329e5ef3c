/*
 * Shows a modeless, resizable window with a read-only monospace text box that polls the given
 * debug stream every 500 ms and appends any text it returns. createDialogArea builds the text box
 * and starts polling with one direct call to refresh. From then on, refresh reschedules itself on
 * the display timer until the text box is disposed. Blocking on open is turned off, so open()
 * returns at once and the caller keeps running while output arrives.
 */
package com.prirarix.riip.main.app.ui.windows.inspection;

import com.prirarix.riip.core.io.RiipDebugOutputStream;
import com.prirarix.riip.main.app.CommonMessages;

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
 * 调试输出：不断显示任务与设备交互的文本（RiipDebugOutputStream每次读取后清空，只追加新文本）
 */
public class DebugOutputDialog extends Dialog {

	// 刷新间隔（毫秒）
	private static final int REFRESH_INTERVAL = 500;

	/**
	 * May be null; the window then stays empty, but the timer chain still runs.
	 */
	private RiipDebugOutputStream debugOutput;

	private Text txtOutput;

	public DebugOutputDialog(Shell parentShell, RiipDebugOutputStream debugOutput) {
		super(parentShell);
		this.debugOutput = debugOutput;
		// MODELESS together with setBlockOnOpen(false) lets the main window stay usable while this
		// one is open.
		setShellStyle(SWT.CLOSE | SWT.RESIZE | SWT.MAX | SWT.MODELESS);
		setBlockOnOpen(false);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.DebugOutputDialog_2);
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		txtOutput = new Text(container, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		txtOutput.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		txtOutput.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		txtOutput.setFont(SWTResourceManager.getFont("Monospace", 10, SWT.NORMAL));

		refresh();
		return container;
	}

	/**
	 * 把新输出追加到文本框，窗口关闭前定时重复
	 */
	private void refresh() {
		// Ends the timer chain: after the dialog closes, the pending timer call lands here and
		// schedules nothing further.
		if (txtOutput.isDisposed()) {
			return;
		}
		if (debugOutput != null) {
			String text = debugOutput.toString();
			if (!text.isEmpty()) {
				txtOutput.append(text);
			}
		}
		// Schedules the next poll 500 ms later on the UI thread, so reading and appending run on
		// the same thread that owns the text box.
		txtOutput.getDisplay().timerExec(REFRESH_INTERVAL, this::refresh);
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
		return new Point(800, 600);
	}
}
