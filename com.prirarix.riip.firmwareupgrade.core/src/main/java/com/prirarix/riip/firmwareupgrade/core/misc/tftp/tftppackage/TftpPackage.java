/*
 * Subclasses fill the protected address and port fields directly, and the getters expose them.
 * Each subclass encodes itself into the UDP datagram to send through toDatagramPackage, which may
 * fail with IOException.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * @description: Tftp包(RFC 1350)的基类：对端的地址和端口，以及转换成UDP报文
 */
public abstract class TftpPackage {

    // 对端地址：收到的包为发送方，要发送的包为接收方
    protected InetAddress address;

    // 对端端口
    protected int port;

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    /**
     * 转换成要发送给对端的UDP报文
     * @return UDP报文
     * @throws IOException 转换失败
     */
    protected abstract DatagramPacket toDatagramPackage() throws IOException;
}
