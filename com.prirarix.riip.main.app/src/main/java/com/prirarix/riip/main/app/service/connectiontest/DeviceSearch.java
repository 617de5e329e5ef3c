/*
 * Probes one device address and tries to record it. It pings the IP, then tries matching drivers
 * in sorted order until a connection succeeds. The connected device is inserted through
 * DeviceService unless a record with the derived URI key already exists. The outcome goes in
 * searchState and is posted in SingleDeviceSearchTestFinisherEvent for DeviceSearchTestManager to
 * tally. The manager's static cancel flag is checked before each driver attempt; on cancel, run
 * returns without posting.
 */
package com.prirarix.riip.main.app.service.connectiontest;

import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.connectiontest.event.SingleDeviceSearchTestFinisherEvent;
import com.prirarix.riip.main.app.ui.common.Connection;
import com.prirarix.riip.plugin.domain.Driver;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;

import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSearch implements Runnable {
	
	public enum SearchState {
		ADD,EXIST,NOT_CONNECT,NOT_LOGIN,CANCEL
	}
	
	private final static Logger LOGGER = LoggerFactory.getLogger(DeviceSearch.class);
	
	private SearchState searchState;
	
	private DeviceVo deviceVo;
	private DeviceService deviceService;
	
	public DeviceSearch(DeviceVo deviceVo, DeviceService deviceService) {
		this.deviceVo = deviceVo;
		this.deviceService = deviceService;
	}

	@Override
	public void run() {
		boolean isReachable = false;
		try {
			// Timeout of 1000 ms. A lookup failure lands in the catch, and isReachable stays
			// false, so the else branch also yields NOT_CONNECT.
			isReachable = InetAddress.getByName(deviceVo.getIp()).isReachable(1000);
		}catch(Exception e) {
			LOGGER.error("",e);
			searchState = SearchState.NOT_CONNECT;
		}
		if(isReachable) {
			try {
				// Set first, so that if every driver throws, NOT_LOGIN is the state posted.
				searchState = SearchState.NOT_LOGIN;
				List<Driver> drivers;
				List<Driver> temp = PluginLoader.getInstance().getDriverList();
				// Keeps only drivers whose supported vendor equals a fixed string. sorted needs
				// Driver to be Comparable; otherwise the stream throws, the outer catch logs it,
				// and NOT_LOGIN remains.
				drivers= temp.stream().filter(p -> p.getSupportedVendor().equals("prirarix")).distinct().sorted()
						.collect(Collectors.toList());
				// Try each driver until one logs in successfully
				for(Driver driver : drivers) {
					try {
						if(DeviceSearchTestManager.isCancel()) {
							return;
						}
						String pluginId = PluginLoader.getInstance().getPluginByDriver(driver.getId());
						// A throw here skips the insert and break, so the loop moves on to the
						// next driver.
						deviceVo = Connection.connect(pluginId, deviceVo, false, true);
						// Lookup key is "@" + ip + ":"; for example, IP a.b.c.d gives "@a.b.c.d:".
						DeviceVo deviceVoSQL = deviceService.selectByColumnValue("URI", new StringBuilder("@").append(deviceVo.getIp()).append(":").toString());
						if(deviceVoSQL==null) {
							deviceService.insert(deviceVo);
							searchState = SearchState.ADD;
						} else {
							searchState = SearchState.EXIST;
						}
						// Stops at the first driver whose connect and database step did not throw.
						break;
					}catch(Exception e) {
						LOGGER.error(e.getMessage(),e);
					}
					
				}
			}catch(Exception exp) {
				LOGGER.error("",exp);
			}
		}else{
			searchState = SearchState.NOT_CONNECT;
		}
		EventBusUtil.getEventBus().post(new SingleDeviceSearchTestFinisherEvent(searchState));
	}

	public SearchState getSearchState() {
		return searchState;
	}

	public void setSearchState(SearchState searchState) {
		this.searchState = searchState;
	}
	
	
	

}
