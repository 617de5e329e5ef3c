package com.prirarix.riip.firmwareupgrade.core.misc.downloader.event;

import java.util.EventListener;

/**
 * zh-cn:下载取消事件侦听器
 */
public interface DownloadCancelledEventListener extends EventListener {

    /**
     * zh-cn:处理
     *
     * @param event
     *            事件
     */
    public void handle(DownloadCancelledEvent event);
}
