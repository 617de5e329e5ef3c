/*
 * Represents a TFTP acknowledgement: a block number plus the peer address and port. One
 * constructor decodes a received datagram by checking the opcode and reading bytes 2 and 3 through
 * TftpUtils. The other holds values to send, and toDatagramPackage writes the ACK opcode bytes and
 * the two-byte block number into a datagram for the stored peer.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public class TftpAckPackage extends TftpPackage{

    private int blockNumber;

    /**
     * Only data[1] is compared with the opcode, and a mismatch throws RuntimeException; the
     * sender's address and port are not copied here.
     */
    public TftpAckPackage(DatagramPacket inBoundDatagramPacket) {
        byte[] data = inBoundDatagramPacket.getData();
        if(TftpOpcode.get(data[1])!= TftpOpcode.ACK){
            throw new RuntimeException("构建ACK包失败");
        }
        // Bytes 2 and 3 carry the number high byte first, e.g. 0x01 0x02 decodes to 258.
        byte[] _blockNumberByteArray = new byte[2];
        _blockNumberByteArray[0] = data[2];
        _blockNumberByteArray[1] = data[3];

        this.blockNumber = TftpUtils.blockNumberFromByteArray(_blockNumberByteArray);
    }

    public TftpAckPackage(InetAddress targetAddress, int targetPort, int blockNumber) {
        this.address = targetAddress;
        this.port = targetPort;
        this.blockNumber = blockNumber;
    }

    public int getBlockNumber() {
        return blockNumber;
    }

    public void setBlockNumber(int blockNumber) {
        this.blockNumber = blockNumber;
    }

    @Override
    public DatagramPacket toDatagramPackage() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        //opcode
        byteArrayOutputStream.write(TftpOpcode.ACK.toByteArray());
        //block number
        byteArrayOutputStream.write(TftpUtils.blockNumberToByteArray(this.blockNumber));

        byte[] outBoundBuffer = byteArrayOutputStream.toByteArray();

        DatagramPacket outBoundDatagramPacket = new DatagramPacket(outBoundBuffer, outBoundBuffer.length,
                this.address, this.port);

        return outBoundDatagramPacket;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TftpAckPackage{");
        sb.append("blockNumber=").append(blockNumber);
        sb.append('}');
        return sb.toString();
    }
}
