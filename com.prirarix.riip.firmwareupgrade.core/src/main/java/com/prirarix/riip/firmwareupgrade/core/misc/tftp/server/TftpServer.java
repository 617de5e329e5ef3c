/*
 * Listens on one UDP port for TFTP requests and hands each octet-mode read request to a
 * TftpTransferTask run on a shared pool of 50 threads, so the listener loop only parses the first
 * packet of each exchange. Any other mode, and any opcode other than RRQ or ERROR, gets an ERROR
 * packet back on the listening socket, while a received ERROR is only logged. A static field holds
 * the most recently constructed server. stopAndDispose closes the socket, which ends the loop in
 * run, then shuts down the pool and clears that field.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.tftp.server;

import com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage.TftpError;
import com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage.TftpErrorPackage;
import com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage.TftpOpcode;
import com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage.TftpReadRequetPackage;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TftpServer extends Thread {
    private static final Logger LOGGER = LoggerFactory.getLogger(TftpServer.class);
    /**
     * Set by each constructor call, so getInstance returns the last server built, whether or not
     * its thread was started, and null after disposal.
     */
    private static TftpServer tftpServer = null;

    public static TftpServer getInstance() {
        return tftpServer;
    }

    /**
     * A second call does nothing, since stopAndDispose has already cleared the field.
     */
    public static void disposeInstance() {
        if (tftpServer != null) {
            tftpServer.stopAndDispose();
            tftpServer = null;
        }
    }

    private int port = 69;

    private File rootDir = null;

    /**
     * At most 50 transfers run at once; requests beyond that wait in the pool's queue until a
     * thread is free.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(50);

    private DatagramSocket datagramSocket;

    /**
     * Keyed by the client's address and port, so a second request from the same address and port
     * replaces the earlier entry.
     */
    private HashMap<String, TftpTransferTask> workerHashMap = new HashMap<>();

    public TftpServer(File dir) throws SocketException {
        this(dir, 69);
    }

    public TftpServer(File rootDir, int port) throws SocketException {
        this.port = port;
        this.rootDir = rootDir;
        // Binding happens here, so a port that is already in use or cannot be bound makes the
        // constructor throw SocketException.
        this.datagramSocket = new DatagramSocket(port);
        tftpServer = this;
    }

    public void stopAndDispose() {
        // Closing the socket makes a blocked receive in run throw; the catch logs it, and the loop
        // condition then sees the closed socket and ends.
        datagramSocket.close();
        threadPool.shutdown();
        tftpServer = null;
    }

    @Override
    public void run() {
        LOGGER.info("tftp服务器启动..., 端口:" + this.port);
        while (!datagramSocket.isClosed()) {
            try {
                // A fresh buffer per packet; the opcode is read from the second byte, the low byte
                // of TFTP's two-byte big-endian opcode.
                byte[] inBoundBuffer = new byte[512];
                DatagramPacket inBoundDatagramPacket = new DatagramPacket(inBoundBuffer, inBoundBuffer.length);
                datagramSocket.receive(inBoundDatagramPacket);
                TftpOpcode opcode = TftpOpcode.get(inBoundBuffer[1]);
                LOGGER.info("TftpServer收到包，" + opcode + "...");
                if (opcode == TftpOpcode.RRQ) {
                    TftpReadRequetPackage readRequetPackage = new TftpReadRequetPackage(inBoundDatagramPacket);
                    LOGGER.info("收到RRQ:" + readRequetPackage);
                    // The mode must match exactly, case included, so only the lowercase string
                    // starts a transfer.
                    if (readRequetPackage.getMode().equals("octet")) {
                        LOGGER.info("启动TransferTask来处理RRQ...");
                        String taskId = inBoundDatagramPacket.getSocketAddress().toString();
                        // The task's constructor opens its own socket on a free port and throws if
                        // the file resolves outside the root; that exception is caught below and
                        // only logged, so the client gets no reply.
                        TftpTransferTask transferTask = new TftpTransferTask(taskId, this, readRequetPackage);
                        this.workerHashMap.put(transferTask.getTaskId(), transferTask);
                        this.threadPool.execute(transferTask);
                    } else {
                        TftpErrorPackage errorPackage = new TftpErrorPackage(inBoundDatagramPacket.getAddress(),
                                inBoundDatagramPacket.getPort(), TftpError.UNDEFINED.getErrorCode(), "only support octet");
                        this.datagramSocket.send(errorPackage.toDatagramPackage());
                    }
                } else if (opcode == TftpOpcode.ERROR) {
                    TftpErrorPackage errorPackage = new TftpErrorPackage(inBoundDatagramPacket);
                    LOGGER.info("收到错误码：" + errorPackage);
                    // The key is built only for the log; no task is looked up or stopped.
                    String taskId = inBoundDatagramPacket.getSocketAddress().toString();
                    LOGGER.info("释放task，taskId:" + taskId);
                } else {
                    LOGGER.error("tftpServer不支持这种报文" + opcode.getText());
                    TftpErrorPackage errorPackage = new TftpErrorPackage(inBoundDatagramPacket.getAddress(),
                            inBoundDatagramPacket.getPort(), TftpError.UNDEFINED.getErrorCode(),
                            "not support " + opcode.getText());
                    this.datagramSocket.send(errorPackage.toDatagramPackage());
                }
            } catch (Exception exp) {
                LOGGER.error("tftpserver处理异常", exp);
            }
        }
    }

    public File getRootDir() {
        return this.rootDir;
    }
}
