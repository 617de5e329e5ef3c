/*
 * Runs the MCU firmware upgrade wizard and turns its result into upgrade tasks. Its five pages are
 * added in a fixed order, and they exchange the device selection through the two list fields held
 * here. On Finish, each confirmed DeviceVo is copied into an UpgradeTaskDeviceInfo and wrapped in
 * an MCUPlanUpgradeTask that targets the TFTP URI recorded by the TFTP page. Listeners on each
 * task buffer its output, save its result as XML and store the new software version. Each task is
 * then handed to UpgradeTaskManager, and finally the upgrade task view is shown.
 */
package com.prirarix.riip.main.app.firmwareupgrade.ui.wizards.mcu;

import com.prirarix.riip.firmwareupgrade.core.domain.Firmware;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeResult;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskDeviceInfo;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskManager;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskState;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeOutputEvent;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeOutputEventListener;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeProgressEvent;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeProgressEventListener;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.firmwareupgrade.domain.MCUPlanUpgradeTask;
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

public class McuUpgradeWizard extends Wizard {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(McuUpgradeWizard.class);
	/**
	 * These fields are filled by injection, so the wizard must be built through the Eclipse
	 * context; otherwise addPages and performFinish see null here.
	 */
	@Inject
	private IEclipseContext eclipseContext;
	@Inject
	private EPartService partService;
	@Inject
	private DeviceService deviceService;

	public McuUpgradeWizard() {
		setWindowTitle("升级向导");
	}

	// 添加页面的信息
	@Override
	public void addPages() {
		addPage(new McuStartPage());
		// The check page is created through the context so that its own injected fields are set,
		// while the other pages are created with plain new.
		McuCheckUpgradePage checkUpgradePage = (McuCheckUpgradePage) ContextInjectionFactory
				.make(McuCheckUpgradePage.class, eclipseContext);
		// Each page after the start page begins incomplete, so Next and Finish stay disabled until
		// that page marks itself complete.
		checkUpgradePage.setPageComplete(false);
		addPage(checkUpgradePage);
		McuDownloadBinFilePage downloadBinFilePage = new McuDownloadBinFilePage();
		downloadBinFilePage.setPageComplete(false);
		addPage(downloadBinFilePage);
		McuTFTPServerPage tftpServerPage = new McuTFTPServerPage();
		tftpServerPage.setPageComplete(false);
		addPage(tftpServerPage);
		McuConfirmPage confirmPage = new McuConfirmPage();
		confirmPage.setPageComplete(false);
		addPage(confirmPage);
	}

