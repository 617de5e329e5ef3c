/*
 * Command handler that switches the workbench to the help perspective found in the application
 * model and then makes the help document part visible.
 */
package com.prirarix.riip.main.app.ui.handlers.help;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class HelpDocHandler {

	/**
	 * 打开帮助文档
	 */
	@Execute
	public void execute(MApplication application, EModelService modelService, EPartService partService){
		
		// The cast assumes the id names a perspective; find returns null when nothing in the model
		// matches.
		MPerspective perspective = (MPerspective) modelService.find("crrma.help.perspective",
				application);
		partService.switchPerspective(perspective);
		MPart part = partService.findPart("crrma.help.part.HelpDocPart");
		// A missing part is not created here; the handler then only switches the perspective.
		if (part != null) {
			partService.showPart(part, EPartService.PartState.VISIBLE);
		}
	}
}
