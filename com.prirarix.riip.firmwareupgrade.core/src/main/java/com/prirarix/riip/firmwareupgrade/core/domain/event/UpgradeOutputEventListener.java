package com.prirarix.riip.firmwareupgrade.core.domain.event;

import java.util.EventListener;

/**
 * 升级步骤的所有输出信息的事件的监听器
 * 
 *
 */
public interface UpgradeOutputEventListener extends EventListener {
	/**
	 * 处理
	 * 
	 * @param event
	 *            输出的事件
	 */
	public void handle(UpgradeOutputEvent event);
}
