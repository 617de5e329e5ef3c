/*
 * Runs a batch of plugin-match tasks on a shared thread pool and posts AllTestsFinishedEvent on
 * the global event bus once every queued task has reported back. Tasks are queued with
 * addPluginMatchTask and submitted together by start. A listener registered in the constructor
 * counts each SinglePluginMatchFinshedEvent and compares that count with the list size at the
 * moment the event arrives, so all tasks should be added before start.
 */
package com.prirarix.riip.main.app.service.pluginmatch;

import com.google.common.eventbus.Subscribe;
import com.prirarix.riip.main.app.service.connectiontest.event.AllTestsFinishedEvent;
import com.prirarix.riip.main.app.service.connectiontest.event.SinglePluginMatchFinshedEvent;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginMatchManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(PluginMatchManager.class);

	private int count = 0;

	/**
	 * Ten threads per available processor, for example 40 on a 4-core machine.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 10);

	private List<PluginMatchTask> pluginMatchTasks = new ArrayList<>();


	public PluginMatchManager(){
		EventBusUtil.getEventBus().register(
				new Object(){
					@Subscribe
					public void handleTaskPackageEndEvent(SinglePluginMatchFinshedEvent event){
						count++;
						System.out.println("连通性测试完成数量:" + count);

						if(pluginMatchTasks.size() == count){
							EventBusUtil.getEventBus().post(new AllTestsFinishedEvent());
						}
					}
				});
	}

	public int getCompleteCount(){
		return count;
	}

	public void addPluginMatchTask(PluginMatchTask pluginMatchTask){
		pluginMatchTasks.add(pluginMatchTask);
	}

	public void start(){
		try {
			for(PluginMatchTask pluginMatchTask : pluginMatchTasks){
				threadPool.execute(pluginMatchTask);
			}
		}catch(Exception exp){
			LOGGER.error("", exp);
		}

	}
}
