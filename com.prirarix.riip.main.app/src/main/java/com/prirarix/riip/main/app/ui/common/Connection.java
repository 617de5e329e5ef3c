/*
 * Logs into a device with a plugin's driver script, reads its device information and copies it
 * into the DeviceVo. connect makes one attempt and logs out in finally whenever a collect service
 * was created. connectionTest uses the device's own plugin, or without one tries the vendor
 * drivers in turn through connectByDrivers. It then saves the whole device, or on failure marks it
 * offline.
 */
package com.prirarix.riip.main.app.ui.common;

import com.prirarix.riip.core.misc.DeviceInfo;
import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.main.app.domain.DeviceState;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.plugin.domain.Driver;
import com.prirarix.riip.plugin.tool.service.PluginLoader;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备连接：登录设备并读取设备信息（设备搜索、连通性测试）
 */
public class Connection {

	private final static Logger LOGGER = LoggerFactory.getLogger(Connection.class);

	/**
	 * 用插件pluginId的驱动脚本登录设备，读取设备信息填入deviceVo，设备状态置为在线
	 * 
	 * @param pluginId      用其驱动脚本登录的插件
	 * @param deviceVo      设备
	 * @param isTest        连通性测试：保留用户起的名称；否则名称也取自设备
	 * @param isMatchPlugin 按设备型号和软硬件版本匹配插件，匹配不到时用pluginId
	 * @return deviceVo
	 * @throws Exception 连接或登录失败
	 */
	public static DeviceVo connect(String pluginId, DeviceVo deviceVo, boolean isTest, boolean isMatchPlugin)
			throws Exception {
		CollectService collectService = null;
		try {
			// The uri rebuilt from the DeviceVo supplies address and credentials. The header
			// script is loaded before login, and one driver script serves both login and reading
			// device info.
			collectService = new CollectService(new URI(deviceVo.getUri()));
			collectService.loadHeaderScript(PluginLoader.getInstance().getCollectHeaderScript(pluginId));
			String driverScript = PluginLoader.getInstance().getDriver(pluginId).getScript();
			if (!collectService.login(driverScript)) {
				throw new Exception("登录失败");
			}
			DeviceInfo deviceInfo = collectService.getDeviceInfo(driverScript);

			String usedPluginId = pluginId;
			// With matching on, a plugin found from model and versions replaces pluginId, and if
			// none matches pluginId stays; either way the chosen id is stored on the device.
			// Example: called with plugin A, a match of B makes the device's plugin B and its type
			// come from B.
			if (isMatchPlugin) {
				String matchedPluginId = PluginLoader.getInstance().findPlugin(deviceInfo.getModel(),
						deviceInfo.getHardwareVersion(), deviceInfo.getSoftwareVersion());
				if (matchedPluginId != null) {
					usedPluginId = matchedPluginId;
				}
				deviceVo.setPluginId(usedPluginId);
			}

			deviceVo.setSerialNumber(deviceInfo.getSerialNumber());
			deviceVo.setHardwareVersion(deviceInfo.getHardwareVersion());
			deviceVo.setSoftwareVersion(deviceInfo.getSoftwareVersion());
			if (!isTest) {
				deviceVo.setName(deviceInfo.getName());
			}
			deviceVo.setModel(deviceInfo.getModel());
			deviceVo.setVendorId(deviceInfo.getVendorId());
			// Type comes from the plugin actually used, not from the device info.
			deviceVo.setType(PluginLoader.getInstance().getPlugin(usedPluginId).getSupportedDeviceType());
			deviceVo.setState(DeviceState.ONLINE);
			return deviceVo;
		} finally {
			if (collectService != null) {
				collectService.logout();
			}
		}
	}

	/**
	 * 连通性测试：登录设备，更新设备的状态、型号、厂商、类型、序列号和软硬件版本并保存。
	 * 没有插件的设备依次用各驱动登录，并按设备信息匹配插件。
	 * 
	 * @param deviceVo      设备
	 * @param deviceService 设备服务
	 * @return deviceVo，状态为在线或离线
	 */
	public static DeviceVo connectionTest(DeviceVo deviceVo, DeviceService deviceService) {
		try {
			if (StringUtils.isNotBlank(deviceVo.getPluginId())) {
				connect(deviceVo.getPluginId(), deviceVo, true, false);
			} else {
				connectByDrivers(deviceVo);
			}
			// On success the whole device is saved. On any failure only last_state is written as
			// OFFLINE, so fields already copied by a partial connect stay in memory only.
			deviceService.updateByPrimaryKey(deviceVo);
		} catch (Exception exp) {
			LOGGER.error("连通性测试失败，设备：" + deviceVo.getIp(), exp);
			deviceVo.setState(DeviceState.OFFLINE);
			deviceService.updateByPrimaryKey(deviceVo.getId(), "last_state", DeviceState.OFFLINE.name());
		}
		return deviceVo;
	}

	private static void connectByDrivers(DeviceVo deviceVo) throws Exception {
		// Only drivers for one fixed vendor are tried, with duplicates removed and the rest sorted
		// by their natural order.
		List<Driver> drivers = PluginLoader.getInstance().getDriverList().stream()
				.filter(p -> p.getSupportedVendor().equals("prirarix")).distinct().sorted()
				.collect(Collectors.toList());
		// Starts with a no-driver error so an empty list still throws. Otherwise the last driver's
		// failure is rethrown and earlier failures are dropped.
		Exception lastExp = new Exception("没有可用的驱动");
		for (Driver driver : drivers) {
			try {
				// Each attempt turns plugin matching on, so a working driver also sets the
				// device's plugin. The first success ends the loop, and a failed attempt may leave
				// earlier fields already copied.
				connect(PluginLoader.getInstance().getPluginByDriver(driver.getId()), deviceVo, true, true);
				return;
			} catch (Exception exp) {
				lastExp = exp;
			}
		}
		throw lastExp;
	}
}
