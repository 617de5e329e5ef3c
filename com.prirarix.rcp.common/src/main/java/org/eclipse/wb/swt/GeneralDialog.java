/*
 * Passes the parent shell on to JFace Dialog and adds no behaviour of its own.
 */
package org.eclipse.wb.swt;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 项目对话框的公共基类，子类重写 createDialogArea / createButtonsForButtonBar / getInitialSize
 */
public class GeneralDialog extends Dialog {

	public GeneralDialog(Shell parentShell) {
		super(parentShell);
	}
}
