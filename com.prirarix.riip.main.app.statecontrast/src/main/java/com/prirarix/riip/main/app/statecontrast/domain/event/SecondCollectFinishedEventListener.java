/*
 * Callback contract with one handle method that receives each SecondCollectFinishedEvent.
 */
package com.prirarix.riip.main.app.statecontrast.domain.event;

import java.util.EventListener;

 /** 
 * @Description 二次采集完成事件监听器
 * 
 */
public interface SecondCollectFinishedEventListener extends EventListener {
    public void handle(SecondCollectFinishedEvent event);
}
