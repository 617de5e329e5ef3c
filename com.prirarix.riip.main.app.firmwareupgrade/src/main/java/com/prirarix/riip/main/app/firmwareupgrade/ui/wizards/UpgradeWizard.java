/*
 * Runs the firmware upgrade wizard through its pages (start, upgrade check, firmware download,
 * TFTP server, confirm) and turns the confirmed devices into queued upgrade tasks. Pages other
 * than StartPage begin incomplete, so navigation waits until each page marks itself complete.
 * performFinish copies each confirmed DeviceVo into an UpgradeTaskDeviceInfo and builds an
 * UpgradeTask against the shared TFTP URI. It attaches listeners that collect output, save results
 * as XML and record the new software version, hands each task to UpgradeTaskManager, and then
 * brings up the upgrade task part.
 */
package com.prirarix.riip.main.app.firmwareupgrade.ui.wizards;

import com.prirarix.riip.firmwareupgrade.core.domain.Firmware;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeResult;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTask;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskDeviceInfo;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskManager;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskState;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeOutputEvent;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeOutputEventListener;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeProgressEvent;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeProgressEventListener;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.firmwareupgrade.utils.GlobalVariableHelper;
import com.prirarix.riip.main.app.service.DeviceService;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeWizard extends Wizard {

	private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeWizard.class);

	/**
	 * Field injection means the wizard must be created through the Eclipse context; otherwise this
	 * is null when addPages builds CheckUpgradePage.
	 */
	@Inject
	private IEclipseContext eclipseContext;

	@Inject
	private EPartService partService;

	/**
	 * Used from the progress listener to write a device's new software version once its task
	 * completes.
	 */
	@Inject
	private DeviceService deviceService;
	
	/**
	 * Held for other code through its getter and setter; performFinish does not read it.
	 */
	private List<DeviceVo> deviceVoListToUpgradeTemp = null;
	
	/**
	 * The only device list performFinish reads, filled from outside through its setter.
	 */
	private List<DeviceVo> deviceVoListToUpgradeConfirmed = null;

	public UpgradeWizard() {
		setWindowTitle("升级向导");
	}

	@Override
	public void addPages() {
		addPage(new StartPage());
		// Built through injection so CheckUpgradePage receives services from the same context as
		// this wizard.
		CheckUpgradePage checkUpgradePage = ContextInjectionFactory.make(CheckUpgradePage.class, eclipseContext);
		checkUpgradePage.setPageComplete(false);
		addPage(checkUpgradePage);

		DownloadBinFilePage downloadBinFilePage = new DownloadBinFilePage();
		downloadBinFilePage.setPageComplete(false);
		addPage(downloadBinFilePage);

		TFTPServerPage tftpServerPage = new TFTPServerPage();
		tftpServerPage.setPageComplete(false);
		addPage(tftpServerPage);

		ConfirmPage confirmPage = new ConfirmPage();
		confirmPage.setPageComplete(false);
		addPage(confirmPage);
	}
	
	@Override
	public boolean performFinish() {
		
		System.out.println(deviceVoListToUpgradeConfirmed);
		
		// Null keeps the wizard open. An empty list skips the loop and still shows the task part.
		if(deviceVoListToUpgradeConfirmed == null) {
			MessageDialog.openError(null, "错误", "没有选择要升级的设备！");
			return false;
		}
		
		
		try {
			for(DeviceVo deviceVo: deviceVoListToUpgradeConfirmed) {
				
				final UpgradeTaskDeviceInfo deviceInfo = new UpgradeTaskDeviceInfo();
				
				deviceInfo.setId(deviceVo.getId());
				deviceInfo.setUri(new URI(deviceVo.getUri()));
				deviceInfo.setPluginId(deviceVo.getPluginId());
				deviceInfo.setIp(deviceVo.getIp());
				deviceInfo.setName(deviceVo.getName());
				deviceInfo.setModel(deviceVo.getModel());
				deviceInfo.setType(deviceVo.getType());
				deviceInfo.setSoftwareVersion(deviceVo.getSoftwareVersion());
				deviceInfo.setHardwareVersion(deviceVo.getHardwareVersion());
				deviceInfo.setSerialNumber(deviceVo.getSerialNumber());
				// Taken from the device's extension map under "firmware"; if that key is absent,
				// the task gets a null firmware.
				final Firmware firmware = (Firmware)deviceVo.getExtensionMap().get("firmware");
				deviceInfo.setFirmware(firmware);
				
				// Checked for each device. If it is null at the first device, nothing is queued
				// and the wizard closes without showing the task part.
				if(GlobalVariableHelper.getTftpUri() == null) {
					MessageDialog.openError(null, "错误", "TFTP服务器没有启动！");
					return true;
				}
				
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");
				// The minute-resolution time, two underscores and the device id; for device id 7
				// at 14:05 the id ends in "-1405__7", and this id also names the result XML file.
				final String taskId = dateFormat.format(new Date()) + "__" + deviceInfo.getId(); 
				
				final UpgradeTask upgradeTask = new UpgradeTask(taskId, deviceInfo, GlobalVariableHelper.getTftpUri());
				
				upgradeTask.addOutputEventListener(new UpgradeOutputEventListener() {
					@Override
					public void handle(UpgradeOutputEvent event) {
						
						// Messages ending in '#', '!' or '.' are joined to the next one without a
						// newline. For example, "Erasing." followed by "OK" becomes
						// "Erasing.OK\n".
						if(event.getMessage().endsWith("#") ||
								event.getMessage().endsWith("!") 
								|| event.getMessage().endsWith(".")) {
							upgradeTask.getOutputCache().append(event.getMessage());
						} else {
							upgradeTask.getOutputCache().append(event.getMessage() + "\n");
						}
					}
				});
				
				upgradeTask.addProgressEventListener(new UpgradeProgressEventListener() {
					
					@Override
					public void handle(UpgradeProgressEvent event) {
						
						// Every progress event rewrites the task's full result to
						// logDir/taskId.xml, so the file always holds the latest state. A JAXB
						// failure is only logged.
						File desFile = new File(GlobalVariableHelper.getLogDir() + "/" + upgradeTask.getTaskId() + ".xml");
						
						try {
							UpgradeResult.toXmlFile(upgradeTask.getUpgradeResult(), desFile);
						} catch (JAXBException exp) {
							LOGGER.error("", exp);
						}
						
						// The database version is updated only when the task reaches COMPLETED;
						// the returned flag is logged, not acted on.
						if (upgradeTask.getState() == UpgradeTaskState.COMPLETED) {
							LOGGER.info("新的版本号为：" + upgradeTask.getSoftwareVersionAfterUpgrade());
							boolean flag = deviceService.updateSoftwareVersion(upgradeTask.getDeviceInfo().getId(), upgradeTask.getSoftwareVersionAfterUpgrade());
							LOGGER.info("新的版本号的数据库更新标志：" + flag);
						}		
					}
				});
				
				UpgradeTaskManager.getInstance().addTask(upgradeTask);
			}
		} catch (Exception exp) {
			LOGGER.error("构建升级任务失败", exp);
			MessageDialog.openError(null, "错误", "构建升级任务失败!");
		}
		
		
		// Reuses the task part if one is already open; otherwise it is created from its descriptor
		// and then activated.
		MPart part = partService.findPart("crrma.firmwareupgrade.partdescriptor.UpgradeTaskPart");
		if(part == null) {
			part = partService.createPart("crrma.firmwareupgrade.partdescriptor.UpgradeTaskPart");
		}
		partService.showPart(part, EPartService.PartState.ACTIVATE);
		
		return true;
	}

	public List<DeviceVo> getDeviceVoListToUpgradeTemp() {
		return deviceVoListToUpgradeTemp;
	}

	public void setDeviceVoListToUpgradeTemp(List<DeviceVo> deviceVoListToUpgrade) {
		this.deviceVoListToUpgradeTemp = deviceVoListToUpgrade;
	}

	public List<DeviceVo> getDeviceVoListToUpgradeConfirmed() {
		return deviceVoListToUpgradeConfirmed;
	}

	public void setDeviceVoListToUpgradeConfirmed(List<DeviceVo> deviceVoListToUpgradeConfirmed) {
		this.deviceVoListToUpgradeConfirmed = deviceVoListToUpgradeConfirmed;
	}
}
