/*
 * Runs one firmware download from a fixed URL into x1.bin in the working directory, printing each
 * progress value the task reports to its listener.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.downloader;

import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadProgressEvent;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadProgressEventListener;

import java.io.File;

public class App4_manager {

    public static void main(String[] args) {

        // 下载地址
        String downloadUrl = "http://127.0.0.1:8181/firmware/download2/S29_RGOS11.4(1)B12_install.bin";
        downloadUrl = "http://172.18.156.111:8181/firmware/download2/S29_RGOS11.4(1)B12_install.bin";
        // Each assignment replaces the one before, so only this last URL is downloaded.
        downloadUrl = "http://downloads.example:8181/firmware/download2/S29_RGOS11.4(1)B12_install.bin";
        // 保存文件
        File targetFile = new File("x1.bin");

        DownloadTask downloader = new DownloadTask(downloadUrl, targetFile);
        // The listener is registered before run() so it is in place for every progress event.
        downloader.addDownloadProgressEventListener(new DownloadProgressEventListener() {

            @Override
            public void handle(DownloadProgressEvent event) {
                System.out.println("进度:" + event.getProgress());
            }
        });
        // Called directly, so the download runs on the main thread and main returns only once it
        // ends.
        downloader.run();


    }
}
