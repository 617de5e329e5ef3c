/*
 * Command handler that switches to the medical perspective, stores a fixed task package id in the
 * Eclipse context, then creates, titles and activates a part from the medicalResult descriptor.
 * MedicalResultPart reads that same 'taskPackagesId' key as its fallback when no task package
 * arrives in its transient data.
 */
package com.prirarix.riip.app.medical.handler;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class MedicalResultHandler {

	@Inject
	private IEclipseContext context;

	@Execute
	public void execute(MApplication application, EModelService modelService, EPartService partService) {
		String perspectiveId = "com.prirarix.riip.main.app.medical.perspective.medical";
		MPerspective medicalTaskPerspectivePart = (MPerspective) modelService.find(perspectiveId, application);
		partService.switchPerspective(medicalTaskPerspectivePart);

		String taskPackagesId = "20180724-111201791";

		// Set under the key 'taskPackagesId' before the part is created. MedicalResultPart reads
		// this key when its transient data holds no task package.
		context.set("taskPackagesId", taskPackagesId);

		String partDescriptorId = "com.prirarix.riip.main.app.medical.partdescriptor.medicalResult";
		MPart part = partService.createPart(partDescriptorId);
		// Element id, label and tooltip all get the same text, so the part shows it as both title
		// and hover text.
		part.setElementId("客户_医疗");
		part.setLabel("客户_医疗");
		part.setTooltip("客户_医疗");
		partService.showPart(part, EPartService.PartState.ACTIVATE);

	}
}
