/*
 * Builds the wizard step where the user picks a local IPv4 address and starts the TFTP server that
 * devices will fetch firmware from. Pressing the start button stores a tftp URI for the chosen
 * address in GlobalVariableHelper. It then starts a server on the shared TFTP directory unless an
 * instance already exists, and only after that marks the page complete. Leaving the page sets a
 * flag on the following ConfirmPage.
 */
package com.prirarix.riip.main.app.firmwareupgrade.ui.wizards;

import com.prirarix.riip.firmwareupgrade.core.misc.tftp.server.TftpServer;
import com.prirarix.riip.firmwareupgrade.core.utils.IPUtils;
import com.prirarix.riip.main.app.firmwareupgrade.utils.GlobalVariableHelper;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TFTPServerPage extends WizardPage {

	private static final Logger LOGGER = LoggerFactory.getLogger(TFTPServerPage.class);
	
	/**
	 * Assigned only when this page starts a new server; if TftpServer.getInstance() already
	 * returns an instance, it stays null.
	 */
	TftpServer tftpServer;

	/**
	 * Create the wizard page.
	 */
	public TFTPServerPage() {
		super("wizardPage");
		setTitle("设置TFTP服务器");
		setDescription("必须确保从设备端能够正常地使用TFTP服务。配置完成后，点击“启动TFTP服务器”。");
	}

	/**
	 * Create contents of the wizard page.
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);

		setControl(container);
		container.setLayout(new GridLayout(1, false));
		
		Composite grpTftp = new Composite(container, SWT.NONE);
		GridData gd_grpTftp = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		// grpTftp gets no layout, so its children are placed by the absolute bounds below, and
		// this height hint keeps room for them.
		gd_grpTftp.heightHint = 193;
		grpTftp.setLayoutData(gd_grpTftp);
		
		final Label lblNewLabel_4 = new Label(grpTftp, SWT.NONE);
		lblNewLabel_4.setBounds(294, 60, 430, 20);
		lblNewLabel_4.setText("请确保69端口没被其它程序占用，并且关闭本机的防火墙。\r\n");
		
		
		final Label lblNewLabel_3 = new Label(grpTftp, SWT.NONE);
		lblNewLabel_3.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		lblNewLabel_3.setBounds(296, 22, 359, 20);
		lblNewLabel_3.setText("请确保这个地址可以被待升级的设备访问到。");
		
		final ComboViewer cmbvAddress = new ComboViewer(grpTftp, SWT.NONE);
		cmbvAddress.setContentProvider(new ArrayContentProvider());
		// The combo is not read-only, so the user may type an address not in the list; the start
		// handler reads whatever text it holds.
		final Combo cmbAddress = cmbvAddress.getCombo();
		cmbAddress.setBounds(127, 22, 141, 28);
		
		Label lblNewLabel = new Label(grpTftp, SWT.NONE);
		lblNewLabel.setBounds(70, 22, 51, 20);
		lblNewLabel.setText("地址");
		
		Label lblNewLabel_1 = new Label(grpTftp, SWT.NONE);
		lblNewLabel_1.setBounds(69, 62, 30, 20);
		lblNewLabel_1.setText("端口");
		
		// Read-only and shown for information: this value is never passed to TftpServer.
		Text text = new Text(grpTftp, SWT.BORDER | SWT.READ_ONLY);
		text.setBounds(127, 59, 141, 26);
		text.setText("69");
		
		final Button btnNewButton = new Button(grpTftp, SWT.NONE);
		btnNewButton.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/control_play_blue.png"));
		btnNewButton.setBounds(127, 105, 146, 30);
		btnNewButton.setText("启动TFTP服务器");
		
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				File tftpDir = GlobalVariableHelper.getTftpDir();
				
				try {
					// The URI is stored before the server is checked, so it stays set even if
					// starting fails below. Text that URI cannot parse ends the handler with the
					// page still incomplete.
					GlobalVariableHelper.setTftpUri(new URI("tftp://" + cmbAddress.getText()));
				} catch (Exception exp) {
					MessageDialog.openError(null, "提示", "解析tftp地址失败，点击“取消”结束");
					return;
				}
				
				// An existing instance is reused rather than started again. The button is disabled
				// in both branches, so this page offers no second start.
				if (TftpServer.getInstance() != null) {
					MessageDialog.openInformation(null, "提示", "TFTP服务器已经启动，点击“下一步”继续");
					btnNewButton.setEnabled(false);
				} else {
					try {
						tftpServer = new TftpServer(tftpDir);
						tftpServer.start();
						btnNewButton.setEnabled(false);
						MessageDialog.openInformation(null, "提示", "成功TFTP启动服务器!，点击“下一步”继续");
					} catch (Exception exp) {
						LOGGER.error("启动TFTP服务器失败!\n请先关闭本机的其它tftp服务。", exp);
						MessageDialog.openError(null, "提示", "启动TFTP服务器失败!\n请先关闭本机的其它tftp服务。");
						return;
					}
				}
				// Reached only once a server exists or has just started, because both error paths
				// return before this line.
				setPageComplete(true);
			}
		});
		
		List<String> ipList = IPUtils.getLocalIPv4List();
		cmbvAddress.setInput(ipList);
		
		// With no local IPv4 address the combo stays empty and the user has to type one.
		if (ipList.size() > 0) {
			cmbAddress.select(0);
		}
	}
	
	@Override
	public IWizardPage getNextPage() {
		// Casts the following page to ConfirmPage, which matches the page order UpgradeWizard
		// adds.
		ConfirmPage confirmPage = (ConfirmPage)super.getNextPage();
		confirmPage.setFlag(true);
		return super.getNextPage();
	}
	

}
