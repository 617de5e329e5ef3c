/*
 * Collects device data from a saved log file. collect reads the log as UTF-8 text, converts it to
 * an XML file in the task directory and passes that file to getDeviceInfo. getDeviceInfo reads the
 * XML back as a key-value map and runs the plugin's header and driver scripts over it to get
 * hardware version, software version and serial number. Device identity fields come straight from
 * the task options.
 */
package com.prirarix.riip.taskdispatcher.domain;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.prirarix.riip.core.misc.DeviceInfo;
import com.prirarix.riip.core.service.OfflineDeviceInfoService;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.taskdispatcher.utils.CRTLogUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CancellationException;

public class OfflineTask extends Task {
	private File logFile;
	
	public OfflineTask(String taskId, String pluginId, TaskOptions taskOptions, File logFile){
		super(taskId,pluginId,taskOptions);
		this.logFile = logFile;
		// The log file path is recorded as the result's task-type-specific info.
		this.taskResult.setTaskTypeAdditionalInfo(logFile.toString());
	}

	@Override
	public void collect() throws Exception {
		// Cancellation is checked only here, before any file work starts.
		if(canceled){
			throw new CancellationException("取消");
		}
		String rawLogText = Files.toString(logFile, Charsets.UTF_8);
		File xmlFile = new File(taskDir.getPath() + "/collect-result.xml");
		
		CRTLogUtil.convert2XmlFile(rawLogText, xmlFile);
		DeviceInfo deviceInfo = getDeviceInfo(xmlFile);
		
		PluginLoader.getInstance().getPlugin(pluginId).getSupportedDeviceType();
		
		// These fields are copied from the options as given, not read from the log.
		taskResult.setDeviceIp(taskOptions.getDeviceIp());
		taskResult.setDeviceName(taskOptions.getDeviceName());
		taskResult.setDeviceType(taskOptions.getDeviceType());
		taskResult.setDeviceModel(taskOptions.getDeviceModel());
		taskResult.setDeviceRegion(taskOptions.getDeviceRegion());
		
		taskResult.setHardwareVersion(deviceInfo.getHardwareVersion());
		taskResult.setSoftwareVersion(deviceInfo.getSoftwareVersion());
		taskResult.setSerialNumber(deviceInfo.getSerialNumber());

		//文件获取已经完成，进度为80
		progress = 80;

	}
	
	private DeviceInfo getDeviceInfo(File xmlFile) throws Exception{
		Map<String,String> map = CRTLogUtil.readAsMap(xmlFile);
		OfflineDeviceInfoService offlineDeviceInfoService = new OfflineDeviceInfoService(map);
		//加载脚本公用部分，给deviceInfo用
		String ruleHeaderScript = PluginLoader.getInstance().getRuleHeaderScript(pluginId);

		String driverScript = PluginLoader.getInstance().getDriver(pluginId).getScript();
		// The header script is loaded before the driver script runs.
		offlineDeviceInfoService.loadHeaderScript(ruleHeaderScript);
		DeviceInfo deviceInfo = offlineDeviceInfoService.getDeviceInfo(driverScript);
		return deviceInfo;
	}

}