	// 点击向导中的完成按钮后将要调用的
	@Override
	public boolean performFinish() {
		System.out.println(deviceVoListToUpgradeConfirmed);
		// Only null is rejected; an empty list creates no tasks but still shows the task view and
		// closes the wizard.
		if (deviceVoListToUpgradeConfirmed == null) {
			MessageDialog.openError(null, "错误", "没有选择要升级的设备！");
			// 返回false则取消了，就不继续下一步了
			return false;
		}

		// One try block covers the whole loop: an exception on one device, such as a malformed URI
		// string, stops the devices after it. Tasks already registered remain, and the view is
		// still shown.
		try {
			for (final DeviceVo deviceVo : deviceVoListToUpgradeConfirmed) {
				// 1.把 的DeviceVo对象转换成 升级模块中可以处理的 UpgradeTaskDeviceInfo
				// 2.创建平面升级任务
				// 3.开始执行升级任务
				UpgradeTaskDeviceInfo deviceInfo = new UpgradeTaskDeviceInfo();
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

				// 取到固件元数据
				Firmware firmware = (Firmware) deviceVo.getExtensionMap().get("firmware");
				deviceInfo.setFirmware(firmware);

				// The URI does not change during the loop, so this either returns on the first
				// device, before any task exists, or never returns. Returning true closes the
				// wizard without showing the task view.
				if (GlobalVariableHelper.getTftpUri() == null) {
					MessageDialog.openError(null, "错误", "TFTP服务器没有启动！");
					return true;
				} 
				

				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyyMMdd-HHmm");
				// The ID is the minute-precision timestamp, "__" and the device ID. Two tasks for
				// the same device in the same minute share an ID and therefore the same XML file.
				final String taskId = dateFormat.format(new Date()) + "__"
						+ deviceInfo.getId();
				// 创建升级任务
				final MCUPlanUpgradeTask upgradeTask = new MCUPlanUpgradeTask(
						taskId, deviceInfo, GlobalVariableHelper.getTftpUri());

				upgradeTask
						.addOutputEventListener(new UpgradeOutputEventListener() {

							@Override
							public void handle(UpgradeOutputEvent event) {
								// 合并
								if (event.getMessage().endsWith("#") ||
										event.getMessage().endsWith("!") ||
										event.getMessage().endsWith(".")) {
									upgradeTask.getOutputCache().append(
											event.getMessage());
								} else {
									upgradeTask
											.getOutputCache()
											.append(event.getMessage() + "\n");
								}
							}
						});
				upgradeTask
						.addProgressEventListener(new UpgradeProgressEventListener() {

							@Override
							public void handle(UpgradeProgressEvent event) {
								// 每次进度变化时保存升级结果到指定文件中
								File desFile = new File(
										GlobalVariableHelper.getLogDir() + "/"
												+ upgradeTask.getTaskId()
												+ ".xml");
								try {
									UpgradeResult
											.toXmlFile(
													upgradeTask
															.getUpgradeResult(),
													desFile);
								} catch (JAXBException exp) {
									// A failed XML write is only logged, and the version check
									// below still runs.
									LOGGER.error("", exp);
								}

								// The database is updated only on COMPLETED; the returned flag is
								// logged and otherwise ignored.
								if (upgradeTask.getState() == UpgradeTaskState.COMPLETED) {
									// 任务成功结束
									// 更新版本号
									LOGGER.info("新的版本号为："
											+ upgradeTask
													.getSoftwareVersionAfterUpgrade());
									boolean flag = deviceService
											.updateSoftwareVersion(
													upgradeTask.getDeviceInfo()
															.getId(),
													upgradeTask
															.getSoftwareVersionAfterUpgrade());

									LOGGER.info("新的版本号的数据库更新标志：" + flag);

								}
							}
						});

				// Both listeners are attached before the task is handed to the manager.
				UpgradeTaskManager.getInstance().addTask(upgradeTask);
			}
		} catch (Exception exp) {
			LOGGER.error("构建升级任务失败", exp);
			MessageDialog.openError(null, "错误", "构建升级任务失败!");
		}

		// 激活升级任务视图
		MPart part = partService
				.findPart("crrma.firmwareupgrade.partdescriptor.UpgradeTaskPart");
		// An existing part is reused, one is created only when none is found, and either way it is
		// activated.
		if (part == null) {
			part = partService
					.createPart("crrma.firmwareupgrade.partdescriptor.UpgradeTaskPart");
		}
		partService.showPart(part, EPartService.PartState.ACTIVATE);

		return true;
	}


	// 从前面获取到的需要升级的设备
	private List<DeviceVo> deviceVoListToUpgradeTemp = null;

	// 在升级向导最后的确认页面保存了最终要处理的设备列表
	private List<DeviceVo> deviceVoListToUpgradeConfirmed = null;

	public List<DeviceVo> getDeviceVoListToUpgradeTemp() {
		return deviceVoListToUpgradeTemp;
	}

	public void setDeviceVoListToUpgradeTemp(
			List<DeviceVo> deviceVoListToUpgrade) {
		this.deviceVoListToUpgradeTemp = deviceVoListToUpgrade;
	}

	public List<DeviceVo> getDeviceVoListToUpgradeConfirmed() {
		return deviceVoListToUpgradeConfirmed;
	}

	/**
	 * The list is stored by reference and read by performFinish.
	 */
	public void setDeviceVoListToUpgradeConfirmed(
			List<DeviceVo> deviceVoListToUpgradeConfirmed) {
		this.deviceVoListToUpgradeConfirmed = deviceVoListToUpgradeConfirmed;
	}
}
