/*
 * Converts TFTP opcodes to and from the two-byte field that starts every packet. toByteArray
 * writes a zero high byte followed by the value, and get looks at the low byte alone.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage;

import java.util.Arrays;

/**
 * @description: Tftp包的操作码(RFC 1350, OACK见RFC 2347)，位于包的前2个字节
 */
public enum TftpOpcode {

    RRQ(1, "RRQ"),
    WRQ(2, "WRQ"),
    DATA(3, "DATA"),
    ACK(4, "ACK"),
    ERROR(5, "ERROR"),
    OACK(6, "OACK");

    private int value;
    private String text;

    private TftpOpcode(int value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * 根据操作码的第2个字节(第1个字节总是0)取得操作码
     * @param value 操作码
     * @return 操作码
     */
    public static TftpOpcode get(byte value) {
        // A byte that matches no constant, such as 0 or 7, leaves the stream empty, and
        // Optional.get then throws NoSuchElementException.
        return Arrays.asList(TftpOpcode.values()).stream().filter(p -> p.value == value).findFirst().get();
    }

    public String getText() {
        return text;
    }

    /**
     * 转换成包中的2个字节
     * @return byte[2]
     */
    public byte[] toByteArray() {
        return new byte[] {0, (byte) value};
    }
}
