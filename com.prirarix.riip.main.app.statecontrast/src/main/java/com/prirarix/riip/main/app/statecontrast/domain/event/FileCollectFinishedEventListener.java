/*
 * Callback contract for receiving a FileCollectFinishedEvent through one handle method.
 */
package com.prirarix.riip.main.app.statecontrast.domain.event;

import java.util.EventListener;

 /** 
 * @Description 文件采集完成事件监听器
 * 
 */
public interface FileCollectFinishedEventListener extends EventListener {
    public void handle(FileCollectFinishedEvent event);
}
