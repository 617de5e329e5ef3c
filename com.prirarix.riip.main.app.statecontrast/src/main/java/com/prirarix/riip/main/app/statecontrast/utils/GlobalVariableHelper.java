/*
 * Keeps one process-wide TFTP URI in static state and builds the firmware-upgrade workspace folder
 * paths under the current working directory.
 */
package com.prirarix.riip.main.app.statecontrast.utils;

import java.io.File;
import java.net.URI;

public class GlobalVariableHelper {
    
    /**
     * Stays null until setTftpUri runs, so getTftpUri returns null before then.
     */
    private static URI tftpUri = null;
    
    public static URI getTftpUri() {
        return tftpUri;
    }
    
    public static void setTftpUri(URI tftpUri) {
        GlobalVariableHelper.tftpUri = tftpUri;
    }
    
    public static File getTftpDir() {
        // Each call reads user.dir afresh and returns a new File; this does not create the
        // directory.
        File tftpDir = new File(System.getProperty("user.dir") + "/workspace/firmware-upgrade/tftp");
        return tftpDir;
    }
    
    public static File getDownloadTemp() {
        File downloadTemp = new File(System.getProperty("user.dir") + "/workspace/firmware-upgrade/download-temp");
        return downloadTemp;
    }
    
    public static File getLogDir() {
        File logDir = new File(System.getProperty("user.dir") + "/workspace/firmware-upgrade/log");
        return logDir;
    }
    
}
