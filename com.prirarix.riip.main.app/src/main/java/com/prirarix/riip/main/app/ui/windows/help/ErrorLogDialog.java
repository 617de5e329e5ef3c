/*
 * Shows the program's log file workspace/logs/riip.log, resolved against the working directory,
 * with its absolute path above a read-only scrolling text box. The whole file is read as UTF-8
 * when the dialog area is built, and the box is scrolled to its last line. A missing file silently
 * shows empty text, while a read error is logged and also shows empty text.
 */
package com.prirarix.riip.main.app.ui.windows.help;

import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.ui.windows.inspection.Messages;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 错误日志：显示程序的日志文件 workspace/logs/riip.log
 */
public class ErrorLogDialog extends Dialog {

	private static final Logger LOGGER = LoggerFactory.getLogger(ErrorLogDialog.class);

	/**
	 * Resolved against user.dir, the JVM's working directory; the same path is displayed in the
	 * dialog.
	 */
	private File logFile = new File(System.getProperty("user.dir") + "/workspace/logs/riip.log");

	@Inject
	public ErrorLogDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ErrorLogDialog_lblNewLabel_text);
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Two columns: the path label and field share a row, while the title label, log text and
		// footer label span both columns.
		container.setLayout(new GridLayout(2, false));

		Label lblNewLabel = new Label(container, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblNewLabel.setText(Messages.ErrorLogDialog_lblNewLabel_text);

		Label lblNewLabel_1 = new Label(container, SWT.NONE);
		lblNewLabel_1.setText(Messages.ErrorLogDialog_lblNewLabel_1_text);

		Text txtLogPath = new Text(container, SWT.READ_ONLY);
		txtLogPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtLogPath.setText(logFile.getAbsolutePath());

		// Without SWT.WRAP, long lines scroll horizontally instead of wrapping.
		Text txtLog = new Text(container, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		txtLog.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// The whole file is loaded into the widget at once, so its full size is held in memory.
		// The top index set next scrolls the view to the end, for example index 499 for a 500-line
		// log.
		txtLog.setText(readLog());
		// 最新的日志在最后
		txtLog.setTopIndex(txtLog.getLineCount() - 1);

		Label lblNewLabel_2 = new Label(container, SWT.NONE);
		lblNewLabel_2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblNewLabel_2.setText(Messages.ErrorLogDialog_lblNewLabel_2_text);

		return container;
	}

	private String readLog() {
		// Checking existence first keeps a missing log from being reported as an error.
		if (!logFile.exists()) {
			return "";
		}
		try {
			// Other read failures are logged and, like a missing file, leave the text box empty.
			return FileUtils.readFileToString(logFile, "UTF-8");
		} catch (IOException e) {
			LOGGER.error("读取日志文件失败：" + logFile, e);
			return "";
		}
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
		return new Point(900, 600);
	}
}
