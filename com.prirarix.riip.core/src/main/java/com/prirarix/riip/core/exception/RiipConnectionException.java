/*
 * Checked exception thrown by the telnet and SSH open(); its only constructor takes a cause.
 */
package com.prirarix.riip.core.exception;

/**
 * 连接异常
 *
 */
public class RiipConnectionException extends Exception {

    public RiipConnectionException(String message, Throwable cause) {
        super(message,cause);
    }

}
