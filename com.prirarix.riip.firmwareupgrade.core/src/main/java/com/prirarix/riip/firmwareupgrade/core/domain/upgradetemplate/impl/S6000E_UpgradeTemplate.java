package com.prirarix.riip.firmwareupgrade.core.domain.upgradetemplate.impl;

import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTask;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskState;
import com.prirarix.riip.firmwareupgrade.core.domain.upgradetemplate.UpgradeTemplate;
import com.prirarix.riip.firmwareupgrade.core.utils.PingUtils;

import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S6000E_UpgradeTemplate extends UpgradeTemplate {

  private final static Logger LOGGER = LoggerFactory.getLogger(S6000E_UpgradeTemplate.class);

  @Override
  public void checkDevice(CollectService collectService) throws Exception {
    collectService.collect("execute('terminal length 0', '#', 2)");

    String temp1 = collectService.collect("execute('show cpu', '#', 2)");
    Float cpu = super.getNumber("CPU utilization in one minute:\\s*(\\d+.?\\d*)", temp1);


    String temp2 = collectService.collect("execute('show mem', '#', 2)");
    Float memory = super.getNumber("(\\d+.?\\d*)% used rate", temp2);

    LOGGER.info("cpu:" + cpu + " 内存:" + memory);
    if (cpu > 80 && memory > 70) {
      throw new Exception("cpu和内存过高");
    } else if (cpu > 80 && memory <= 70) {
      throw new Exception("cpu过高");
    } else if (cpu <= 80 && memory > 70) {
      throw new Exception("内存过高");
    }
  }

  @Override
  public void configVty(CollectService collectService) throws Exception {
    collectService.collect("execute('run-system-shell', '#', 2)");
    collectService.collect("execute('df -h', '#', 2)");
    collectService.collect("execute('free', '#', 2)");
    collectService.collect("execute('exit', '#', 2)");
    collectService.collect("execute('', '#', 2)");
    collectService.collect("execute('terminal monitor', '#', 2)");
    collectService.collect("execute('conf', '#', 2)");
    collectService.collect("execute('line vty 0 15', '#', 2)");
    collectService.collect("execute('exec-timeout 30 0', '#', 2)");
    collectService.collect("execute('exit', '#', 2)");
    collectService.collect("execute('exit', '', 2)");

    Thread.sleep(2000);
    collectService.collect("execute('', 'vty0', 2)");
  }

  @Override
  public void backConfig() {}

  @Override
  public void runUpgradeCommand(CollectService collectService, String cmd, UpgradeTask upgradeTask)
      throws Exception {
    collectService.collect("execute('" + cmd + "', 'are you sure upgrading now', 2)");
    collectService.collect("execute('y', 'Copy to', 3)");
    upgradeTask.setState(UpgradeTaskState.DOWNLOADSOFTWARE);

    String temp2;
    boolean tftpFailedFlag = false;
    String tftpFailedReason = "";
    long downloadEndTime = System.currentTimeMillis() + 3 * 60 * 1000; // 下载最长等3分钟
    // 下载时谨防cli命令交互提示！
    while (true) {
      temp2 = collectService
          .collect("crt.screen.WaitForString('\\\\.|\\\\!|Begin to upgrade', 30)");
      if (temp2.contains("Tftp failed") || temp2.contains("download file failed")) {
        tftpFailedFlag = true;
        tftpFailedReason = temp2;
        break;
      } else if (temp2.contains("Begin to upgrade")) {
        break;
      } else if (isCanlled) {
        // 发Ctrl+C终止下载
        tftpFailedReason = collectService.collect("execute('\u0003', 'Tftp failed', 5)");
        tftpFailedFlag = true;
        break;
      } else if (System.currentTimeMillis() > downloadEndTime) {
        break;
      }
      Thread.sleep(10);
    }

    upgradeTask.setState(UpgradeTaskState.DEVICEUPGRADE);

    if (tftpFailedFlag && isCanlled) {
      throw new CancellationException("tftp下载取消," + tftpFailedReason);
    } else if (tftpFailedFlag) {
      throw new Exception("tftp下载失败！失败的提示文本是：" + tftpFailedReason);
    }

    // 下载完成，开始安装
    boolean installFailedFlag = false;
    String installFailedReason = "";
    long endTime = System.currentTimeMillis() + 3 * 60 * 1000; // 安装最长等3分钟
    while (true) {
      temp2 =
          collectService.collect("crt.screen.WaitForString('UPGRADE-|SUCCESS|FAIL|SKIPPED', 30)");
      if (temp2.contains("SUCCESS")) {
        break;
      } else if (temp2.contains("FAIL") || temp2.contains("SKIPPED")) {
        installFailedFlag = true;
        installFailedReason = temp2;
        break;
      } else if (System.currentTimeMillis() > endTime) {
        throw new Exception("安装操作超时！最后的提示文本是：" + temp2);
      }
      Thread.sleep(10);
    }

    if (installFailedFlag) {
      if (installFailedReason.contains("SKIPPED")) {
        // TODO 报错类型（cli命令结果错误）
        throw new Exception("安装操作失败!版本一样，不能安装");
      } else {
        // TODO 报错类型（cli命令结果错误）
        throw new Exception("安装操作失败！失败的提示文本是：" + installFailedReason);
      }
    }
  }

  @Override
  public void pingAfterRestart(String ip) throws Exception {
    Thread.sleep(1000 * 60);
    for (int i = 0; i < 30; i++) {
      // 每10秒ping一次
      if (PingUtils.ping(ip, 1)) {
        return;
      }
      Thread.sleep(10 * 1000);
    }

    for (int i = 0; i < 40; i++) {
      // 每10秒ping一次
      if (PingUtils.ping(ip, 1)) {
        return;
      }
      Thread.sleep(10 * 1000);
    }
    throw new Exception("重启后ping不通！");
  }

}
