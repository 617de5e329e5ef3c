/*
 * Runnable that sets a list as the task history table viewer's input and redraws it.
 */
package com.prirarix.riip.main.app.ui.parts.inspection;

import java.util.List;

class TaskPackageRefresh implements Runnable {

	final TaskHistoryPart part;// controlled target
	private final List list;

	TaskPackageRefresh(TaskHistoryPart part, List list) {
		this.part = part;
		this.list = list;
	}

	@Override
	public void run() {
		// Must run on the UI thread.
		part.tblvTaskPackageHistory.setInput(list);
		part.tblvTaskPackageHistory.refresh();
	}
}
