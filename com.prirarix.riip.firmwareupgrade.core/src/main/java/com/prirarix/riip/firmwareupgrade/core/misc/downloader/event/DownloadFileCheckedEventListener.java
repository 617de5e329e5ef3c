package com.prirarix.riip.firmwareupgrade.core.misc.downloader.event;

import java.util.EventListener;

/**
 * zh-cn:下载文件校验事件侦听器
 */
public interface DownloadFileCheckedEventListener extends EventListener {

    /**
     * zh-cn:处理
     *
     * @param event
     *            对象
     */
    public void handle(DownloadFileCheckedEvent event);
}
