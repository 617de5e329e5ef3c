/*
 * Shows a dialog listing devices whose serial number could not be read, with setup instructions
 * and two choices for whether to continue. The caller must put a List of DeviceVo under
 * "noSerialList" in the Eclipse context before createDialogArea runs. Each button records a return
 * code, OK_ID to continue or CANCEL_ID to go back, and closes the dialog.
 */
package com.prirarix.riip.main.app.ui.parts.basic.DeviceManager;

import com.prirarix.riip.main.app.dto.DeviceVo;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class PluginFirewallSettingDialog extends Dialog {

	@Inject
	private IEclipseContext context;


	@Inject
	public PluginFirewallSettingDialog(@Named("activeShell") Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// JFace's dialog area uses a one-column GridLayout, so each widget below takes its own row
		// in the order it is created.
		Composite container = (Composite) super.createDialogArea(parent);

		Label label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label.setText("以下设备序列号未获取或不符合要求：");

		ListViewer listViewerErrorId = new ListViewer(container, SWT.BORDER | SWT.V_SCROLL);
		List listFire = listViewerErrorId.getList();
		listFire.setItems(new String[] {});
		GridData gd_listFire = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_listFire.heightHint = 157;
		gd_listFire.widthHint = 712;
		listFire.setLayoutData(gd_listFire);

		// Must not be null. Every entry also needs a non-null type, because getType().getText() is
		// called on it.
		java.util.List<DeviceVo> noSerialList = (java.util.List<DeviceVo>) context.get("noSerialList");

		String [] items = new String[noSerialList.size()];
		// Entries are numbered from 0, so the first device reads "0、设备类型：…" followed by name, IP
		// and serial number.
		for (int i = 0; i < noSerialList.size(); i++) {
			DeviceVo deviceVo = noSerialList.get(i);
			items[i] = i + "、设备类型：" + deviceVo.getType().getText() + "    设备名：" + deviceVo.getName()
			+ "    IP：" + deviceVo.getIp() + "    序列号：" + deviceVo.getSerialNumber()
			;
		}

		listFire.setItems(items);



		Label lblNewLabel = new Label(container, SWT.NONE);
		GridData gd_lblNewLabel = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_lblNewLabel.heightHint = 47;
		lblNewLabel.setLayoutData(gd_lblNewLabel);
		lblNewLabel.setBounds(50, 20, 1175, 31);
		lblNewLabel.setText("如果是防火墙设备，请先用SecureCRT手动配置以下两条命令，并在配置后【重新测试连通性】保证序列号能正常\r\n获取！");


		Label lblNewLabe4 = new Label(container, SWT.NONE);
		// The command lines are drawn in red at 12 points so they stand apart from the surrounding
		// instructions.
		lblNewLabe4.setFont(SWTResourceManager.getFont("Microsoft YaHei UI", 12, SWT.NORMAL));
		lblNewLabe4.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		lblNewLabe4.setBounds(50, 180, 456, 31);
		lblNewLabe4.setText("print\u00a0cliovrd\u00a0enabl4e");

		Label lblNewLabe5 = new Label(container, SWT.NONE);
		lblNewLabe5.setFont(SWTResourceManager.getFont("Microsoft YaHei UI", 12, SWT.NORMAL));
		lblNewLabe5.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		lblNewLabe5.setBounds(50, 240, 456, 31);
		lblNewLabe5.setText("Exit");

		// spacer
		Label label2 = new Label(container, SWT.NONE);

		Label lblNewLabe6 = new Label(container, SWT.NONE);
		lblNewLabe6.setBounds(50, 300, 456, 31);
		lblNewLabe6.setText("如果您不进行配置，将无法获取到序列号，没有序列号的设备日志将无法上传！");

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// createButton gives the button an initial label, but setText replaces it at once, so the
		// visible label is "忽略，继续巡检".
		Button doneButton = createButton(parent, IDialogConstants.OK_ID, "已配置，继续巡检", true);
		doneButton.setText("忽略，继续巡检");
		doneButton.setSelection(true);
		doneButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sets OK_ID explicitly so the caller can tell "continue" apart from the cancel
				// path before the dialog closes.
				PluginFirewallSettingDialog.this.setReturnCode(IDialogConstants.OK_ID);
				close();
			}
		});
		
		Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, "取消巡检 ", true);
		// The label is replaced at once as well. The button still returns CANCEL_ID, which the
		// caller reads as going back to configuration.
		cancelButton.setText("返回配置");
		cancelButton.setSelection(true);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PluginFirewallSettingDialog.this.setReturnCode(IDialogConstants.CANCEL_ID);
				close();
			}
		});
	}


	// 配置初始的窗口大小
	@Override
	protected Point getInitialSize(){
		// Fixed starting size in pixels, width then height, large enough for the device list and
		// the instruction rows.
		return new Point(797, 663);
	}
}
