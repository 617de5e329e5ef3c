/*
 * Mutable holder for a remote file's length, checksum text and range support, all filled in by
 * setters. contentLength starts at 0, range at false, and md5 stays null until set.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.downloader;

/**
 * 服务器上待下载文件的信息（HEAD请求的首部）
 */
public class RemoteFileInfo {

  // 文件长度 Content-Length
  private long contentLength = 0;
  // 文件md5 Content-MD5
  private String md5;
  // 是否支持分片下载 Accept-Ranges
  private boolean range = false;

  public long getContentLength() {
    return contentLength;
  }

  public void setContentLength(long contentLength) {
    this.contentLength = contentLength;
  }

  public String getMd5() {
    return md5;
  }

  public void setMd5(String md5) {
    this.md5 = md5;
  }

  public void setRange(boolean range) {
    this.range = range;
  }
}
