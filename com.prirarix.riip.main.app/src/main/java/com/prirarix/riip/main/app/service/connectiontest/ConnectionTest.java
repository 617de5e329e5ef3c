/*
 * Runs one device's connection test as a Runnable. It marks the state TESTING and posts
 * SingleTestActivatedEvent on the shared event bus. It then replaces the held DeviceVo with the
 * one returned by Connection.connectionTest, copies that object's state, and posts
 * SingleTestFinishedEvent carrying itself. Listeners read the result through the getters.
 */
package com.prirarix.riip.main.app.service.connectiontest;

import com.prirarix.riip.main.app.domain.DeviceState;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.connectiontest.event.SingleTestActivatedEvent;
import com.prirarix.riip.main.app.service.connectiontest.event.SingleTestFinishedEvent;
import com.prirarix.riip.main.app.ui.common.Connection;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionTest implements Runnable{
	
	private final static Logger LOGGER = LoggerFactory.getLogger(ConnectionTest.class);
	
	private DeviceService deviceService;
	private CountDownLatch latch;
	private DeviceVo deviceVo;
	/**
	 * Stays UNKNOWN until run starts; after run it holds whatever state the tested DeviceVo
	 * reports.
	 */
	private DeviceState deviceState = DeviceState.UNKNOWN;
	
	public ConnectionTest(DeviceService deviceService, DeviceVo deviceVo) {
		this.deviceService = deviceService;
		this.deviceVo = deviceVo;
	}
	
	@Override
	public void run() {		
		deviceState = DeviceState.TESTING;
		EventBusUtil.getEventBus().post(new SingleTestActivatedEvent(this));
		// The returned object replaces the stored one, so getDeviceVo after the finished event
		// gives the tested device rather than the one passed to the constructor.
		deviceVo = Connection.connectionTest(deviceVo, deviceService);
		deviceState = deviceVo.getState();
		// ConnectionTestManager counts these events to decide when every test is done.
		EventBusUtil.getEventBus().post(new SingleTestFinishedEvent(this));
	}
	
	public DeviceState getDeviceState() {
		return deviceState;
	}

	public void setDeviceState(DeviceState deviceState) {
		this.deviceState = deviceState;
	}

	public DeviceVo getDeviceVo() {
		return deviceVo;
	}

	public void setDeviceVo(DeviceVo deviceVo) {
		this.deviceVo = deviceVo;
	}

	@Override
	public String toString() {
		return "ConnectionTest [deviceService=" + deviceService + ", latch=" + latch + ", deviceVo=" + deviceVo
				+ ", deviceState=" + deviceState + "]";
	}
	

}
