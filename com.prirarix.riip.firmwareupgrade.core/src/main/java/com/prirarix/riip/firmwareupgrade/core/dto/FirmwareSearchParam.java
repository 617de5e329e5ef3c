/*
 * Holds a device model and software and hardware version, each defaulting to a dash.
 */
package com.prirarix.riip.firmwareupgrade.core.dto;

public class FirmwareSearchParam {
  private String model = "-"; // 设备型号
  private String softwareVersion = "-"; // 当前软件版本号
  private String hardwareVersion = "-"; // 当前硬件版本号
}
