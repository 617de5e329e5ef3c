/*
 * Converts TFTP block numbers between an int and two bytes, high byte first, for the ACK and DATA
 * packet classes.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage;

/**
 * @description: Tftp包工具类
 */
public class TftpUtils {

    /**
     * 转换blockNumber: int->byte[2]
     * @param blockNumber blockNumber
     * @return 转换后的byte[]
     */
    public static byte[] blockNumberToByteArray(int blockNumber){
        if(blockNumber >= 65536){
            throw new IllegalArgumentException("blockNumber的范围0-65535");
        }

        byte[] bytes = new byte[2];
        // Masking to 16 bits and shifting by 8 gives the high byte, e.g. 258 becomes 0x01 then
        // 0x02.
        bytes[0] = ((byte)((blockNumber & 0xffff) >> 8));
        bytes[1] = ((byte)(blockNumber & 0xff));
        return bytes;
    }

    /**
     * 转换blockNumber: byte[2]->int
     * @param bytes blockNumber
     * @return 转换后的int
     */
    public static int blockNumberFromByteArray(byte[] bytes){
        if(bytes.length != 2){
            throw new IllegalArgumentException("bytes应当为2个字节");
        }
        // Masking each byte with 0xff undoes sign extension, so 0xFF 0xFF reads as 65535, not -1.
        return  (bytes[0] & 0xff) << 8 | bytes[1] & 0xff;
    }

    /**
     * Prints 1 and 0 for block number 256.
     */
    public static void main(String[] args) {
        byte[] bytes = blockNumberToByteArray(256);
        System.out.println(bytes[0]+"  "+bytes[1]);

    }
}
