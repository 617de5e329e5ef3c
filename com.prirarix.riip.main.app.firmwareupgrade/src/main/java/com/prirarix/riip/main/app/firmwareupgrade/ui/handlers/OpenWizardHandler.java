/*
 * Command handler that switches to the firmware-upgrade perspective and then opens UpgradeWizard
 * in a wizard dialog. The wizard is built through the Eclipse context rather than with new.
 */
package com.prirarix.riip.main.app.firmwareupgrade.ui.handlers;

import com.prirarix.riip.main.app.firmwareupgrade.ui.wizards.UpgradeWizard;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class OpenWizardHandler {

	@Execute
	public void execute(
			Shell shell,
			IEclipseContext eclipseContext,
			MApplication application,
			EModelService modelService, EPartService partService) {

		MPerspective perspective = (MPerspective) modelService.find("crrma.firmwareupgrade.perspective", application);
		partService.switchPerspective(perspective);
		
		// Building the wizard through ContextInjectionFactory resolves any injection the wizard
		// declares from this handler's context.
		UpgradeWizard upgradeWizard = ContextInjectionFactory.make(UpgradeWizard.class, eclipseContext);
		WizardDialog wizardDialog = new WizardDialog(shell, upgradeWizard);
		// create() builds the dialog's controls before open() shows it, and open() returns only
		// after the dialog closes.
		wizardDialog.create();
		wizardDialog.open();
	}

}
