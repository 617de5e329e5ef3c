/*
 * Runs one firmware upgrade on one device as a Runnable and reports its progress, state and text
 * output to listeners. run walks a fixed sequence: load the product series' template, check the
 * bin file's MD5 and ping the device, log in, check the device and configure vty, then issue the
 * upgrade download command. It then logs out, pings after the restart, and logs in again to
 * compare software versions. The progress field is shared with estimator threads started by
 * timeEstimate, which fill the gaps between milestones. The canceled flag is only acted on at
 * checkState calls or inside the template.
 */
package com.prirarix.riip.firmwareupgrade.core.domain;

import com.prirarix.riip.core.misc.DeviceInfo;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedEvent;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedListener;
import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeOutputEvent;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeOutputEventListener;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeProgressEvent;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeProgressEventListener;
import com.prirarix.riip.firmwareupgrade.core.domain.upgradetemplate.UpgradeTemplate;
import com.prirarix.riip.firmwareupgrade.core.utils.PingUtils;
import com.prirarix.riip.plugin.tool.service.PluginLoader;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeTask.class);
    /**
     * Percentage from 0 to 100, written by run at fixed milestones and by timeEstimate threads in
     * between; progressLock guards the estimator's range check and increment.
     */
    private Integer progress = 0;
    private final Object progressLock = new Object(); // 进度更新锁
    /**
     * Read only by checkState, so setting it stops the run only at the next state transition that
     * goes through checkState.
     */
    private boolean canceled = false; // 取消标志位
    // Task属性
    private String taskId; // 任务ID
    /**
     * Message of the exception that ended the run; it is null when the upgrade completes.
     */
    private String abortReason; // 异常中止原因
    private UpgradeTaskState state = UpgradeTaskState.STANDBY; // 状态
    /**
     * This class only reads this buffer, when building the result; it is exposed through
     * getOutputCache and setOutputCache.
     */
    private StringBuilder outputCache = new StringBuilder(2048); // 升级输出缓存
    private URI tftpUri; // TFTP地址
    private CollectService collectService; // 设备交互服务
    private UpgradeTemplate upgradeTemplate; // 升级模板
    /**
     * Captured once in the constructor, so later changes to deviceInfo do not affect the version
     * comparison.
     */
    private String softwareVersionBeforeUpgrade = null; // 升级前版本号
    private String softwareVersionAfterUpgrade = null; // 升级后版本号
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm"); // 日期格式
    private UpgradeResult upgradeResult; // 任务结果，记录升级过程中的数据
    private Date createdDate = new Date();
    private UpgradeTaskDeviceInfo deviceInfo;

    public UpgradeTask(String taskId, UpgradeTaskDeviceInfo deviceInfo, URI tftpUri) {
        this.taskId = taskId;
        this.deviceInfo = deviceInfo;
        this.tftpUri = tftpUri;
        // 升级前版本号
        softwareVersionBeforeUpgrade = deviceInfo.getSoftwareVersion();
    }

    /**
     * Any exception before RESTARTCHECK sets progress to 100 and a terminal state. The restart
     * phase runs only if the first phase reached 80. The result object and the final progress
     * event are produced in every case.
     */
    public void run() {
        long begin = System.currentTimeMillis(); // 开始时间
        state = UpgradeTaskState.ACTIVE;
        // ------------------------------------ 正常升级流程 ------------------------------------
        fireOutputdEvent("【开始升级...... 】 " + dateFormat.format(new Date()));
        // Milestones 10, 20, 30, 40 and 50 are set directly, and an estimator thread moves
        // progress from 50 toward 80 while the upgrade command runs.
        try {
            // --------------------------------------------------- 升级前 ---------------------------------------------------
            // 1 初始化升级
            state = UpgradeTaskState.INIT;// --> 初始化配置
            // 1.1 获得对应产品系列的升级模板
            upgradeTemplate = getUpgradeTemplate();
            // 1.2 检查升级包
            checkBinFile();
            progress = 10;
            // 2 连接设备
            state = checkState(UpgradeTaskState.CONNECTING); // --> 设备连接
            // 2.2 检查网络
            checkNetwork();
            progress = 20;
            // 2.3 初始化设备连接
            initConnection();
            progress = 30;

            // 3 检查设备
            state = checkState(UpgradeTaskState.DEVICECHECK); // --> 检查设备cpu/内存
            // 3.2 检查设备cpu/内存
            checkDevice();
            progress = 40;

            // 4 配置vty
            configVty();
            progress = 50;
            // --------------------------------------------------- 升级 ---------------------------------------------------
            // 5 执行升级指令
            state = checkState(UpgradeTaskState.DOWNLOADSOFTWARE); // --> 下载软件中
            // 5.2 执行升级指令
            runUpgradeCommand();
            // Set under the lock so it cannot interleave with an estimator's check-and-increment;
            // once it is 80, the estimator's first loop ends and its 80–90 loop begins.
            synchronized (progressLock) {
                progress = 80;
            }
            // --------------------------------------------------- 升级后 ---------------------------------------------------
            // 6 重启校验
            state = UpgradeTaskState.RESTARTCHECK;
        } catch (final CancellationException calExp) { // 手动取消升级
            fireOutputdEvent("\n\t***取消升级：" + calExp);
            LOGGER.error("取消升级", calExp);
            abortReason = calExp.getMessage();
            this.progress = 100;
            state = UpgradeTaskState.CANCELED;
        } catch (final Exception exp) {
            fireOutputdEvent("\n\t***出错了：" + exp.getMessage());
            LOGGER.error("升级失败", exp);
            abortReason = exp.getMessage();
            this.progress = 100;
            state = UpgradeTaskState.ABORTED;
        } finally {
            // collectService is still null if the failure happened before initConnection. The
            // connection is closed before the device restarts.
            if (collectService != null) {
                collectService.logout();
            }
        }

        // 重启后ping和确认结果，在释放连接之后单独执行
        if (this.progress == 80) {
            try {
                pingAfterRestart();
                progress = 90;
                // 7 确认升级结果
                confirmUpgradeResult();
                progress = 100;
                state = UpgradeTaskState.COMPLETED;
            } catch (Exception exp) {
                fireOutputdEvent("\n\t***出错了：" + exp.getMessage());
                abortReason = exp.getMessage();
                LOGGER.error("升级失败", exp);
                this.progress = 100;
                state = UpgradeTaskState.ABORTED;
            }

        }

        // --------------------------------------------------- 结束 ---------------------------------------------------

        fireOutputdEvent("\n\t升级完成......" + dateFormat.format(new Date()) + "  耗时(s):" + (System.currentTimeMillis() - begin) / 1000);

        // Built after the final state and abortReason are settled, because the result copies them.
        // This is the only progress event fired.
        createUpdateResult();
        fireProgressEvent(100, "完成");
    }

    /**
     * 状态检查
     *
     * @throws CancellationException
     */
    public UpgradeTaskState checkState(UpgradeTaskState upgradeTaskState) throws CancellationException {
        if (canceled) {
            state = UpgradeTaskState.CANCELLING;
            throw new CancellationException("取消");
        }
        return upgradeTaskState;
    }

    /**
     * 构建升级结果
     */
    void createUpdateResult() {
        this.upgradeResult = new UpgradeResult();
        this.upgradeResult.setTaskId(taskId);
        this.upgradeResult.setCreatedDate(this.createdDate);
        this.upgradeResult.setState(this.state);
        this.upgradeResult.setAbortReaason(this.abortReason);
        this.upgradeResult.setSoftwareVersionAfterUpgrade(softwareVersionAfterUpgrade);
        this.upgradeResult.setDeviceId(deviceInfo.getId());
        this.upgradeResult.setIp(deviceInfo.getIp());
        this.upgradeResult.setModel(deviceInfo.getModel());
        this.upgradeResult.setSoftwareVersion(deviceInfo.getSoftwareVersion());
        this.upgradeResult.setHardwareVersion(deviceInfo.getHardwareVersion());
        this.upgradeResult.setFirmwareId(deviceInfo.getFirmware().getId());
        this.upgradeResult.setBinFileName(deviceInfo.getFirmware().getBinFileName());
        // Removes control characters other than tab (0x09), line feed (0x0a) and carriage return
        // (0x0d).
        this.upgradeResult.setOutput(outputCache.toString().replaceAll("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]", ""));
    }

    /**
     * 获取对应的升级模板
     */
    UpgradeTemplate getUpgradeTemplate() throws Exception {
        try {
            String templateClassName = deviceInfo.getFirmware().getProductSeries()
                    .getUpgradeTemplateClassName();
            UpgradeTemplate upgradeTemplate = (UpgradeTemplate) Class.forName(templateClassName)
                    .newInstance();
            fireOutputdEvent("升级模板是：" + templateClassName);
            return upgradeTemplate;
        } catch (Exception exp) {
            throw new Exception("获取升级模板失败", exp);
        }
    }

    /**
     * 检查bin文件是否完整
     */
    void checkBinFile() throws Exception {
        fireOutputdEvent("【检查bin文件......】 " + dateFormat.format(new Date()));
        String md5 = "";
        try {
            File tftpDir = new File(System.getProperty("user.dir") + "/workspace/firmware-upgrade/tftp"); // tftp目录
            File binFile = new File(tftpDir + "/" + deviceInfo.getFirmware().getBinFileName()); // bin文件全路径
            FileInputStream fileInputStream = new FileInputStream(binFile);
            md5 = DigestUtils.md5Hex(fileInputStream);
            fileInputStream.close();
            fireOutputdEvent("\tbin文件存在");
            fireOutputdEvent("\tbin文件md5值（期望）：" + deviceInfo.getFirmware().getBinFileMd5());
            fireOutputdEvent("\tbin文件md5值（实际）：" + md5);
        } catch (Exception exp) {
            throw new Exception("检查bin文件失败", exp);
        }

        // If the expected MD5 is null, equals is false, so a missing expected value is reported as
        // an incomplete file.
        if (md5.equals(deviceInfo.getFirmware().getBinFileMd5())) {
            fireOutputdEvent("\tbin文件完整");
        } else {
            throw new Exception("bin文件不完整");
        }
    }

    /**
     * 检查网络环境，是否满足升级条件
     */
    void checkNetwork() throws Exception {
        fireOutputdEvent("【检查网络环境......】 " + dateFormat.format(new Date()));
        boolean pingOk = PingUtils.ping(deviceInfo.getIp(), 5);
        if (!pingOk) pingOk = PingUtils.ping(deviceInfo.getIp(), 5); // 再ping一次

        if (pingOk) {
            fireOutputdEvent("\t网络畅通");
        } else {
            throw new Exception("网络不畅通，退出升级");
        }
    }

    /**
     * 初始化设备连接
     */
    void initConnection() throws Exception {
        fireOutputdEvent("【初始化设备连接......】 " + dateFormat.format(new Date()));

        // The plugin lookups are outside the try, so their failures propagate without the
        // initialization wrapper.
        String pluginId = deviceInfo.getPluginId();
        // 获取采集头脚本
        String collectHeaderScript = PluginLoader.getInstance().getCollectHeaderScript(pluginId);
        // 获取对应的驱动脚本
        String driverScript = PluginLoader.getInstance().getDriver(pluginId).getScript();

        try {
            collectService = new CollectService(deviceInfo.getUri());
            // 监听返回结果
            collectService.addStringReceviedListener(new StringReceivedListener() {

                @Override
                public void handle(StringReceivedEvent event) {
                    String result = event.getResult();
                    fireOutputdEvent(result);
                }

            });
            collectService.loadHeaderScript(collectHeaderScript);
            // 登录设备
            boolean isLogined = collectService.login(driverScript);
            // A false login result is turned into an exception so the catch below wraps it the
            // same way as connection errors.
            if (!isLogined) {
                throw new Exception("登录设备失败");
            }
        } catch (Exception exp) {
            throw new Exception("初始化失败", exp);
        }
        fireOutputdEvent("\n\t初始化设备连接成功");
    }

    /**
     * 检查设备内存/cpu
     *
     * @throws Exception
     */
    void checkDevice() throws Exception {
        fireOutputdEvent("【检查设备的cpu和内存......】 " + dateFormat.format(new Date()));
        try {
            upgradeTemplate.checkDevice(collectService);
        } catch (Exception exp) {
            fireOutputdEvent("\t" + exp.getMessage());
            throw exp;
        }
        fireOutputdEvent("\n\t设备的内存和cpu符合升级条件");
    }

    /**
     * 配置vty
     *
     * @throws Exception
     */
    void configVty() throws Exception {
        fireOutputdEvent("【配置vty......】");
        try {
            upgradeTemplate.configVty(collectService);
        } catch (Exception exp) {
            fireOutputdEvent("\t" + exp.getMessage());
            throw exp;
        }
        fireOutputdEvent("\n\t配置vty成功");
    }

    /**
     * 执行升级指令
     */
    void runUpgradeCommand() throws CancellationException, Exception {
        timeEstimate(); // 开始执行时间估计

        fireOutputdEvent("【执行upgrade命令......】 " + dateFormat.format(new Date()));
        String cmd = "upgrade download tftp://" + tftpUri.getHost() + "/" + deviceInfo.getFirmware().getBinFileName();
        fireOutputdEvent("cmd: " + cmd);
        try {
            upgradeTemplate.runUpgradeCommand(collectService, cmd, this);
        } catch (final CancellationException calExp) {
            throw calExp;
        } catch (final Exception exp) {
            throw new Exception("执行升级指令失败," + exp.getMessage(), exp);
        }

        fireOutputdEvent("\n\tupgrade命令执行成功");
    }

    /**
     * 重启后ping
     *
     * @throws Exception
     */
    void pingAfterRestart() throws Exception {
        timeEstimate(); // 重启过程时间估计

        fireOutputdEvent("【重启后ping......】 " + " " + dateFormat.format(new Date()));
        try {
            upgradeTemplate.pingAfterRestart(deviceInfo.getIp());
        } catch (Exception exp) {
            throw new Exception("重启后ping失败", exp);
        }
        fireOutputdEvent("\n\t重启后ping成功");

    }

    /**
     * 确认升级结果，获取设备的最新版本号
     * 重新登录设备获取升级后的版本号，比对升级前后的设备版本号。如果一致，则升级失败。
     */
    void confirmUpgradeResult() throws Exception {
        timeEstimate(); // 重启后更新时间估计

        fireOutputdEvent("【确认升级结果......】 " + dateFormat.format(new Date()));
        int tries = 6; // 最多尝试6次，登录失败时等待30秒再重试
        DeviceInfo newDeviceInfo = null;

        // 获取采集头脚本
        String pluginId = deviceInfo.getPluginId();
        String collectHeaderScript = PluginLoader.getInstance().getCollectHeaderScript(pluginId);
        // 获取对应的驱动脚本
        String driverScript = PluginLoader.getInstance().getDriver(pluginId).getScript();

        while (tries > 0) {
            --tries;
            CollectService verifyService = null;
            try {
                verifyService = new CollectService(deviceInfo.getUri());
                verifyService.loadHeaderScript(collectHeaderScript);
                // 登录设备
                boolean isLogined = verifyService.login(driverScript);
                if (!isLogined) {
                    Thread.sleep(30000);
                    continue;
                }
                // 获取设备信息，比较升级前后的版本号是否一致
                softwareVersionAfterUpgrade = verifyService.getDeviceInfo(driverScript).getSoftwareVersion();
                fireOutputdEvent("\n\t旧版本号为：" + softwareVersionBeforeUpgrade);
                fireOutputdEvent("\n\t新版本号为：" + softwareVersionAfterUpgrade);
                // An exception thrown here is caught by the catch below and counted as a failed
                // attempt. If the versions stay equal for all six attempts, the final message is
                // the device-info one.
                if (softwareVersionBeforeUpgrade.equals(softwareVersionAfterUpgrade)) {
                    throw new Exception("确认升级结果失败！原因是升级前后软件版本号一样");
                } else {
                    fireOutputdEvent("\n\t二者不一致，升级成功");
                }
            } catch (Exception e) {
                // Also reached after the 30 s sleep path; either way finally logs the connection
                // out before the next attempt.
                continue;
            } finally {
                if (verifyService != null) {
                    verifyService.logout();
                }
            }
            // Reached only when the versions differ, because both the failed-login path and the
            // exception path skip it with continue.
            return;
        }
        throw new Exception("确认升级结果失败！原因是获取设备信息失败。");
    }

    /**
     * 时间估计
     * 在后台线程中按阶段逐步增加进度progress。
     */
    public void timeEstimate() {
        new Thread(new Runnable() {

            int init = 1000; // 升级阶段的初始等待间隔
            int ping = 60000; // 重启ping阶段每次增加进度的间隔

            @Override
            public void run() {
                // 开始升级时间估计,估计范围在50-80
                while (progress >= 50 && progress < 80) {
                    try {
                        Thread.sleep(init);
                        init += 1000; // 等待间隔每次增加1秒
                        synchronized (progressLock) {
                            if (progress >= 50 && progress < 80) {
                                progress += 1;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // 重启ping时间估计，范围在80-90
                while (progress >= 80 && progress < 90) {
                    try {
                        Thread.sleep(ping);
                        synchronized (progressLock) {
                            if (progress >= 80 && progress < 90) {
                                progress += 1;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // 升级后更新时间估计,估计范围在90-99
                while (progress >= 90 && progress < 100) {
                    try {
                        Thread.sleep(30000);
                        synchronized (progressLock) {
                            if (progress >= 90 && progress < 100) {
                                progress += 1;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }).start();
    }

    /**
     * 取消升级
     */
    public void cancel() {
        canceled = true; // 改变取消标志位
        if (upgradeTemplate != null) {
            upgradeTemplate.isCanlled = true;
        }
        this.state = UpgradeTaskState.CANCELLING;
    }

    // --------------------------------------------------相关的getter和setter----------------------------------------------------------

    public void setCanceled(Boolean isCanceled) {
        this.canceled = isCanceled;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public void setAbortReason(String abortReason) {
        this.abortReason = abortReason;
    }

    public UpgradeResult getUpgradeResult() {
        return upgradeResult;
    }

    public void setUpgradeResult(UpgradeResult upgradeResult) {
        this.upgradeResult = upgradeResult;
    }

    public String getSoftwareVersionAfterUpgrade() {
        return softwareVersionAfterUpgrade;
    }

    public void setSoftwareVersionAfterUpgrade(String softwareVersionAfterUpgrade) {
        this.softwareVersionAfterUpgrade = softwareVersionAfterUpgrade;
    }

    public String getSoftwareVersionBeforeUpgrade() {
        return softwareVersionBeforeUpgrade;
    }

    public void setSoftwareVersionBeforeUpgrade(String softwareVersionBeforeUpgrade) {
        this.softwareVersionBeforeUpgrade = softwareVersionBeforeUpgrade;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public UpgradeTaskDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(UpgradeTaskDeviceInfo devInfo) {
        this.deviceInfo = devInfo;
    }

    public UpgradeTaskState getState() {
        return state;
    }

    public void setState(UpgradeTaskState state) {
        this.state = state;
    }

    /**
     * Returns the live builder, not a copy.
     */
    public StringBuilder getOutputCache() {
        return outputCache;
    }

    public void setOutputCache(StringBuilder outputCache) {
        this.outputCache = outputCache;
    }

    // -------------------------------------------升级接口--语句回调------------------------------------------------------------------------

    private Set<UpgradeProgressEventListener> progressListeners = new HashSet<>();
    private Set<UpgradeOutputEventListener> outputListeners = new HashSet<>();

    public void addProgressEventListener(final UpgradeProgressEventListener listener) {
        progressListeners.add(listener);
    }

    public void addOutputEventListener(final UpgradeOutputEventListener listener) {
        outputListeners.add(listener);
    }

    public void removeAllListners() {
        outputListeners.clear();
        progressListeners.clear();
    }

    /**
     * Calls the listeners synchronously on the calling thread.
     */
    private void fireProgressEvent(int progress, String message) {
        final UpgradeProgressEvent event = new UpgradeProgressEvent(this, progress, message);
        for (UpgradeProgressEventListener listener : progressListeners) {
            listener.handle(event);
        }
    }

    /**
     * Called from run's thread and also from the CollectService listener registered in
     * initConnection.
     */
    private void fireOutputdEvent(String message) {
        final UpgradeOutputEvent event = new UpgradeOutputEvent(this, message);
        for (UpgradeOutputEventListener listener : outputListeners) {
            listener.handle(event);
        }
    }

}
