/*
 * Deprecated value holder for one command: the text to send, the string expected to end its
 * output, and a timeout. The shorter constructors fill in default values.
 */
package com.prirarix.riip.core.command;

/**
 * 待执行的命令
 *
 */
@Deprecated
public class Command {
    private String text;
    private String endChars;
    private int timeout;

    /**
     * Leaves text and endChars null and timeout 0 until the setters are called.
     */
    public Command() {
    }

    public Command(String text, String endChars, int timeout) {
        this.text = text;
        this.endChars = endChars;
        this.timeout = timeout;
    }

    public Command(String text, String endChars) {
        this.text = text;
        this.endChars = endChars;
        this.timeout = 2000;
    }

    /**
     * Defaults the end marker to "#" and the timeout to 2000.
     */
    public Command(String text) {
        this.text = text;
        this.endChars = "#";
        this.timeout = 2000;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getEndChars() {
        return endChars;
    }

    public void setEndChars(String endChars) {
        this.endChars = endChars;
    }

}
