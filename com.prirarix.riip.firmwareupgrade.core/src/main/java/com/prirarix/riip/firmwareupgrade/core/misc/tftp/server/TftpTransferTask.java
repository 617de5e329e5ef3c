/*
 * Sends one file from the server's root directory to one client over a socket of its own, so the
 * exchange runs apart from the listening port. If the request carried a block size, run first
 * negotiates options with an OACK and waits for ACK 0 before reading, so the read buffer gets the
 * agreed size. Each block then goes out as a DATA packet and is resent until the matching ACK
 * comes back, with retriesCount and continuousRetryCount tracking failures. A block shorter than
 * the block size, or an empty one, ends the transfer, and the socket and file stream are closed on
 * every path through run.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.tftp.server;

import com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage.TftpAckPackage;
import com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage.TftpDataPackage;
import com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage.TftpError;
import com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage.TftpErrorPackage;
import com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage.TftpOpcode;
import com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage.TftpOptionAckPackage;
import com.prirarix.riip.firmwareupgrade.core.misc.tftp.tftppackage.TftpReadRequetPackage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TftpTransferTask implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(TftpTransferTask.class);

    private DatagramSocket datagramSocket;

    private InetAddress targetAddress;

    private int targetPort;

    private String taskId;

    private File file;

    /**
     * Default TFTP block size; replaced only when the client acknowledges the OACK with block 0.
     */
    private int blockSize = 512;

    private static final int MAX_RETRIES = 2; // 每个DATA包最多重发的次数

    private int retriesCount = 0; // 当前DATA包已重发的次数

    private int continuousRetryCount = 0; // 累计连续失败次数。达到3次就认为对方已经掉线了

    private TftpReadRequetPackage readRequetPackage;

    public TftpTransferTask(String taskId, TftpServer tftpServer, TftpReadRequetPackage readRequetPackage)
            throws IOException {
        this.taskId = taskId;
        this.readRequetPackage = readRequetPackage;
        this.datagramSocket = new DatagramSocket();
        // Wait of 5 s for each ACK; a receive timeout counts as one failed attempt in run.
        this.datagramSocket.setSoTimeout(5000);
        this.targetAddress = readRequetPackage.getAddress();
        this.targetPort = readRequetPackage.getPort();
        // The name is joined to the root and both are made canonical, so a name such as ../x that
        // resolves outside the root is refused; the socket is closed first because the task will
        // never run to close it.
        this.file = new File(tftpServer.getRootDir() + "/" + readRequetPackage.getFilename());
        if (!this.file.getCanonicalFile().toPath()
                .startsWith(tftpServer.getRootDir().getCanonicalFile().toPath())) {
            this.datagramSocket.close();
            throw new IOException("请求的文件不在根目录内：" + readRequetPackage.getFilename());
        }
    }

    /**
     * Echoes the requested blksize, timeout and tsize back as an OACK and adopts block size and
     * timeout only when the client answers with ACK 0; the timeout is in seconds, so 3 becomes
     * 3000 ms. Any failure, including a receive timeout, is logged, and the transfer goes on with
     * 512 bytes and 5 s.
     */
    void handleOptionAck() {
        TftpOptionAckPackage optionAckPackage = new TftpOptionAckPackage(this.targetAddress, this.targetPort,
                this.readRequetPackage.getBlksize(), this.readRequetPackage.getTimeout(),
                this.readRequetPackage.getTsize());
        try {
            datagramSocket.send(optionAckPackage.toDatagramPackage());
            LOGGER.info("发送OACK包 " + optionAckPackage);
            // Four bytes hold a whole ACK: two for the opcode and two for the block number.
            byte[] inBoundBuffer = new byte[4];
            DatagramPacket inBoundDatagramPacket = new DatagramPacket(inBoundBuffer, inBoundBuffer.length);
            datagramSocket.receive(inBoundDatagramPacket);
            TftpAckPackage ackPackage = new TftpAckPackage(inBoundDatagramPacket);
            LOGGER.info("收到确认ACK包 " + ackPackage);
            if (ackPackage.getBlockNumber() == 0) {
                if (this.readRequetPackage.getBlksize() != null) {
                    this.blockSize = this.readRequetPackage.getBlksize();
                }
                if (this.readRequetPackage.getTimeout() != null) {
                    this.datagramSocket.setSoTimeout(this.readRequetPackage.getTimeout() * 1000);
                }
            }
        } catch (Exception exp) {
            LOGGER.error("OACK包 处理失败", exp);
        }
    }

    /**
     * Returns the DATA packet for one read result, or null when nothing is left to send. A
     * 1000-byte file with 512-byte blocks reads 512, then 488, copied into a short block, then -1
     * with 1000 % 512 = 488, so null ends the loop. A 1024-byte file reads 512, 512, then -1 with
     * remainder 0, so an empty block 3 is built; an empty file gets an empty block 1.
     */
    TftpDataPackage createTftpDataPackage(int blockNumber, byte[] readBuffer, int readCount) {
        TftpDataPackage dataPackage;
        if (readCount == -1) {
            if (file.length() % this.blockSize != 0) {
                // 文件长度正好是block大小的整数倍时，需要再发一个空的DATA包
                return null;
            }
            dataPackage = new TftpDataPackage(targetAddress, targetPort, blockNumber, new byte[0]);
        } else {
            if (readCount < blockSize) {// 最后一个block块，只取实际读到的数据
                byte[] lastBlockData = Arrays.copyOf(readBuffer, readCount);
                dataPackage = new TftpDataPackage(targetAddress, targetPort, blockNumber, lastBlockData);
            } else { // 还未读取到末尾block块
                // A full read fills the whole buffer, so the array is passed as is; the next read
                // refills that same array.
                dataPackage = new TftpDataPackage(targetAddress, targetPort, blockNumber, readBuffer);
            }
        }
        return dataPackage;
    }

    @Override
    public void run() {
        // Negotiation must come before the buffer below is allocated, so the buffer takes the
        // agreed block size.
        if (this.readRequetPackage.getBlksize() != null) {
            handleOptionAck();
        }
        LOGGER.info("开始读取文件..." + "文件名：" + this.file);

        long begin = System.currentTimeMillis();

        InputStream inputStream = null;
        try {
            try {
                // If the file cannot be opened, one FILE_NOT_FOUND error goes to the client and
                // the task returns; the finally block still closes the socket.
                inputStream = new BufferedInputStream(new FileInputStream(this.file));
            } catch (Exception exp) {
                TftpErrorPackage errorPackage = new TftpErrorPackage(targetAddress, targetPort,
                        TftpError.FILE_NOT_FOUND);
                datagramSocket.send(errorPackage.toDatagramPackage());
                return;
            }

            int readCount = 0;
            byte[] readBuffer = new byte[blockSize];
            int blockNumber = 1; // blocknumber从1开始

            try {
                sendLoop: while (true) {
                    readCount = inputStream.read(readBuffer);
                    TftpDataPackage dataPackage = createTftpDataPackage(blockNumber, readBuffer, readCount);
                    if (dataPackage == null) {
                        break;
                    }
                    LOGGER.debug("发送DATA包 #" + blockNumber + " 大小:" + readCount);
                    datagramSocket.send(dataPackage.toDatagramPackage());
                    // Resends are counted per block, so each new block starts with a fresh budget
                    // of two.
                    this.retriesCount = 0;
                    while (true) {
                        try {
                            byte[] inBoundBuffer = new byte[4];
                            DatagramPacket inBoundDatagramPacket = new DatagramPacket(inBoundBuffer,
                                    inBoundBuffer.length);
                            // Timeouts and ACKs for the wrong block both reach the catch below as
                            // IOException, so they share one retry path.
                            datagramSocket.receive(inBoundDatagramPacket);
                            if (TftpOpcode.get(inBoundDatagramPacket.getData()[1]) != TftpOpcode.ACK) {
                                LOGGER.error(" ->不是ACK包，会worker退出");
                            }
                            TftpAckPackage ackPackage = new TftpAckPackage(inBoundDatagramPacket);
                            LOGGER.debug(" ->收到ACK包 #" + ackPackage.getBlockNumber());
                            if (ackPackage.getBlockNumber() != blockNumber) {
                                throw new IOException(
                                        "接收到的ACK包与期望的不一致，ACK包 #" + ackPackage.getBlockNumber() + "  DATA包 #"
                                                + dataPackage.getBlockNumber() + "  需要重发");
                            } else {
                                //reset
                                this.continuousRetryCount = 0;
                            }
                            break;
                        } catch (IOException exp) {
                            if (this.retriesCount != MAX_RETRIES) {// 最多重发2次
                                this.retriesCount++;
                                datagramSocket.send(dataPackage.toDatagramPackage());
                                LOGGER.error("\n重发DATA包，第" + this.retriesCount + "次，#" + dataPackage.getBlockNumber(),
                                        exp);
                            } else {
                                // With no matching ACK, failures 1 and 2 on a block trigger
                                // resends and failure 3 raises this counter and starts over, so
                                // the task gives up on the ninth failed receive, about 45 s at the
                                // default 5 s timeout.
                                this.continuousRetryCount++;
                                if (this.continuousRetryCount == 3) {
                                    LOGGER.error("连接重试次数==3，认为客户端已经掉线");
                                    break sendLoop;
                                }
                                this.retriesCount = 0; // 重新开始发送当前DATA包
                                datagramSocket.send(dataPackage.toDatagramPackage());
                            }
                        }
                    }
                    // Reached with -1 only after the empty final block has been acknowledged;
                    // after a short final block the loop ends at the next read instead, when
                    // createTftpDataPackage returns null.
                    if (readCount == -1) {
                        break;
                    }
                    blockNumber++;
                    // Block numbers are 16 bits on the wire, so after 65535 the count wraps to 0.
                    if (blockNumber > 65535) {
                        blockNumber = 0;
                        LOGGER.info("**** blockNumber重新开始 *****");
                    }
                }
            } catch (Exception exp) {
                LOGGER.error("发送DATA包失败", exp);
            }
        } catch (Exception exp) {
            LOGGER.error("其它未处理的异常", exp);
        } finally {
            // Runs on every exit from the outer try, including the early return and an abort after
            // repeated failures.
            datagramSocket.close();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exp) {
                    // 关闭失败不影响传输结果
                }
            }
        }
        // Integer division truncates, so 2999 ms is logged as 2; the time is logged even when the
        // transfer was aborted.
        long elapsedSeconds = (System.currentTimeMillis() - begin) / 1000;
        LOGGER.info("文件读取完成..." + "文件名：" + this.file + "耗时(s)：" + elapsedSeconds);
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * The server stored the task under the id read when it was submitted, so changing it later
     * does not move the task's map entry.
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
