/*
 * Opens a JFace error dialog whose details pane lists the exception's stack trace, one child
 * status per line. The child statuses sit under a MultiStatus whose message is the exception's
 * toString.
 */
package com.prirarix.riip.app.medical.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;

/**
 * 
 *
 * @ClassName: ErrorDialogWithStackTraceUtil
 * @Description: 错误对话框，详情中显示异常的堆栈信息
 */
public class ErrorDialogWithStackTraceUtil {

	private static final String PLUGIN_ID = "com.prirarix.riip.app.medical";

	/**
	 * 
	 *
	 * @Title: showErrorDialogWithStackTrace
	 * @Description: 打开错误对话框，点击“详细信息”可查看异常堆栈（须在UI线程中调用）
	 * @param: @param msg 错误信息
	 * @param: @param e 异常
	 * @return: void
	 */
	public static void showErrorDialogWithStackTrace(String msg, Exception e) {
		StringWriter sw = new StringWriter();
		// printStackTrace writes the full trace, including causes, into memory so that it can be
		// split below.
		e.printStackTrace(new PrintWriter(sw));

		// 堆栈的每一行作为一个子状态
		List<Status> childStatuses = new ArrayList<Status>();
		// The optional \r in the pattern handles both CRLF and LF line endings.
		for (String line : sw.toString().split("\\r?\\n")) {
			childStatuses.add(new Status(IStatus.ERROR, PLUGIN_ID, line));
		}

		MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.ERROR, childStatuses.toArray(new Status[0]),
				e.toString(), e);
		// The dialog is opened with a null parent shell.
		ErrorDialog.openError(null, "错误", msg, status);
	}
}
