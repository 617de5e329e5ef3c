/*
 * Receives a FileCollectFinishedEvent through handle; each implementation decides what to do with
 * it.
 */
package com.prirarix.riip.main.app.statecontrast.event;

import java.util.EventListener;

public interface FileCollectFinishedEventListener extends EventListener {
	/**
	 * 事件处理
	 * 
	 * @param event 采集完成事件
	 */
	void handle(FileCollectFinishedEvent event);
}
