package com.prirarix.riip.firmwareupgrade.core.misc.downloader.event;

import java.util.EventObject;

/**
 * zh-cn:下载文件校验事件
 */
public class DownloadFileCheckedEvent extends EventObject {

    /** uid */
    private static final long serialVersionUID = 9198653222244L;

    /** 是否完整 */
    private boolean isIntegral = false;

    /**
     * zh-cn:构造
     *
     * @param source
     *            源
     * @param isIntegral
     *            是否完整
     */
    public DownloadFileCheckedEvent(Object source, boolean isIntegral) {

        // A null source throws IllegalArgumentException here, before the flag is set.
        super(source);
        this.isIntegral = isIntegral;
    }

    /**
     * zh-cn:获得 是否完整
     *
     * @return 是否完整
     */
    public boolean isIntegral() {

        return isIntegral;
    }

    /**
     * zh-cn:设置 是否完整
     *
     * @param isIntegral
     *            是否完整
     */
    public void setIntegral(boolean isIntegral) {

        // Mutable, so a listener can change the result seen by others sharing this instance.
        this.isIntegral = isIntegral;
    }
}
