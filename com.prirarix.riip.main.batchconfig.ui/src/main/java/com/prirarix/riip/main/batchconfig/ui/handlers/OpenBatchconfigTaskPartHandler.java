/*
 * Command handler that switches to the batch config perspective and shows the batch config task
 * part. It creates the part from its descriptor when findPart finds none under the lookup id,
 * which differs from the descriptor id.
 */
package com.prirarix.riip.main.batchconfig.ui.handlers;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Shell;

public class OpenBatchconfigTaskPartHandler {

    @Inject private Shell             shell; 	
	@Inject private IEclipseContext context;
	
	@Execute
	public void execute(MApplication application,              
	                    EModelService modelService,       
	                    EPartService partService){
		// The cast assumes that the model element found under this id is a perspective.
		MPerspective perspective = (MPerspective)modelService.find("crrma.batchconfig.perspective", application);
		partService.switchPerspective(perspective);
		
        MPart part = partService.findPart("crrma.batchconfig.directmenuitem.BatchconfigTaskPart");
        if(part == null) {
        	part = partService.createPart("crrma.batchconfig.partdescriptor.BatchconfigTaskPart");
        }
        partService.showPart(part, EPartService.PartState.ACTIVATE);
   	
	}
}
