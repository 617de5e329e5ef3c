package com.prirarix.riip.firmwareupgrade.core.domain.upgradetemplate.impl;

import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTask;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskState;
import com.prirarix.riip.firmwareupgrade.core.domain.upgradetemplate.UpgradeTemplate;
import com.prirarix.riip.firmwareupgrade.core.utils.PingUtils;

import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代表了某一个型号的设备 NBS的升级模块
 * 
 * 1）检查cpu和内存 2）设置vty超时时间 3）升级 4）重启后ping设备
 *
 */
public class NBS_smart_UpgradeTemplate extends UpgradeTemplate {
	private static final Logger LOGGER = LoggerFactory.getLogger(NBS_smart_UpgradeTemplate.class);

	@Override
	public void checkDevice(CollectService collectService) throws Exception {
		collectService.collect("execute('terminal length 0', '#', 2)");
		//查看CPU占用率
		String cpuInfo = collectService.collect("execute('show cpu', '#', 2)");
		Float cpu = super.getNumber("CPU utilization in one minute:\\s*(\\d+.?\\d*)", cpuInfo);
		// 查看内存使用率
		String memInfo = collectService.collect("execute('show mem', '#', 2)");
		Float mem = super.getNumber("(\\d+.?\\d*)% used rate", memInfo);
		LOGGER.info("cpu:" + cpu + " 内存:" + mem);
		// 判断cpu和内存是否过高
		if (cpu > 80 && mem > 70) {
			throw new Exception("cpu和内存过高");
		} else if (cpu > 80 && mem <= 70) {
			throw new Exception("cpu过高");
		} else if (cpu <= 80 && mem > 70) {
			throw new Exception("内存过高");
		}
	}

	@Override
	public void configVty(CollectService collectService) throws Exception {
		// 升级前记录 （硬盘空间）
		collectService.collect("execute('run-system-shell', '#', 2)");
		collectService.collect("execute('df -h', '#', 2)");
		// 升级前记录 内存
		collectService.collect("execute('free', '#', 2)");
		collectService.collect("execute('exit', '#', 2)");
		// 修改配置，设vty超时时间为30分钟
		collectService.collect("execute('', '#', 2)");
		collectService.collect("execute('terminal monitor', '#', 2)");
		collectService.collect("execute('conf', '#', 2)");
		collectService.collect("execute('line vty 0 15', '#', 2)");
		collectService.collect("execute('exec-timeout 30 0', '#', 2)");
		// 退出
		collectService.collect("execute('exit', '#', 2)");
		collectService.collect("execute('exit', '', 2)");
		Thread.sleep(2000);
		collectService.collect("execute('', 'vty0', 2)");
	}

	@Override
	public void backConfig() {
	}

	@Override
	public void runUpgradeCommand(CollectService collectService, String downloadCommand, UpgradeTask upgradeTask)
			throws CancellationException, Exception {
		collectService.collect("execute('" + downloadCommand + "', 'are you sure upgrading now', 2)");
		// 输入y，然确定下载升级文件
		String message = collectService.collect("execute('y', 'Copy to', 3)");
		if (message.contains("Tftp failed")) {
			throw new Exception("tftp下载失败！失败的提示文本是：" + message);
		}

		// 进入tftp下载状态
		upgradeTask.setState(UpgradeTaskState.DOWNLOADSOFTWARE);
		// 等待下载升级版本文件
		boolean tftpFailedFlag = false;
		String tftpFailedReason = "";
		long endTime = System.currentTimeMillis() + 180 * 1000;
		while (true) {
			// 获取/.、/!或/Begin to upgrade提示语句
			String temp1 = collectService
					.collect("crt.screen.WaitForString('\\\\.|\\\\!|Begin to upgrade', 30)");
			if (temp1.contains("Tftp failed") || temp1.contains("download file failed")) {
				tftpFailedFlag = true;
				tftpFailedReason = temp1;
				break;
			} else if (temp1.contains("Begin to upgrade")) {
				break;
			}
			// 判断升级是否取消
			if (isCanlled) {
				tftpFailedReason = collectService.collect("execute('\u0003', 'Tftp failed', 5)");
				tftpFailedFlag = true;
				break;
			}
			// 判断是否超时
			if (System.currentTimeMillis() > endTime) {
				break;
			}
			Thread.sleep(10);
		}

		// 判断tftp下载升级任务是否被取消
		if (tftpFailedFlag && isCanlled) {
			throw new CancellationException("tftp下载取消," + tftpFailedReason);
		}
		// 等待实体机升级
		upgradeTask.setState(UpgradeTaskState.DEVICEUPGRADE);
		// 下载失败处理
		if (tftpFailedFlag) {
			throw new Exception("tftp下载失败！失败的提示文本是：" + tftpFailedReason);
		}
		// 等待升级动作
		boolean installFailedFlag = false;
		String installFailedReason = "";
		long installEndTime = System.currentTimeMillis() + 180 * 1000;
		while (true) {
			String temp2 = collectService
					.collect("crt.screen.WaitForString('UPGRADE-|SUCCESS|FAIL|SKIPPED', 30)");
			if (temp2.contains("SUCCESS")) {
				break;
			} else if (temp2.contains("FAIL") || temp2.contains("SKIPPED")) {
				installFailedFlag = true;
				installFailedReason = temp2;
				break;
			}
			// 判断是否超时
			if (System.currentTimeMillis() > installEndTime) {
				installFailedFlag = true;
				installFailedReason = "等待升级结果超时";
				break;
			}
			Thread.sleep(10);
		}

		// 失败处理
		if (installFailedFlag) {
			if (installFailedReason.contains("SKIPPED")) {
				throw new Exception("安装操作失败!版本一样，不能安装");
			} else {
				throw new Exception("安装操作失败！失败的提示文本是：" + installFailedReason);
			}
		}
	}

	@Override
	public void pingAfterRestart(String ip) throws Exception {
		// 等待60秒后ping
		Thread.sleep(60 * 1000);
		for (int i = 0; i < 30; i++) {
			boolean pingResult = PingUtils.ping(ip,1);
			if (pingResult) {
				return;
			}

			Thread.sleep(10 * 1000);
		}

		for (int i = 0; i < 40; i++) {
			boolean pingResult = PingUtils.ping(ip,1);
			if (pingResult) {
				return;
			}

			Thread.sleep(10 * 1000);
		}

		throw new Exception("重启后ping不通！");
	}

}
