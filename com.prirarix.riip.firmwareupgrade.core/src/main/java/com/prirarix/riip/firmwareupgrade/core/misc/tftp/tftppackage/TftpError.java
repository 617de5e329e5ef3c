/*
 * Lists the TFTP error codes known to this code, each pairing the numeric code carried in an error
 * packet with its message text; it defines only codes 0 and 1.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage;

/**
 * @description: Tftp错误包的错误码(RFC 1350)
 */
public enum TftpError {

    UNDEFINED(0, "Not defined"),
    FILE_NOT_FOUND(1, "File not found");

    private int errorCode;
    private String errorMessage;

    private TftpError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
