/*
 * Base for choosing one plugin id for a device. The constructor stores the device strings and
 * candidate plugins in public fields. Subclasses implement getFilterPlugin and may fall back on
 * getDefaultPlugin, which runs a strict then a loose match over plugins whose id starts with
 * "prirarix". getDefaultPlugin returns null when neither pass matches. getRegStr turns each
 * supported device's hardware and software text into the pattern both passes use.
 */
package com.prirarix.riip.plugin.tool.service;

import com.prirarix.riip.plugin.domain.Plugin;
import com.prirarix.riip.plugin.domain.SupportedDevice;

import java.util.LinkedList;
import java.util.List;

/**
 * 插件过滤器
 * 
 *
 */
public abstract class PluginFilter {

	public String deviceModel;
	public String hardware;
	public String software;
	public List<Plugin> plugins;
	
	public PluginFilter(String deviceModel, String hardware, String software, List<Plugin> plugins) {
		this.deviceModel = deviceModel;
		this.hardware = hardware;
		this.software = software;
		this.plugins = plugins;
	}
	
	/**
	 * 获取匹配到的插件ID
	 * @return
	 */
	public abstract String getFilterPlugin();
	
	/**
	 * 默认插件匹配，匹配对应的锐捷插件
	 * @return
	 */
	public String getDefaultPlugin() {
		// 过滤锐捷插件
		List<Plugin> filterPlugin = new LinkedList<>();
		for (Plugin plugin : plugins) {
			if (plugin.getId().startsWith("prirarix")) {
				filterPlugin.add(plugin);
			}
		}
		// 精确匹配
		String pluginId = null;
		for (Plugin plugin : filterPlugin) {
			for (SupportedDevice supportedDevice : plugin.getSupportedDevices()) {
				String model = supportedDevice.getModel();
				String hardwareRegStr = getRegStr(supportedDevice.getHardware());
				String softwareRegStr = getRegStr(supportedDevice.getSoftware());

				// Strict pass: the supported model acts as a case-sensitive regex over all of
				// deviceModel. The loose pass below runs only when this one finds nothing, and it
				// accepts the model anywhere, ignoring case.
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
		return pluginId;
	}

	
	/**
	 * 将字符串转换为正则表达式
	 * @param text
	 * @return
	 */
	public String getRegStr(String text) {
		// text must not be null. "all" in any case gives ".*", and "V5" gives "(?i).*V5.*".
		// "V1/V2" gives "(?i).*(?:V1|V2).*", which matches "ver v2.1". Other regex characters in
		// text keep their meaning.
		String regStr = "";
		// 如果为"ALL",正则表达式为".*"
		if (text.equals("ALL") || text.matches("(?i)all")) {
			regStr = ".*";
		} else {
			// 如果不包含"/"，转换为 *text*形式
			if (!text.contains("/")) {
				regStr = "(?i).*" + text + ".*";
			} else {
				// 包含"/"时，将"/"替换为"|"，匹配其中任意一项
				regStr = "(?i).*(?:" + text.replaceAll("/", "|") + ").*";
			}
		}
		return regStr;
	}
}
