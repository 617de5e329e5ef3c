/*
 * Handles a command by switching to the state-contrast perspective and bringing the
 * collect-contrast part forward, reusing an existing part when the part service finds one and
 * creating it from its descriptor otherwise.
 */
package com.prirarix.riip.main.app.statecontrast.ui.handlers;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.swt.widgets.Shell;

public class OpenCollectContrastHandler {
    @Execute
    public void execute(Shell shell, final IEclipseContext eclipseContext,
            MApplication application, EModelService modelService,
            final EPartService partService) {

        // The perspective is looked up by element id under the application and cast to
        // MPerspective before the switch.
        MPerspective perspective = (MPerspective) modelService.find(
                "crrma.statecontrast.perspective", application);
        partService.switchPerspective(perspective);
        MPart part = partService.findPart("crrma.statecontrast.partdescriptor.CollectContrastPart");
        // findPart runs first so repeated commands activate the same part instead of creating a
        // second one.
        if (part == null) {
            part = partService.createPart("crrma.statecontrast.partdescriptor.CollectContrastPart");
        }
        partService.showPart(part, PartState.ACTIVATE);
    }
}
