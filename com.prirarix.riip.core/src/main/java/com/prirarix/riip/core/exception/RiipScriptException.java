/*
 * Checked exception for a failed script run, built from a message and a cause.
 */
package com.prirarix.riip.core.exception;

/**
 * 执行脚本发生异常
 *
 */
public class RiipScriptException extends Exception {

    public RiipScriptException(String message, Throwable cause) {
        super(message, cause);
    }

}
