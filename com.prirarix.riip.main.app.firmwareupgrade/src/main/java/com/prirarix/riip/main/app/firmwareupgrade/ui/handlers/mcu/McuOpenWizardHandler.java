/*
 * Command handler that switches to the firmware-upgrade perspective and opens the MCU upgrade
 * wizard in a wizard dialog. It follows the same steps as the general wizard handler but builds
 * McuUpgradeWizard.
 */
package com.prirarix.riip.main.app.firmwareupgrade.ui.handlers.mcu;

import com.prirarix.riip.main.app.firmwareupgrade.ui.wizards.mcu.McuUpgradeWizard;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class McuOpenWizardHandler {

	@Execute
	public void execute(Shell shell, 
			IEclipseContext eclipseContext, 
			MApplication application,
			EModelService modelService, EPartService partService)
	{
		MPerspective perspective = (MPerspective) modelService.find("crrma.firmwareupgrade.perspective", application);
		partService.switchPerspective(perspective);
		
		// Building the wizard through ContextInjectionFactory resolves any injection the wizard
		// declares from this handler's Eclipse context.
		McuUpgradeWizard mcuUpgradeWizard = ContextInjectionFactory.make(McuUpgradeWizard.class, eclipseContext);
		
		WizardDialog wizardDialog = new WizardDialog(shell, mcuUpgradeWizard);
		// The dialog's controls are built by create() before open() shows it, and open() returns
		// only once the dialog is closed.
		wizardDialog.create();
		wizardDialog.open();
	}
}
