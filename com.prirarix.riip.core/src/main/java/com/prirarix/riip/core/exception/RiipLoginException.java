/*
 * Checked exception for a failed login; its only constructor takes a message and a cause.
 */
package com.prirarix.riip.core.exception;

/**
 * 登录失败异常
 *
 */
public class RiipLoginException extends Exception {

    public RiipLoginException(String message, Throwable cause) {
        super(message,cause);
    }

}
