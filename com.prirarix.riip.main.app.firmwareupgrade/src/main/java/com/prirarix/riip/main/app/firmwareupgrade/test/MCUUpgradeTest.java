/*
 * Builds one MCU upgrade task by hand from a fixed device description, registers it with the
 * shared task manager and echoes the task's output to the console. main sets up log4j console
 * logging and loads plugins first. It then fills an UpgradeTaskDeviceInfo with connection URI,
 * plugin id, model and versions, and attaches a Firmware whose ProductSeries names the upgrade
 * template class as a string. The device and a TFTP URI are wrapped in an MCUPlanUpgradeTask
 * before the task reaches the manager.
 */
package com.prirarix.riip.main.app.firmwareupgrade.test;

import com.prirarix.riip.firmwareupgrade.core.domain.Firmware;
import com.prirarix.riip.firmwareupgrade.core.domain.ProductSeries;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskDeviceInfo;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskManager;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeOutputEvent;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeOutputEventListener;
import com.prirarix.riip.main.app.firmwareupgrade.domain.MCUPlanUpgradeTask;
import com.prirarix.riip.plugin.tool.service.PluginLoader;

import java.net.URI;

import org.apache.log4j.BasicConfigurator;

public class MCUUpgradeTest {

	public static void main(String[] args) throws Exception {
		// The user-info part of the URI carries the login fields and the query carries the text
		// encoding.
		URI uri = new URI("telnet://USERNAME:PASSWORD::ENABLE_PASSWORD@172.18.119.15:23?encoding=gbk");
		
		BasicConfigurator.configure();
		
		// Plugins are loaded before the task manager is fetched and the task is created.
		PluginLoader.getInstance().load();
		
		UpgradeTaskManager upgradeTaskManager = UpgradeTaskManager.getInstance();
		
		UpgradeTaskDeviceInfo device = new UpgradeTaskDeviceInfo();
		device.setId("001");
		device.setIp("127.0.0.1");
		device.setUri(uri);
		device.setPluginId("prirarix_SWITCH_LOW2");
		device.setModel("S2952G-E V3");
		
		device.setHardwareVersion("1.10");
		device.setSoftwareVersion("S29_RGOS 11.4(1)B12P8");
		
		Firmware firmware = new Firmware();
		device.setFirmware(firmware);
		firmware.setId("plan1");
		firmware.setName("升级方案1");
		firmware.setBinFileName("S2910_RGOS11.4(1)B6P1_install.bin");
		
		ProductSeries productType = new ProductSeries();
		firmware.setProductSeries(productType);
		// The template is given as a fully qualified class name in a string, not as a class
		// reference.
		productType.setUpgradeTemplateClassName("com.prirarix.riip.firmwareupgrade.core.domain.upgradetemplate.impl.MCU_Plan_UpgradeTemplate");
		
		URI tftpUri = new URI("tftp://192.168.1.2");

		
		// The task gets the device, which holds the firmware, plus the separate TFTP URI.
		MCUPlanUpgradeTask task = new MCUPlanUpgradeTask("haha",device, tftpUri);
		upgradeTaskManager.addTask(task);
		
		task.addOutputEventListener(new UpgradeOutputEventListener() {

			@Override
			public void handle(UpgradeOutputEvent event) {
				// progress markers stay on the same line
				if (event.getMessage().endsWith("#") ||
					event.getMessage().endsWith("!") ||
					event.getMessage().endsWith(".") ) {
					System.out.print(event.getMessage());
				}
				else {
					System.out.println(event.getMessage());
				}
			}
			
		});
		
	}

}
