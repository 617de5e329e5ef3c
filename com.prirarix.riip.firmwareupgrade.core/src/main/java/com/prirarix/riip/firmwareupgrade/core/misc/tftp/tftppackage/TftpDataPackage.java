/*
 * Represents an outbound TFTP data block: a block number, the block bytes and the peer address and
 * port. The four-argument constructor holds the values, and toDatagramPackage lays them out as
 * opcode, two-byte block number and the raw bytes. The datagram constructor only checks the
 * opcode.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

//        +-------+-------+---------+
//        |   01  |   02  | 2 bytes |
//        +-------+-------+---------+
//        |  Block #      | 2 bytes |
//        +-------+-------+---------+
//        |               |         |
//        /    Data       /         /
//        |               | 512字节 |
//        +-------+-------+---------+
public class TftpDataPackage extends TftpPackage{

    private int blockNumber = 0;
    private byte[] blockData;

    /**
     * blockData is kept by reference and sent whole, so its length decides the payload size.
     */
    public TftpDataPackage(InetAddress targetAddress, int targetPort, int blockNumber, byte[] blockData){
        this.address = targetAddress;
        this.port = targetPort;
        this.blockNumber = blockNumber;
        this.blockData = blockData;
    }

    /**
     * Only data[1] is compared with the opcode; blockNumber stays 0 and blockData stays null.
     */
    public TftpDataPackage(DatagramPacket inBoundDatagramPacket) {
        byte[] data = inBoundDatagramPacket.getData();
        if(TftpOpcode.get(data[1])!= TftpOpcode.DATA){
            throw new RuntimeException("构建DATA包失败");
        }

        //TODO:data解析(暂时 Tftp服务器端并不需要这个吧?)
    }

    public int getBlockNumber() {
        return blockNumber;
    }


    public void setBlockNumber(int blockNumber) {
        this.blockNumber = blockNumber;
    }

    public byte[] getBlockData() {
        return blockData;
    }

    public void setBlockData(byte[] blockData) {
        this.blockData = blockData;
    }

    /**
     * For a 512-byte block the datagram holds the opcode bytes, 2 block-number bytes and 512 data
     * bytes; a block number of 65536 or more makes blockNumberToByteArray throw.
     */
    @Override
    public DatagramPacket toDatagramPackage() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        //opcode
        byteArrayOutputStream.write(TftpOpcode.DATA.toByteArray());
        //block number
        byteArrayOutputStream.write(TftpUtils.blockNumberToByteArray(blockNumber));
        //data
        byteArrayOutputStream.write(blockData);

        byte[] outBoundBuffer = byteArrayOutputStream.toByteArray();

        DatagramPacket outBoundDatagramPacket = new DatagramPacket(outBoundBuffer, outBoundBuffer.length,
                this.address, this.port);

        return outBoundDatagramPacket;
    }
}
