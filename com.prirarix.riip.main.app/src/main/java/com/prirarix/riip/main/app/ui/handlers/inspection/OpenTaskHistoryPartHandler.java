/*
 * Command handler that switches to the inspection perspective and then activates the inspection
 * task history part, creating that part from its descriptor if the model has none.
 */
package com.prirarix.riip.main.app.ui.handlers.inspection;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * 打开巡检任务历史
 * 
 */
public class OpenTaskHistoryPartHandler {

	@Execute
	public void execute(MApplication application, EModelService modelService, EPartService partService) {
		// 获得设备巡检透视图
		MPerspective perspective = (MPerspective) modelService.find(
				"crrma.inspection.perspective", application);
		// 打开透视图
		partService.switchPerspective(perspective);

		// 获得巡检任务历史part
		MPart part = partService.findPart("crrma.inspection.partdescriptor.TaskHistoryPart");
		// A null result means no instance of this part exists yet, so createPart builds one from
		// the descriptor with the same id.
		if (part == null) {
			part = partService.createPart("crrma.inspection.partdescriptor.TaskHistoryPart");
		}
		// ACTIVATE brings the part to the front and gives it focus, whether it was found or just
		// created.
		partService.showPart(part, EPartService.PartState.ACTIVATE);
	}
}
