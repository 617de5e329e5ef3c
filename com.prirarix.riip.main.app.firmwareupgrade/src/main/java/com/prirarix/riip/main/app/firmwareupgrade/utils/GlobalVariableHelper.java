/*
 * Holds shared static state for the firmware-upgrade feature: a settable URI for the built-in TFTP
 * server, and three working directories under the process's user.dir in
 * workspace/firmware-upgrade.
 */
package com.prirarix.riip.main.app.firmwareupgrade.utils;

import java.io.File;
import java.net.URI;

/**
 *
 * 定义全局变量
 *
 */
public class GlobalVariableHelper {
    // 内置的TFTP服务器绑定的URI
    private static URI tftpUri = null;

    /**
     * Returns null until setTftpUri has been called.
     */
    public static URI getTftpUri() {
        return tftpUri;
    }

    public static void setTftpUri(URI tftpUri) {
        GlobalVariableHelper.tftpUri = tftpUri;
    }

    /**
     * 内置TFTP服务器的根目录
     * 
     * @return
     */
    public static File getTftpDir() {
        // The path is rebuilt from user.dir on every call, and a fresh File is returned each time;
        // the directory is not created here.
        File file =
                new File(System.getProperty("user.dir") + "/workspace/firmware-upgrade/tftp");
        return file;
    }

    /**
     * 下载固件的临时目录
     * 
     * @return
     */
    public static File getDownloadTemp() {
        File file = new File(
                System.getProperty("user.dir") + "/workspace/firmware-upgrade/download-temp");
        return file;
    }

    /**
     * 日志目录
     * 
     * @return
     */
    public static File getLogDir() {
        File file =
                new File(System.getProperty("user.dir") + "/workspace/firmware-upgrade/log");
        return file;
    }
}
