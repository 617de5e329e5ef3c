/*
 * Extends IOException, so send failures can be caught together with other stream errors.
 */
package com.prirarix.riip.core.exception;

import java.io.IOException;

/**
 * 写入流时出现异常，如设备掉线等造成的异常。
 *
 */
public class RiipSendException extends IOException {

    public RiipSendException(String message, Throwable cause) {
        super(message, cause);
    }

}
