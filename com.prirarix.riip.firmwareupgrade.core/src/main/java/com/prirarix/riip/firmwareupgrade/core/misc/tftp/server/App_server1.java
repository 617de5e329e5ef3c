/*
 * Starts a TFTP server rooted at a fixed directory on port 70.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.tftp.server;

import java.io.File;

import org.apache.log4j.BasicConfigurator;

public class App_server1 {

    public static void main(String[] args) throws Exception{
        // Gives log4j a console appender so the server's log output is shown.
        BasicConfigurator.configure();
        // 文件存储路径
        File baseDirectory = new File("d:/TFTP-Storage");
        // 指定端口
        int port = 70;
        // 服务启动
        TftpServer server = new TftpServer(baseDirectory, port);
        server.start();

    }

}
