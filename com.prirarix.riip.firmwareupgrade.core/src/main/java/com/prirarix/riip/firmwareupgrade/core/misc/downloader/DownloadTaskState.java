/*
 * Lists the lifecycle states of a download task, each with a numeric code, also used as its JAXB
 * value, and a display label; get looks a state up by code or by label.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.downloader;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum DownloadTaskState {

  @XmlEnumValue("1") STANDBY(1, "排队中"), 
  @XmlEnumValue("2") DOWNLOADING(2, "下载中"), 
  @XmlEnumValue("3") DOWNLOADED(3, "下载完成"), 
  @XmlEnumValue("4") CANCELLING(4, "取消中"), 
  @XmlEnumValue("5") CANCELLED(5, "已取消"), 
  @XmlEnumValue("6") ABORTED(6, "错误中止");

  private Integer value;
  private String text;

  private DownloadTaskState(Integer value, String text) {
    this.value = value;
    this.text = text;
  }
  
  /**
   * Returns the first constant whose code matches; with no match, findFirst().get() throws
   * NoSuchElementException.
   */
  public static DownloadTaskState get(Integer value) {
    return Arrays.asList(DownloadTaskState.values()).stream().filter(p -> p.getValue() == value)
        .findFirst().get();
  }

  public static DownloadTaskState get(String text) {
    return Arrays.asList(DownloadTaskState.values()).stream().filter(p -> p.getText().equals(text))
        .findFirst().get();
  }

  public String getText() {
    return text;
  }

  /**
   * Changes the label on the shared constant for the whole JVM, so get(String) then matches the
   * new label.
   */
  public void setText(String text) {
    this.text = text;
  }

  public Integer getValue() {
    return value;
  }

  public void setValue(Integer value) {
    this.value = value;
  }

}
