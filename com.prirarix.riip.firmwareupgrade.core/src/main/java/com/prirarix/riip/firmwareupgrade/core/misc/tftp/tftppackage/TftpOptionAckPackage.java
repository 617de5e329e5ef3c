/*
 * Builds a TFTP option acknowledgement for a peer address and port from up to three optional
 * values. After the opcode, each non-null value is written as its name, a zero byte, its decimal
 * text and another zero byte. The options always follow the fixed order blksize, timeout, tsize.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class TftpOptionAckPackage extends TftpPackage{

    /**
     * A null field means that option is left out of the reply.
     */
    private Integer blksize;
    private Integer tsize;
    private Integer timeout;

    /**
     * Arguments come in the order blksize, timeout, tsize, which differs from the field order.
     */
    public TftpOptionAckPackage(InetAddress targetAddress, int targetPort, Integer blksize, Integer timeout, Integer tsize) {
        this.address = targetAddress;
        this.port = targetPort;
        this.blksize = blksize;
        this.timeout = timeout;
        this.tsize = tsize;
    }

    @Override
    public DatagramPacket toDatagramPackage() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        //opcode
        byteArrayOutputStream.write(TftpOpcode.OACK.toByteArray());

        // e.g. blksize 1024 adds the 7 name bytes, a zero, 4 digit bytes and a zero, 13 bytes in
        // all.
        if(this.blksize != null){
            //option1
            byteArrayOutputStream.write("blksize".getBytes(StandardCharsets.US_ASCII));
            //0
            byteArrayOutputStream.write(0);
            //value1
            byteArrayOutputStream.write(String.valueOf(blksize).getBytes(StandardCharsets.US_ASCII));

            //0
            byteArrayOutputStream.write(0);
        }

        if(this.timeout != null){
            //option2
            byteArrayOutputStream.write("timeout".getBytes(StandardCharsets.US_ASCII));
            //0
            byteArrayOutputStream.write(0);
            //value2
            byteArrayOutputStream.write(String.valueOf(this.timeout).getBytes(StandardCharsets.US_ASCII));
            //0
            byteArrayOutputStream.write(0);
        }

        // tsize is always written last, whatever order the peer's request used.
        if(this.tsize != null){
            //option3
            byteArrayOutputStream.write("tsize".getBytes(StandardCharsets.US_ASCII));
            //0
            byteArrayOutputStream.write(0);
            //value3
            byteArrayOutputStream.write(String.valueOf(this.tsize).getBytes(StandardCharsets.US_ASCII));
            //0
            byteArrayOutputStream.write(0);
        }


        // With all three fields null the datagram holds only the opcode bytes.
        byte[] outBoundBuffer = byteArrayOutputStream.toByteArray();

        DatagramPacket outBoundDatagramPacket = new DatagramPacket(outBoundBuffer, outBoundBuffer.length,
                this.address, this.port);

        return outBoundDatagramPacket;
    }

    /**
     * The getters unbox to int, so calling one for an option that was not set throws
     * NullPointerException.
     */
    public int getBlksize() {
        return blksize;
    }
    public int getTimeout() {
        return timeout;
    }
    public int getTsize() {
        return tsize;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TftpOptionAckPackage{");
        sb.append("blksize=").append(blksize);
        sb.append(", tsize=").append(tsize);
        sb.append(", timeout=").append(timeout);
        sb.append('}');
        return sb.toString();
    }
}
