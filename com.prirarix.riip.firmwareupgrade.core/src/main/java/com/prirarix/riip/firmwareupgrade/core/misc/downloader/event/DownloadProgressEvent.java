package com.prirarix.riip.firmwareupgrade.core.misc.downloader.event;

import java.util.EventObject;

/**
 * zh-cn:文件下载进度事件
 */
public class DownloadProgressEvent extends EventObject {

    /** uid */
    private static final long serialVersionUID = 11287354320195L;

    /** 进度(0-100) */
    private int progress = 0;

    /** 进度信息 */
    private String message;

    /**
     * zh-cn:构造
     *
     * @param source
     *            源（下载任务）
     * @param progress
     *            进度
     * @param message
     *            进度信息
     */
    public DownloadProgressEvent(Object source, int progress, String message) {
        // The source is the download task; EventObject throws IllegalArgumentException for a null
        // source.
        super(source);
        // Progress is stored as given; nothing here clamps it to 0-100.
        this.progress = progress;
        this.message = message;
    }

    /**
     * zh-cn:获得 进度
     *
     * @return 进度
     */
    public int getProgress() {
        return progress;
    }
}
