/*
 * Lets the user pick an internal-network AC by IP from a read-only combo filled from the DeviceVo
 * list stored in the Eclipse context under "acList". Confirming a non-blank choice writes the IP
 * back to that context under "chooseAcIp" and closes with return code CLIENT_ID. A caller checks
 * that code and then reads the key. Cancel closes through the default JFace handling and leaves
 * the key unset.
 */
package com.prirarix.riip.app.medical.dialog;

import com.prirarix.riip.main.app.dto.DeviceVo;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ChooseInnerACDialog extends Dialog {
	@Inject
	private IEclipseContext context;
	@Inject
	private Shell shell;

	@PostConstruct
	public void PostConstruct() {
	}

	private Combo comboChooseInnerAC;

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	@Inject
	public ChooseInnerACDialog(org.eclipse.swt.widgets.Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		GridLayout gridLayout = (GridLayout) container.getLayout();

		// The dialog area's grid has one column, so this empty label takes a row of its own above
		// the prompt.
		Label label = new Label(container, SWT.NONE);

		Label lblac = new Label(container, SWT.NONE);
		lblac.setText("请选择内网AC：");//$NON-NLS-1$

		ComboViewer comboViewer = new ComboViewer(container, SWT.READ_ONLY);
		comboChooseInnerAC = comboViewer.getCombo();

		GridData gd_comboChooseInnerAC = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		comboChooseInnerAC.setLayoutData(gd_comboChooseInnerAC);

		// Precondition: the caller must put a List<DeviceVo> under "acList"; a missing entry makes
		// the stream call throw NullPointerException.
		List<DeviceVo> acList = (List<DeviceVo>) context.get("acList");//$NON-NLS-1$
		List<String> ipList = acList.stream().map(DeviceVo::getIp).collect(Collectors.toList());
		String[] ipStrings = ipList.toArray(new String[ipList.size()]);
		comboChooseInnerAC.setItems(ipStrings);
		// Preselects the first IP; with an empty list SWT ignores the out-of-range index and the
		// text stays empty, which the OK handler rejects.
		comboChooseInnerAC.select(0);

		return container;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// A non-OK id keeps the default buttonPressed handling from closing the dialog
		Button button = createButton(parent, IDialogConstants.FINISH_ID, IDialogConstants.OK_LABEL, true);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// For a read-only combo this is the selected item's text, or empty when nothing is
				// selected.
				String selectIp = comboChooseInnerAC.getText();
				if (StringUtils.isNotBlank(selectIp)) {
					context.set("chooseAcIp", selectIp);//$NON-NLS-1$
					// CLIENT_ID, not OK_ID, is what open() returns on a successful choice.
					setReturnCode(IDialogConstants.CLIENT_ID);
					close();
				} else {
					// The dialog stays open so the user can choose again.
					MessageDialog.openInformation(shell,"提示","请选择内网AC的IP");
					return;
				}


			}
		});
		// Cancel keeps the default handling: it closes with CANCEL_ID and sets nothing in the
		// context.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(450, 300);
	}

}
