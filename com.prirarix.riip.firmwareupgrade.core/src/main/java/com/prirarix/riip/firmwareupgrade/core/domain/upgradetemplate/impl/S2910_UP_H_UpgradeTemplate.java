package com.prirarix.riip.firmwareupgrade.core.domain.upgradetemplate.impl;

import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTask;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskState;
import com.prirarix.riip.firmwareupgrade.core.domain.upgradetemplate.UpgradeTemplate;
import com.prirarix.riip.firmwareupgrade.core.utils.PingUtils;

import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S2910_UP_H_UpgradeTemplate extends UpgradeTemplate{
    private static final Logger LOGGER = LoggerFactory.getLogger(S2910_UP_H_UpgradeTemplate.class);

    @Override
    public void checkDevice(CollectService connection) throws Exception {
        connection.collect("execute('terminal length 0', '#', 2)");
        String cpuText = connection.collect("execute('show cpu', '#', 2)");
        Float cpu = super.getNumber("CPU utilization in one minute:\\s*(\\d+.?\\d*)",cpuText);
        String memoryText = connection.collect("execute('show mem', '#', 2)");
        Float memory = super.getNumber("(\\d+.?\\d*)% used rate", memoryText);
        LOGGER.info("cpu:"+cpu+" 内存:"+memory);
        if(cpu>80 && memory>70){
            throw new Exception("cpu和内存过高");
        }else if(cpu>80 && memory<=70){
            throw new Exception("cpu过高");
        }else if(cpu<=80 && memory>70){
            throw new Exception("内存过高");
        }
    }

    @Override
    public void configVty(CollectService connection) throws Exception {
        connection.collect("execute('run-system-shell', '#', 2)");
        connection.collect("execute('df -h', '#', 2)");
        connection.collect("execute('free', '#', 2)");
        connection.collect("execute('exit', '#', 2)");

        connection.collect("execute('', '#', 2)");
        connection.collect("execute('terminal monitor', '#', 2)");
        connection.collect("execute('conf', '#', 2)");
        connection.collect("execute('line vty 0 15', '#', 2)");
        connection.collect("execute('exec-timeout 30 0', '#', 2)");
        connection.collect("execute('exit', '#', 2)");


        connection.collect("execute('exit', '', 2)");
        Thread.sleep(2000);
        connection.collect("execute('', 'vty0', 2)");
    }

    @Override
    public void backConfig() {

    }

    @Override
    public void runUpgradeCommand(CollectService connection, String upgradeCommand, UpgradeTask task)
            throws CancellationException, Exception {
        connection.collect("execute('"+upgradeCommand+"', 'are you sure upgrading now', 2)");
        connection.collect("execute('y', 'Copy to', 3)");
        task.setState(UpgradeTaskState.DOWNLOADSOFTWARE);


        boolean tftpFailedFlag = false;
        String tftpFailedReason = "";
        long downloadEndTime = System.currentTimeMillis() + 1000*60*3;

        while(true) {
            String temp1 = connection.collect("crt.screen.WaitForString('\\\\.|\\\\!|Begin to upgrade', 30)");
            //tftp failed
            if (temp1.contains("Tftp failed") || temp1.contains("download file failed")) {
                tftpFailedFlag = true;
                tftpFailedReason = temp1;
                break;
            } else if (temp1.contains("Begin to upgrade")) { //tftp下载成功，正在升级
                break;
            } else if (isCanlled == true) {
                tftpFailedReason = connection.collect("execute('\u0003', 'Tftp failed', 5)");
                tftpFailedFlag = true;
                break;
            }else {
                if(System.currentTimeMillis() > downloadEndTime){
                    break;
                }
                Thread.sleep(10);
            }
        }

        if(tftpFailedFlag==true && isCanlled==true){
            throw new CancellationException("tftp下载取消,"+tftpFailedReason);
        }

        task.setState(UpgradeTaskState.DEVICEUPGRADE);

        if(tftpFailedFlag==true){
            throw new Exception("tftp下载失败！失败的提示文本是："+tftpFailedReason);
        }


        boolean installFailedFlag = false;
        String installFailedReason = "";
        long endTime = System.currentTimeMillis() + 1000*60*3;

        while(true) {

            String temp2 = connection.collect("crt.screen.WaitForString('UPGRADE-|SUCCESS|FAIL|SKIPPED', 30)");
            if (temp2.contains("SUCCESS")) {
                break;
            }else if (temp2.contains("FAIL") || temp2.contains("SKIPPED")) {
                installFailedFlag = true;
                installFailedReason = temp2;
                break;
            }else if(System.currentTimeMillis() > endTime){
                installFailedFlag = true;
                installFailedReason = temp2;
                break;
            }else{
                Thread.sleep(10);
            }
        }

        if(installFailedFlag==true){
            if(installFailedReason.contains("SKIPPED")){
                throw new Exception("安装操作失败!版本一样，不能安装");
            }else{
                throw new Exception("安装操作失败！失败的提示文本是："+installFailedReason);
            }
        }

    }

    @Override
    public void pingAfterRestart(String ip) throws Exception {
        Thread.sleep(60000);
        for(int i=0; i<30; i++){
            if(PingUtils.ping(ip, 1)){
                return;
            }else {
                Thread.sleep(10000);
            }
        }
        for(int i=0; i<40; i++){
            if(PingUtils.ping(ip, 1)){
                return;
            }else {
                Thread.sleep(10000);
            }
        }
        throw new Exception("重启后ping不通！");
    }


}
