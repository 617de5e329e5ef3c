/*
 * Checked exception for a read that reached its time limit. It carries the text received so far so
 * callers can inspect the partial output.
 */
package com.prirarix.riip.core.exception;

/**
 * 超时异常
 * 
 */
public class RiipTimeoutException extends Exception {
    private String textRead;

    public RiipTimeoutException(String message, String textRead) {
        super(message);
        this.textRead = textRead;
    }


    public String getTextRead() {
        return textRead;
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public RiipTimeoutException setTextRead(String textRead) {
        this.textRead = textRead;
        return this;
    }
}
