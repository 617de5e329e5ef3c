/*
 * Command handler that opens the medical test part inside the medical perspective by giving the
 * injected context and both ids to PartUtils.openPart.
 */
package com.prirarix.riip.app.medical.handler;

import com.prirarix.rcp.common.utils.PartUtils;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;

public class MedicalTestHandler {

	@Execute
	public void execute(IEclipseContext context) {

		String perspectiveId = "com.prirarix.riip.main.app.medical.perspective.medical";
		String partDescriptorId = "com.prirarix.riip.main.app.medical.part.medicalTest";

		// 在透视图中的特定ID下打开Part
		PartUtils.openPart(context, perspectiveId, partDescriptorId);

	}
}
