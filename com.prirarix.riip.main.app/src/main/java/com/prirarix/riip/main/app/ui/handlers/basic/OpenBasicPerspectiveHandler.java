/*
 * Switches the workbench to the perspective whose model id is crrma.basic.perspective, then makes
 * sure the user part exists there, reusing it if it is already in the model and otherwise creating
 * it from its descriptor.
 */
package com.prirarix.riip.main.app.ui.handlers.basic;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class OpenBasicPerspectiveHandler {

	/**
	 * 打开基础模块透视图（客户管理、设备管理、项目管理、服务工具整合平台、个人资料）
	 */
	@Execute
	public void execute(MApplication application, EModelService modelService, EPartService partService) {
		MPerspective perspective = (MPerspective) modelService.find("crrma.basic.perspective", application);
		// 打开透视图
		partService.switchPerspective(perspective);

		//个人资料part也放进基础模块，前面仍是客户管理
		MPart part = partService.findPart("crrma.basic.partdescriptor.UserPart");
		if (part == null) {
			part = partService.createPart("crrma.basic.partdescriptor.UserPart");
		}
		// CREATE state only instantiates the part without activating it, so the part already in
		// front keeps focus.
		partService.showPart(part, EPartService.PartState.CREATE);
	}
}
