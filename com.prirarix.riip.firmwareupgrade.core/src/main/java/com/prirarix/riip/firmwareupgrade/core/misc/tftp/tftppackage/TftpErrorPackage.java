/*
 * Represents a TFTP error: a numeric code and a text message plus the peer address and port. It is
 * decoded from a received datagram or built from a code and message or from a TftpError.
 * toDatagramPackage encodes it as opcode, two-byte code, US-ASCII message and a closing zero.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

//
//        2 bytes     2 bytes      string    1 byte
//        ----------------------------------------
//        | 05    |  Error Code |   ErrMsg   |   0  |
//        ----------------------------------------
public class TftpErrorPackage extends TftpPackage{

    private int errorCode;
    private String errorMessage;

    /**
     * The code comes from data[3] alone, so only its low byte is read. The message runs from
     * offset 4 up to the byte before the end of the whole buffer from getData. trim() then removes
     * the terminating zero along with any other leading or trailing characters at or below space.
     */
    public TftpErrorPackage(DatagramPacket inBoundDatagramPacket) {
        byte[] data = inBoundDatagramPacket.getData();
        if(TftpOpcode.get(data[1])!= TftpOpcode.ERROR){
            throw new RuntimeException("构建ERROR包失败");
        }

        this.errorCode = data[3];
        this.errorMessage = (new String(data, 4, data.length - 4 - 1, StandardCharsets.US_ASCII)).trim();
    }

    public TftpErrorPackage(InetAddress targetAddress, int targetPort, int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.address = targetAddress;
        this.port = targetPort;
    }

    public TftpErrorPackage(InetAddress targetAddress, int targetPort, TftpError error) {
        this.errorCode = error.getErrorCode();
        this.errorMessage = error.getErrorMessage();
        this.address = targetAddress;
        this.port = targetPort;
    }

    /**
     * The code goes out as a zero byte followed by its low byte, e.g. 258 is written as 0 and 2;
     * characters in the message outside US-ASCII become question marks.
     */
    @Override
    public DatagramPacket toDatagramPackage() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        //opcode
        byteArrayOutputStream.write(TftpOpcode.ERROR.toByteArray());
        //error code
        byteArrayOutputStream.write(new byte[] {0, (byte)errorCode});
        //error message
        byteArrayOutputStream.write(errorMessage.getBytes(StandardCharsets.US_ASCII));
        //0
        byteArrayOutputStream.write(0);

        byte[] outBoundBuffer = byteArrayOutputStream.toByteArray();

        DatagramPacket outBoundDatagramPacket = new DatagramPacket(outBoundBuffer, outBoundBuffer.length,
                this.address, this.port);

        return outBoundDatagramPacket;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TftpErrorPackage{ ");
        sb.append("errorCode=").append(errorCode);
        sb.append(", errorMessage='").append(errorMessage).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
