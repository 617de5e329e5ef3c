/*
 * Event carrying one PluginMatchTask, handed to the constructor and exposed through a getter and
 * setter; the field holds the same reference that was passed in.
 */
package com.prirarix.riip.main.app.service.connectiontest.event;

import com.prirarix.riip.main.app.service.pluginmatch.PluginMatchTask;

public class SinglePluginMatchFinshedEvent {
	private PluginMatchTask pluginMatchTask;

	public SinglePluginMatchFinshedEvent(PluginMatchTask pluginMatchTask) {
		super();
		this.pluginMatchTask = pluginMatchTask;
	}

	public PluginMatchTask getPluginMatchTask() {
		return pluginMatchTask;
	}

	public void setPluginMatchTask(PluginMatchTask pluginMatchTask) {
		this.pluginMatchTask = pluginMatchTask;
	}
	
}
