/*
 * Opens and queries workbench parts and perspectives in an Eclipse 4 application. On each call it
 * pulls EPartService, EModelService and MApplication from the supplied IEclipseContext. openPart
 * can switch perspective first, then finds the part by id, creates it when findPart returns null,
 * and shows it activated. getActivePerspective returns the element id of the window's current
 * perspective.
 */
package com.prirarix.rcp.common.utils;

import java.util.List;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class PartUtils {

	
	//首先根据perspectiveId打开指定的perspective,再根据partId打开指定的视图
	public static void openPart(IEclipseContext context, String perspectiveId, String partId) {
		// A null or empty perspectiveId leaves the current perspective unchanged.
		if(perspectiveId != null && !perspectiveId.equals("")){
			openPerspective(context, perspectiveId);
		}
		
		EPartService partService = (EPartService) context.get(EPartService.class);
		
		MPart part = partService.findPart(partId);
		if (part == null) {
			// The part was not found, create it
			part = partService.createPart(partId);
		}
		// Show the part
		partService.showPart(part, EPartService.PartState.ACTIVATE);
		
	}
	
	private static void openPerspective(IEclipseContext context, String perspectiveID) {
		MApplication application = (MApplication) context.get(MApplication.class);
		EPartService partService = (EPartService) context.get(EPartService.class);
		EModelService modelService = (EModelService) context.get(EModelService.class);
		// Only the first perspective the model search returns for the id is used; if none match,
		// get(0) throws IndexOutOfBoundsException.
		List<MPerspective> perspectives = modelService.findElements(application, perspectiveID, MPerspective.class, null);

		partService.switchPerspective(perspectives.get(0));
	}
	
	public static String getActivePerspective(IEclipseContext context, MWindow window){
		EModelService modelService = (EModelService) context.get(EModelService.class);
		MPerspective activePerspective =  modelService.getActivePerspective(window);
		
		return activePerspective.getElementId();
	}
}
