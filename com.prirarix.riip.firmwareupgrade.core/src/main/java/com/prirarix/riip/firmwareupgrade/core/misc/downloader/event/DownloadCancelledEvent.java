/*
 * Event that holds only its source object and adds no data of its own; it is the type that
 * DownloadCancelledEventListener.handle receives.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.downloader.event;

import java.util.EventObject;

public class DownloadCancelledEvent extends EventObject {

    /** uid */
    private static final long serialVersionUID = 13998122228L;

    /**
     * zh-cn:构造
     * 
     * @param source
     *            源
     */
    public DownloadCancelledEvent(Object source) {
        super(source);
    }
}
