/*
 * Upgrade steps for one device type. checkDevice turns off paging, parses CPU and memory usage
 * from the show output, and throws when CPU is above 80 or memory is above 70. configVty records
 * disk and memory from the system shell, sets the vty exec timeout to 30 minutes, then leaves
 * configuration and waits for the session prompt again. backConfig and runUpgradeCommand do
 * nothing, and pingAfterRestart waits until the device answers ping.
 */
package com.prirarix.riip.firmwareupgrade.core.domain.upgradetemplate.impl;

import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTask;
import com.prirarix.riip.firmwareupgrade.core.domain.upgradetemplate.UpgradeTemplate;
import com.prirarix.riip.firmwareupgrade.core.utils.PingUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * MCU的升级模块
 * 
 */
public class MCU_Plan_UpgradeTemplate extends UpgradeTemplate {
	private static final Logger LOGGER = LoggerFactory.getLogger(MCU_Plan_UpgradeTemplate.class);

	@Override
	public void checkDevice(CollectService collectService) throws Exception {
		//不分页
		collectService.collect("execute('terminal length 0', '#', 2)");
		
		//查看CPU占用率
		String cpuInfo = collectService.collect("execute('show cpu', '#', 30)");
		// The unescaped dot matches any character, so "CPU utilization in one minute: 12.5%"
		// yields 12.5.
		Float cpu = super.getNumber("CPU utilization in one minute:\\s*(\\d+.?\\d*)", cpuInfo);
		
		//查看内存使用率
		String memInfo = collectService.collect("execute('show mem', '#', 2)");
		Float mem = super.getNumber("(\\d+.?\\d*)% used rate", memInfo);
		
		// The limits are strict: exactly 80 CPU or 70 memory passes. For example, cpu 85 with mem
		// 60 reaches the CPU-only exception.
		LOGGER.info("cpu:" + cpu + " 内存:" + mem);
		
		//判断cpu和内存是否过高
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
		//升级前记录 （硬盘空间）
		collectService.collect("execute('run-system-shell', '#', 2)");
		collectService.collect("execute('df -h', '#', 2)");
		//升级前记录 内存
		collectService.collect("execute('free', '#', 2)");
		collectService.collect("execute('exit', '#', 2)");
		collectService.collect("execute('^_^', '#', 2)");
		collectService.collect("execute('terminal monitor', '#', 2)");
		collectService.collect("execute('conf', '#', 2)");
		//修改配置，设vty超时时间为30分钟
		collectService.collect("execute('line vty 0 15', '#', 2)");
		collectService.collect("execute('exec-timeout 30 0', '#', 2)");
		//退出
		collectService.collect("execute('exit', '#', 2)");
		// This exit waits for no prompt, so the 2-second sleep gives the session time before empty
		// lines are sent and the expected text awaited.
		collectService.collect("execute('exit', '', 2)");
		Thread.sleep(2000);
		collectService.collect("execute('', 'vty0', 2)");
		collectService.collect("execute('', '^_^', 2)");
	}

	/**
	 * Intentionally empty for this device type.
	 */
	@Override
	public void backConfig() {
	}

	/**
	 * Does nothing here, so the command line and task are ignored.
	 */
	@Override
	public void runUpgradeCommand(CollectService collectService,String commandLine, UpgradeTask upgradeTask) throws Exception {
	}
	
	@Override
	public void pingAfterRestart(String ip) throws Exception {
		//等待10秒后ping
		Thread.sleep(10*1000);
		// After the first 10 seconds, up to 30 attempts each followed by a 10-second sleep; the
		// first success returns at once.
		for (int i = 0; i < 30; i++) {
			boolean pingResult = PingUtils.ping(ip,1);
			if (pingResult) {
				return;
			}
			Thread.sleep(10*1000);
		}

		// A further 40 attempts at the same pace, so the total wait is roughly 710 seconds plus
		// ping time before the exception is thrown.
		for (int i = 0; i < 40; i++) {
			boolean pingResult = PingUtils.ping(ip,1);
			if (pingResult) {
				return;
			}
			Thread.sleep(10*1000);
		}

		throw new Exception("重启后ping不通！");
	}
	
}
