/*
 * Runs one DownloadTask by hand with a progress listener that prints each percentage, as a manual
 * check of the downloader outside DownloadManager.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.downloader;

import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadProgressEvent;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadProgressEventListener;

import java.io.File;

public class DownloadTest {

  public static void main(String[] args) {
    String url1 =
        "http://127.0.0.1:8181/firmware/download2/S29-P_RGOS11.4(1)B12P8_install.bin";
    String url2 =
        "http://172.18.156.111:8181/firmware/download2/S29_RGOS11.4(1)B12_install.bin";
    String url3 =
        "http://firmware-server.example:8181/firmware/download2/S29_RGOS11.4(1)B12_install.bin";

    // 获取下载路径
    File file = new File("workspace/firmware/S29-P_RGOS11.4(1)B12P8_install.bin");// 最好用通用路径

    // The relative path resolves against the working directory.
    DownloadTask downloadTask = new DownloadTask(url1, file);
    downloadTask.addDownloadProgressEventListener(new DownloadProgressEventListener() {

      @Override
      public void handle(DownloadProgressEvent event) {
        System.out.println("进度:" + event.getProgress());
      }
    });
    // run is called directly, so the download blocks the main thread and no pool is used.
    downloadTask.run();

    // Printed whenever run returns, also after an ABORTED or CANCELLED end, since run reports
    // failure only through state.
    System.out.println("下载完成！");
  }

}
