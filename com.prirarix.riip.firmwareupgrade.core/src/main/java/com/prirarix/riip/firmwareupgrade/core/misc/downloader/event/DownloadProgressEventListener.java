package com.prirarix.riip.firmwareupgrade.core.misc.downloader.event;

import java.util.EventListener;

/**
 * zh-cn:文件下载进度事件侦听器
 */
public interface DownloadProgressEventListener extends EventListener {

    /**
     * zh-cn:处理
     *
     * @param event
     *            事件
     */
    public void handle(DownloadProgressEvent event);

}
