/*
 * Callback contract Task uses to hand each FirstCollectFinishedEvent to its registered listeners.
 */
package com.prirarix.riip.main.app.statecontrast.domain.event;

import java.util.EventListener;

 /** 
 * @Description 首次采集完成事件监听器
 * 
 */
public interface FirstCollectFinishedEventListener extends EventListener {
    public void handle(FirstCollectFinishedEvent event);
}
