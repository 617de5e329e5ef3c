package com.prirarix.riip.firmwareupgrade.core.domain.event;

import java.util.EventListener;

/**
 * 升级步骤的进度事件的监听器
 * 
 *
 */
public interface UpgradeProgressEventListener extends EventListener {
	/**
	 * 升级步骤的进度事件的监听器
	 * 
	 * @param event
	 *            事件
	 */
	public void handle(UpgradeProgressEvent event);
}
