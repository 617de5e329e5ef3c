/*
 * Runnable that sets the given list as input of the task package history viewer in
 * MedicalTaskHistoryPart, then refreshes that viewer.
 */
package com.prirarix.riip.app.medical.part;

import java.util.List;

class MedicalTaskHistoryPartClosure3 implements Runnable {

	final MedicalTaskHistoryPart part;

	private final List list;

	MedicalTaskHistoryPartClosure3(MedicalTaskHistoryPart part, List list) {
		this.part = part;
		this.list = list;
	}

	@Override
	public void run() {
		part.tblvTaskPackageHistory.setInput(list);
		part.tblvTaskPackageHistory.refresh();

	}

}
