/*
 * Shows the text of workspace/help/change_list.txt, resolved against the working directory, in a
 * read-only wrapping text box with a single OK button. The file is read once as UTF-8 while the
 * dialog area is built; any read failure is logged and leaves the box empty.
 */
package com.prirarix.riip.main.app.ui.windows.help;

import com.prirarix.riip.main.app.CommonMessages;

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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 更新说明：显示各版本的更新内容 workspace/help/change_list.txt
 */
public class ChangeListDialog extends Dialog {

	private static final Logger LOGGER = LoggerFactory.getLogger(ChangeListDialog.class);

	/**
	 * user.dir is the JVM's working directory, so the file shown depends on where the program was
	 * started.
	 */
	private File changeListFile = new File(System.getProperty("user.dir") + "/workspace/help/change_list.txt");

	@Inject
	public ChangeListDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
		super(parentShell);
		// Replaces the default shell style so the dialog has a close box and can be resized.
		setShellStyle(SWT.CLOSE | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("更新说明");
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));

		Text txtChangeList = new Text(container, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		txtChangeList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		txtChangeList.setText(readChangeList());

		return container;
	}

	private String readChangeList() {
		try {
			// A missing file also raises an IOException here, so it is logged and shown as empty
			// text.
			return FileUtils.readFileToString(changeListFile, "UTF-8");
		} catch (IOException e) {
			LOGGER.error("读取更新说明失败：" + changeListFile, e);
			return "";
		}
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// There is only an OK button; Dialog's default handling closes the dialog with OK_ID.
		createButton(parent, IDialogConstants.OK_ID, CommonMessages.Ok, true);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(700, 500);
	}
}
