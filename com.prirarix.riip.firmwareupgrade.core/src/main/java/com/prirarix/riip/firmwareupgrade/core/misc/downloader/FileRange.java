/*
 * Immutable pair of byte offsets, both inclusive. A range therefore covers end minus start plus
 * one bytes; for example, 0 to 99 is 100 bytes.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.downloader;

/**
 * 文件的一个分区（分片下载用）：起止位置，包含两端
 */
public class FileRange {

  private long startPosition;
  private long endPosition;

  public FileRange(long startPosition, long endPosition) {
    this.startPosition = startPosition;
    this.endPosition = endPosition;
  }

  public long getStartPosition() {
    return startPosition;
  }

  public long getEndPosition() {
    return endPosition;
  }
}
