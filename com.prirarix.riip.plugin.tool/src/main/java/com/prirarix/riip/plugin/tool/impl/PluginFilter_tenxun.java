/*
 * Matcher subclass whose lookup returns null for every device, without reading the plugin list or
 * calling the default lookup.
 */
package com.prirarix.riip.plugin.tool.impl;

import com.prirarix.riip.plugin.domain.Plugin;
import com.prirarix.riip.plugin.tool.service.PluginFilter;

import java.util.List;

/**
 * 腾讯插件匹配器
 * 
 */
public class PluginFilter_tenxun extends PluginFilter {

	public PluginFilter_tenxun(String deviceModel, String hardware, String software, List<Plugin> plugins) {
		super(deviceModel, hardware, software, plugins);
	}

	@Override
	public String getFilterPlugin() {
		return null;
	}

}
