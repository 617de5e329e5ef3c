/*
 * Builds the wizard's welcome page: a container holding one long fixed text label and a lightbulb
 * icon to its left. The page takes no input and has no logic.
 */
package com.prirarix.riip.main.app.firmwareupgrade.ui.wizards;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.ResourceManager;

public class StartPage extends WizardPage {

	/**
	 * Create the wizard page.
	 */
	public StartPage() {
		super("wizardPage");
		setTitle("欢迎使用RIIP设备升级向导");
		setDescription("本向导将指引您完成RIIP设备的升级工作。点击下一步继续");
	}

	/**
	 * Create contents of the wizard page.
	 * @param parent
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);

		setControl(container);
		
		Label lblNewLabel = new Label(container, SWT.NONE);
		// The container has no layout, so setBounds places the controls absolutely. The icon spans
		// x 46 to 69, leaving a 6-pixel gap before the text, which starts at x 75 on the same top
		// edge.
		lblNewLabel.setBounds(75, 46, 652, 265);
		lblNewLabel.setText("欢迎使用RIIP极速版正在探索的功能：设备升级。\r\n本工具的目的是实现升级的自动化，降低升级的工作量。它实现了以下工作的自动化：\r\n1、分析设备需不需要升级，如果需要升级，该采用哪个版本的软件。\r\n2、下载软件，验证软件的完整性。\r\n3、开启tftp服务器，指定软件的目录。\r\n4、验证网络状态是否可支持升级。\r\n5、验证设备的CPU和内存状态是否可支持升级。\r\n6、执行升级指令，监控升级进度。\r\n7、验证升级是否成功。\r\n\r\n\r\n ***为了避免不可预测的事件发生，强烈建议遵循先少再多的原则进行体验，比如先升级1\r\n台，成功后再5台一起升级，然后10台一起升级，最大并行升级数量为20台。");
		
		Label lblNewLabel_1 = new Label(container, SWT.NONE);
		lblNewLabel_1.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/lightbulb.png"));
		lblNewLabel_1.setBounds(46, 46, 23, 20);

	}
}
