/*
 * Command handler that switches to the firmware-upgrade perspective and shows the upgrade-task
 * part, activating it so it takes focus.
 */
package com.prirarix.riip.main.app.firmwareupgrade.ui.handlers;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class OpenUpgradeTaskPartHandler {
	@Execute
	public void execute(
			MApplication application,
			EModelService modelService, EPartService partService) {
		// The perspective is looked up by its id in the application model, and the result is cast
		// to MPerspective.
		MPerspective perspective = (MPerspective) modelService.find("crrma.firmwareupgrade.perspective", application);
		partService.switchPerspective(perspective);
		MPart part = partService.findPart("crrma.firmwareupgrade.partdescriptor.UpgradeTaskPart");
		// A part is created from the descriptor id only when findPart finds none, so invoking the
		// command again reuses the existing part.
		if (part == null) {
			part = partService.createPart("crrma.firmwareupgrade.partdescriptor.UpgradeTaskPart");
		}
		partService.showPart(part, EPartService.PartState.ACTIVATE);
	}
}
