/*
 * Extends IOException, so callers catching IOException also catch read failures;
 * RiipInputStreamReader wraps errors while reading in it.
 */
package com.prirarix.riip.core.exception;

import java.io.IOException;

/**
 * 读取流时出现异常，如设备掉线等造成的异常。
 *
 */
public class RiipReceiveException extends IOException {

    public RiipReceiveException(String message, Throwable cause) {
        super(message, cause);
    }

}
