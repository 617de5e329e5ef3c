/*
 * Checked exception for an interrupted connection, with or without an underlying cause.
 */
package com.prirarix.riip.core.exception;

/**
 * 连接中断异常
 * 
 */
public class RiipConnectInterruptException extends Exception {

    public RiipConnectInterruptException(String message) {
        super(message);
    }


    public RiipConnectInterruptException(String message, Throwable cause) {
        super(message, cause);
    }

}
