/*
 * Runs DeviceSearch tasks on a pool of 20 threads and tallies their outcomes. A handler registered
 * in the constructor counts each finish event, both overall and per state. When completions equal
 * the number of added searches, it shows a summary dialog on the SWT display thread and
 * unregisters. Searches must be added before start. start clears the static cancel flag that
 * DeviceSearch polls between driver attempts.
 */
package com.prirarix.riip.main.app.service.connectiontest;

import com.google.common.eventbus.Subscribe;
import com.prirarix.riip.main.app.service.connectiontest.event.SingleDeviceSearchTestFinisherEvent;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSearchTestManager {

	private final static Logger LOGGER = LoggerFactory.getLogger(DeviceSearchTestManager.class);	
	
	private volatile int count = 0;
	private volatile int existCount;
	private volatile int addCount;
	private volatile int notConnectCount;
	private volatile int notLoginCount;
	/**
	 * Static, so one flag is shared by every manager and every DeviceSearch.
	 */
	private static boolean isCancel = false;
	
	private ExecutorService threadPool = Executors.newFixedThreadPool(20);
	
	private volatile List<DeviceSearch> deviceSearchTests = new ArrayList<DeviceSearch>();
	
	private class SingleDeviceSearchTestFinisherEventHandler{
		@Subscribe
		public void handleTaskPackageEndEvent(SingleDeviceSearchTestFinisherEvent event) {
			count++;
			switch(event.getSearchState()) {
			case ADD:
				addCount++;
				break;
			case EXIST:
				existCount++;
				break;
			case NOT_CONNECT:
				notConnectCount++;
				break;
			case NOT_LOGIN:
				notLoginCount++;
				break;
			// CANCEL and any other state are counted as not connected.
			default:
				notConnectCount++;
			}
			// For example, with 5 searches, the fifth event triggers the summary. A search that
			// returns on cancel posts nothing and adds nothing to count.
			if (deviceSearchTests.size() == count) {
				// syncExec blocks the posting worker thread until the UI thread has run this
				// block, including the modal dialog.
				Display.getDefault().syncExec(() -> {
					// The format arguments are filled in the order added, existing, not connected,
					// not logged in.
					MessageDialog.openInformation(null,"设备搜索结果", String.format(
							"完成设备搜索，具体搜索结果如下：\n添加设备数：%d\n本地已存在设备数：%d\n无法连接设备数：%d\n连接但无法登录设备数：%d", 
							addCount, existCount, notConnectCount, notLoginCount));
					EventBusUtil.unregister("deviceSearchTest", this);
				});
			}
		}
	}
	
	public DeviceSearchTestManager() {
		EventBusUtil.getEventBus().register(new SingleDeviceSearchTestFinisherEventHandler());
	}
	
	private void init() {
		count = 0;
		deviceSearchTests = new ArrayList<DeviceSearch>();
		existCount = 0 ;
		addCount = 0;
		notConnectCount = 0;
		notLoginCount = 0;
	}
	
	public void start() {
		try {
			// Cleared on each start so that a cancel from an earlier run does not stop the new
			// searches.
			isCancel = false;
			for(DeviceSearch deviceSearchTest : deviceSearchTests) {
				threadPool.execute(deviceSearchTest);
			}
		}catch(Exception exp) {
			LOGGER.error("线程启动错误",exp);
		}		
	}
	
	public int getCompleteCount() {
		return count;
	}
	
	public int getTotalTestCount() {
		return deviceSearchTests.size();
	}
	
	public void addConnectionTest(DeviceSearch deviceSearchTest) {
		deviceSearchTests.add(deviceSearchTest);
	}

	public void cancel() {
		// Running searches stop at their next driver check, and queued searches stop at their
		// first.
		isCancel = true;		
	}

	public static boolean isCancel() {
		return isCancel;
	}

	public static void setCancel(boolean isCancel) {
		DeviceSearchTestManager.isCancel = isCancel;
	}


}
