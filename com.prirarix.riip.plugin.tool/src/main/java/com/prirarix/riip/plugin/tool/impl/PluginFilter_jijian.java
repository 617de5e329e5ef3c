/*
 * Picks a plugin id for the device held in the inherited model, hardware and software fields,
 * looking only at plugins whose id starts with "JIJIAN". A strict pass runs first; a loose pass
 * runs only if it finds nothing. The loose pass accepts the supported model anywhere in the device
 * model, ignoring case. Both passes turn hardware and software into patterns through getRegStr. If
 * neither pass finds a plugin, the inherited default lookup decides, and its result may be null.
 */
package com.prirarix.riip.plugin.tool.impl;

import com.prirarix.riip.plugin.domain.Plugin;
import com.prirarix.riip.plugin.domain.SupportedDevice;
import com.prirarix.riip.plugin.tool.service.PluginFilter;

import java.util.LinkedList;
import java.util.List;

/**
 * JIJIAN插件匹配器
 * 
 */
public class PluginFilter_jijian extends PluginFilter {

	public PluginFilter_jijian(String deviceModel, String hardware, String software, List<Plugin> plugins) {
		super(deviceModel, hardware, software, plugins);
	}

	@Override
	public String getFilterPlugin() {
		// 过滤JIJIAN插件
		List<Plugin> filterPlugin = new LinkedList<>();
		String pluginId = null;
		for (Plugin plugin : plugins) {
			if (plugin.getId().startsWith("JIJIAN")) {
				filterPlugin.add(plugin);
			}
		}
		// 精确匹配
		for (Plugin plugin : filterPlugin) {
			for (SupportedDevice supportedDevice : plugin.getSupportedDevices()) {
				String model = supportedDevice.getModel();
				String hardwareRegStr = getRegStr(supportedDevice.getHardware());
				String softwareRegStr = getRegStr(supportedDevice.getSoftware());

				// String.matches must cover the whole deviceModel and is case-sensitive, so
				// supported model "S5750" matches "S5750" but not "S5750-48GT".
				if (deviceModel.matches(supportedDevice.getModel()) && hardware.matches(hardwareRegStr) && software.matches(softwareRegStr)) {
					pluginId = plugin.getId();
					System.out.println("findPlugin: strict match");
					break;
				}
			}
		}
		// 非精确匹配
		if (pluginId == null) {
			for (Plugin plugin : filterPlugin) {
				for (SupportedDevice supportedDevice : plugin.getSupportedDevices()) {
					String modelRegStr = "(?i).*" + supportedDevice.getModel() + ".*";
					String hardwareRegStr = getRegStr(supportedDevice.getHardware());
					String softwareRegStr = getRegStr(supportedDevice.getSoftware());
					if (deviceModel.matches(modelRegStr) && hardware.matches(hardwareRegStr) && software.matches(softwareRegStr)) {
						pluginId = plugin.getId();
						System.out.println("findPlugin: non strict match");
						break;
					}
				}
			}
		}
		// The fallback searches only ids starting with "prirarix", so it can never return a JIJIAN
		// plugin.
		pluginId = pluginId == null ? getDefaultPlugin() : pluginId;
		return pluginId;
	}

}
