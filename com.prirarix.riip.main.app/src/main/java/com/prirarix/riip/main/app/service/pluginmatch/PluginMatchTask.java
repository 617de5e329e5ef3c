/*
 * Tests one device connection, picks the plugin that fits the device and records the result
 * through DeviceService. run tries each loaded driver whose vendor equals a fixed string. For each
 * one it logs in with that driver's plugin, reads device info and asks a PluginFilter for the
 * plugin matching the model, hardware and software version. The first successful login that also
 * has a matched plugin writes the full device record as online. When no login succeeds, or an
 * exception is thrown, the device is marked offline; the session is then logged out and a
 * SinglePluginMatchFinshedEvent is posted, which PluginMatchManager counts.
 */
package com.prirarix.riip.main.app.service.pluginmatch;

import com.prirarix.riip.core.misc.DeviceInfo;
import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.main.app.domain.DeviceState;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.connectiontest.event.SinglePluginMatchFinshedEvent;
import com.prirarix.riip.plugin.domain.Driver;
import com.prirarix.riip.plugin.domain.enums.DeviceType;
import com.prirarix.riip.plugin.tool.impl.PluginFilter_jijian;
import com.prirarix.riip.plugin.tool.service.PluginFilter;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

public class PluginMatchTask implements Runnable{
	private DeviceService deviceService;
	private String deviceId;
	private String pluginId;
	private URI uri;
	private DeviceVo deviceVo;
	private CountDownLatch latch;
	/**
	 * Starts as UNKNOWN, becomes TESTING when run begins, then ONLINE or OFFLINE; getDeviceState
	 * can read it while run is still working.
	 */
	private DeviceState deviceState = DeviceState.UNKNOWN;
	
	public PluginMatchTask(String deviceId, String pluginId, URI uri, DeviceService deviceService, DeviceVo deviceVo) {
		this.deviceId = deviceId;
		this.pluginId = pluginId;
		this.uri = uri;
		this.deviceService = deviceService;
		this.deviceVo = deviceVo;
	}

	@Override
	public void run() {
		deviceState = DeviceState.TESTING;
		
		CollectService collectService = null;

		try {
			collectService = new CollectService(uri);

			boolean isLogined = false;

			List<Driver> temp = PluginLoader.getInstance().getDriverList();
			// Keeps drivers of one vendor, drops duplicates by equals and sorts them by Driver's
			// natural ordering, which fixes the order in which drivers are tried.
			List<Driver> drivers = temp.stream()
					.filter(p -> p.getSupportedVendor().equals("prirarix"))
					.distinct()
					.sorted()
					.collect(Collectors.toList());

			for (Driver driver : drivers) {
				// Overwrites the pluginId field on each attempt, so after run it holds the plugin
				// of the last driver tried; the plugin saved for the device is pluginId2.
				pluginId = PluginLoader.getInstance().getPluginByDriver(driver.getId());
				// isLogined keeps only the latest attempt's result, which the offline check after
				// the loop relies on.
				isLogined = loginTest(pluginId, collectService);

				// Device info is read with this plugin's driver script even when login failed; any
				// exception here leaves the loop through the catch below.
				DeviceInfo deviceInfo = collectService
						.getDeviceInfo(PluginLoader.getInstance().getDriver(pluginId).getScript());

				String deviceModel = deviceInfo.getModel();
				String hardware = deviceInfo.getHardwareVersion();
				String software = deviceInfo.getSoftwareVersion();
				PluginFilter pluginFilter = new PluginFilter_jijian(deviceModel, hardware, software,
						PluginLoader.getInstance().getPluginList());

				// The filtered plugin can differ from the one used to log in.
				String pluginId2 = pluginFilter.getFilterPlugin();

				if (isLogined && (pluginId2 != null)) {
					deviceState = DeviceState.ONLINE;
					deviceVo.setPluginId(pluginId2);
					deviceVo.setName(deviceInfo.getName());
					deviceVo.setType(deviceInfo.getType());
					deviceVo.setModel(deviceInfo.getModel());
					deviceVo.setSerialNumber(deviceInfo.getSerialNumber());
					deviceVo.setHardwareVersion(deviceInfo.getHardwareVersion());
					deviceVo.setSoftwareVersion(deviceInfo.getSoftwareVersion());
					deviceVo.setVendorId(deviceInfo.getVendorId());
					DeviceType deviceType2 = PluginLoader.getInstance().getPlugin(pluginId2).getSupportedDeviceType();
					// Replaces the type copied from deviceInfo just above, so the stored type
					// comes from the matched plugin.
					deviceVo.setType(deviceType2);
					deviceVo.setState(DeviceState.ONLINE);
					deviceService.updateByPrimaryKey(deviceVo);
					break;
				}
			}

			// Reached with false when the driver list is empty or the last attempt failed login.
			// If that login succeeded but no plugin matched, nothing is written and deviceState
			// stays TESTING.
			if (!isLogined) {
				deviceState = DeviceState.OFFLINE;
				deviceService.updateByPrimaryKey(deviceId, "last_state", DeviceState.OFFLINE.name());
			}
		} catch (Exception e) {
			deviceState = DeviceState.OFFLINE;
			// A failure while recording offline is swallowed so that the finished event below is
			// still posted.
			try {
				deviceService.updateByPrimaryKey(deviceId, "last_state", DeviceState.OFFLINE.name());
			} catch (Exception e1) {
			}
		} finally {
			// Null only when the CollectService constructor threw.
			if (collectService != null) {
				collectService.logout();
			}
		}
		
		// Posted after both the normal and the exception path, so the manager's count can reach
		// its task count.
		EventBusUtil.getEventBus().post(new SinglePluginMatchFinshedEvent(this));
	}

	/**
	 * Loads the plugin's collect header script into the session before login runs the plugin's
	 * driver script; returns the login result.
	 */
	public Boolean loginTest(String pluginId, CollectService collectService) throws Exception {
		String collectHeaderScript = PluginLoader.getInstance().getCollectHeaderScript(pluginId);
		String driverScript = PluginLoader.getInstance().getDriver(pluginId).getScript();

		collectService.loadHeaderScript(collectHeaderScript);

		return collectService.login(driverScript);
	}

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	public DeviceState getDeviceState() {
		return deviceState;
	}

	public void setDeviceState(DeviceState deviceState) {
		this.deviceState = deviceState;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public String toString() {
		return "ConnectionTest [deviceId=" + deviceId + ", latch=" + latch + ", pluginId=" + pluginId + ", uri=" + uri
				+ ", deviceState=" + deviceState + "]";
	}
}
