/*
 * Collects ConnectionTest tasks and runs them on a fixed thread pool. A bus subscriber registered
 * in the constructor counts SingleTestFinishedEvents and posts AllTestsFinishedEvent when that
 * count equals the number of added tests. Every test must be added before start, because the list
 * size is compared at each finish event.
 */
package com.prirarix.riip.main.app.service.connectiontest;

import com.google.common.eventbus.Subscribe;
import com.prirarix.riip.main.app.service.connectiontest.event.AllTestsFinishedEvent;
import com.prirarix.riip.main.app.service.connectiontest.event.SingleTestFinishedEvent;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionTestManager {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(ConnectionTestManager.class);	
	private int count = 0;
	
	/**
	 * Ten threads per available processor; for example, 8 processors give 80 threads.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 10);
	
	private List<ConnectionTest> connectionTests;
	
	public ConnectionTestManager() {
		connectionTests = new ArrayList<ConnectionTest>();
		// The subscriber counts every SingleTestFinishedEvent posted on the shared bus. For
		// example, with 3 tests added, the third event makes count 3, which equals the size 3, and
		// triggers the post.
		EventBusUtil.getEventBus().register(new Object() {
			@Subscribe
			public void handleTaskPackageEndEvent(SingleTestFinishedEvent event) {
				count++;
				if (connectionTests.size() == count) {
					EventBusUtil.getEventBus().post(new AllTestsFinishedEvent());
				}
			}
		});
	}
	
	public void addConnectionTest(ConnectionTest connectionTest) {
		connectionTests.add(connectionTest);
	}
	
	public void start() {
		try {
			for(ConnectionTest connectionTest : connectionTests) {
				threadPool.execute(connectionTest);
			}
		}catch(Exception e){
			LOGGER.error("",e);
		}
		
	}
}
