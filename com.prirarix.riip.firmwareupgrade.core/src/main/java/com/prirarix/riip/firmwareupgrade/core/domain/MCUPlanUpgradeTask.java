package com.prirarix.riip.firmwareupgrade.core.domain;

import com.prirarix.riip.core.io.ReadUntilStrsResult;
import com.prirarix.riip.core.misc.DeviceInfo;
import com.prirarix.riip.core.scriptcontext.crt.Screen;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCUPlanUpgradeTask extends UpgradeTask{
    private static final Logger LOGGER = LoggerFactory.getLogger(MCUPlanUpgradeTask.class);
    private Integer progress = 0;
    private boolean canceled = false;
    private String taskId;
    private String abortReason;
    private UpgradeTaskState state = UpgradeTaskState.STANDBY;
    private StringBuilder outputCache = new StringBuilder(2048);
    private URI tftpUri;
    private CollectService collectService;
    private Screen screen;
    private UpgradeTemplate upgradeTemplate;
    private String softwareVersionBeforeUpgrade = null;
    private String softwareVersionAfterUpgrade = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private UpgradeResult upgradeResult;
    private Date createdDate = new Date();
    private UpgradeTaskDeviceInfo deviceInfo;
    private static final String MCU_211_VERSION = "22021413_0806_005.s19";

    public MCUPlanUpgradeTask(String taskId, UpgradeTaskDeviceInfo devInfo, URI tftpUri){
        super(taskId, devInfo, tftpUri);
        this.taskId = taskId;
        this.deviceInfo = devInfo;
        this.tftpUri = tftpUri;
        softwareVersionBeforeUpgrade = devInfo.getSoftwareVersion();
    }
    @Override
    public void run() {
        long begin = System.currentTimeMillis();
        state = UpgradeTaskState.ACTIVE;
        fireOutputdEvent("【开始升级...... 】 " + dateFormat.format(new Date()));
        try {
            state = UpgradeTaskState.INIT;
            this.upgradeTemplate = getUpgradeTemplate();//获取升级模板类
            checkNetwork();//检查网络状态
            progress = 20;
            state = checkState(UpgradeTaskState.CONNECTING);//checkState()检查任务是否已被取消
            initConnection();//初始化设备连接
            progress = 30;
            state = checkState(UpgradeTaskState.DEVICECHECK);
            checkDevice();//检查cpu与内存，是否满足升级条件
            progress = 40;
            configVty();//配置VTY
            progress = 50;
            test();
            state = checkState(UpgradeTaskState.DEVICEUPGRADE);//准备升级
            progress = 80;
            state = UpgradeTaskState.RESTARTCHECK;
        } catch (CancellationException calExp) {
            fireOutputdEvent("\n\t***取消升级：" + calExp);
            LOGGER.error("取消升级", calExp);
            abortReason = calExp.getMessage();
            progress = 100;
            state = UpgradeTaskState.CANCELED;
        } catch (Exception exp) {
            fireOutputdEvent("\n\t***出错了：" + exp.getMessage());
            LOGGER.error("升级失败", exp);
            abortReason = exp.getMessage();
            progress = 100;
            state = UpgradeTaskState.ABORTED;
        }finally {
            if(collectService != null){
                collectService.logout();
            }
        }
        if (progress == 80) {
            try {
                confirmUpgradeResult();//确认升级结果
                progress = 100;
                state = UpgradeTaskState.COMPLETED;
            } catch (Exception exp) {
                fireOutputdEvent("\n\t***出错了：" + exp.getMessage());
                abortReason = exp.getMessage();
                LOGGER.error("升级失败", exp);
                progress = 100;
                state = UpgradeTaskState.ABORTED;
            }
        }
        fireOutputdEvent("【升级完成】......" + dateFormat.format(new Date()) + "  耗时(s):" + (long)(System.currentTimeMillis()-begin)/1000);
        createUpdateResult();//创建升级结果
        fireProgressEvent(100, "完成");
    }

    @Override
    public UpgradeTaskState checkState(UpgradeTaskState upgradeTaskState) throws CancellationException {
        if (canceled) {
            state = UpgradeTaskState.CANCELLING;
            throw new CancellationException("取消");
        }
        return upgradeTaskState;
    }

    @Override
    void createUpdateResult() {
        upgradeResult = new UpgradeResult();
        upgradeResult.setTaskId(taskId);
        upgradeResult.setCreatedDate(createdDate);
        upgradeResult.setState(state);
        upgradeResult.setAbortReaason(abortReason);
        upgradeResult.setSoftwareVersionAfterUpgrade(softwareVersionAfterUpgrade);
        upgradeResult.setDeviceId(deviceInfo.getId());
        upgradeResult.setIp(deviceInfo.getIp());
        upgradeResult.setModel(deviceInfo.getModel());
        upgradeResult.setSoftwareVersion(deviceInfo.getSoftwareVersion());
        upgradeResult.setHardwareVersion(deviceInfo.getHardwareVersion());
        upgradeResult.setOutput(outputCache.toString().replaceAll("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]",""));
    }

    public void test() throws Exception{
        download211MCU("22018813_0806_003.s19");

    }
    /**
     * @Description 下载MCU
     * @Param mcuName
     * @Return void
     **/
    private void download211MCU(String mcuName) throws Exception{
        String cmd = "copy tftp://" + tftpUri.getHost() + "/" + mcuName
                + " tmp";
        screen.Send(cmd+"\r");
        ReadUntilStrsResult readUntilStrsResult = screen.WaitObjectForStrings(new String[]{"overwrite", "."}, 10);
        if(readUntilStrsResult.getIndex() == 1){
            screen.Send("n\r");
            return;
        }else {
            fireOutputdEvent("【下载MCU固件中】..." + mcuName);
            while (true){
                readUntilStrsResult = screen.WaitObjectForStrings(new String[]{"Copy success", "failed","skip", "."}, 30);
                if(readUntilStrsResult.getIndex() == 1){
                    fireOutputdEvent("MCU固件下载成功! " + mcuName);
                    return;
                }else if(readUntilStrsResult.getIndex() == 2 || readUntilStrsResult.getIndex() == 3){
                    throw new Exception(mcuName + " MCU下载失败，失败原因：\n" + readUntilStrsResult.getText());
                }else if(canceled){
                    execute("\u0003","Tftp failed", 5);
                    throw new Exception(mcuName + " MCU下载失败！用户取消");
                }else {
                    LOGGER.info(readUntilStrsResult.getText());
                    Thread.sleep(10);
                }
            }
        }
    }

    private String execute(String commandText, String endChar, int timeout) throws Exception {
        screen.Send("\n"+commandText+"\r");
        String result = screen.ReadString(endChar,timeout);
        return result;
    }
    /**
     * @Description 安装固件bin
     * @Param binName
     * @Return void
     **/
    private void installBin(String binName) throws Exception{
        execute("upgrade flash:"+binName, "are you sure upgrading now",5);
        execute("y", "#",5);
        fireOutputdEvent("准备升级bin文件：" + binName);
        screen.ReadString("^_^",2);
        ReadUntilStrsResult readUntilStrsResult = screen.WaitObjectForStrings(new String[]{"version same","SKIPPED"}, 10);
        if(readUntilStrsResult.getIndex() == 1) {
            throw new Exception(binName + " 版本一样，不能安装");
        }else {
            fireOutputdEvent("【正在升级bin文件中】... " + binName);
            long endTime = System.currentTimeMillis() + 1000*60*20;
            while (true){
                readUntilStrsResult = screen.WaitObjectForStrings(new String[]{"Upgrade processing","Upgrade info [OK]", "fail","skip"}, 30);
                if(readUntilStrsResult.getIndex() == 2){
                    fireOutputdEvent("【bin文件升级成功】 " + binName);
                    return;
                }else if(readUntilStrsResult.getIndex() == 3 || readUntilStrsResult.getIndex() == 4){
                    throw new Exception(binName + "安装操作失败！失败的提示文本是：" + readUntilStrsResult.getText());
                }else if(System.currentTimeMillis() > endTime){
                    throw new Exception("安装bin超时！");
                }else {
                    LOGGER.info(readUntilStrsResult.getText());
                    Thread.sleep(10);
                }
            }
        }
    }
    /**
     * @Description 下载固件bin
     * @Param binFileName
     * @Return void
     **/
    private void downloadBin(String binFileName) throws Exception{
        String cmd = "copy tftp://" + tftpUri.getHost() + "/" + binFileName
                + " flash:/"+binFileName;
        screen.Send(cmd+"\r");
        ReadUntilStrsResult readUntilStrsResult = screen.WaitObjectForStrings(new String[]{"overwrite", "!"}, 10);
        if(readUntilStrsResult.getIndex() == 1){
            screen.Send("n\r");
            return;
        }else {
            fireOutputdEvent("【下载bin文件中】..." + binFileName);
            while (true){
                readUntilStrsResult = screen.WaitObjectForStrings(new String[]{"Copy success", "fail","skip", "!"}, 30);
                if(readUntilStrsResult.getIndex() == 1){
                    fireOutputdEvent("bin文件下载成功! " + binFileName);
                    return;
                }else if(readUntilStrsResult.getIndex() == 2 || readUntilStrsResult.getIndex() == 3){
                    throw new Exception(binFileName + " bin下载失败，失败原因：\n" + readUntilStrsResult.getText());
                }else if(canceled){
                    execute("\u0003","Tftp failed", 5);
                    throw new Exception(binFileName + " bin下载失败！用户取消");
                }else {
                    LOGGER.info(readUntilStrsResult.getText());
                    Thread.sleep(10);
                }
            }
        }
    }
    /**
     * @Description 设备重启操作
     * @Param []
     * @Return void
     **/
    private void restartDevice() throws Exception{
        execute("reload","(Y/N)", 5);
        execute("y","Press RETURN to get started", 5);
        fireOutputdEvent("设备重启中...");
        pingAfterRestart();
        confirmUpgradeResult();
        collectService.logout();
        initConnection();
    }
    /**
     * @Description 升级MCU
     * @Param mcuName
     * @Return void
     **/
    private void install211MCU(String mcuName) throws Exception{
        screen.Send("show version\r");
        ReadUntilStrsResult readUntilStrsResult = collectService.getCrt().getScreen().WaitObjectForStrings(new String[]{"xxxx","Serial number       : G1M40EH003397"}, 10);
        System.out.println("readUntilStrsResult.getText() = " + readUntilStrsResult.getText());
        screen.Send("upgrade poe tmp:"+mcuName+"\r");
        readUntilStrsResult = screen.WaitObjectForStrings(new String[]{"PoE mcu version is same", "upgrading now"}, 2);
        if(readUntilStrsResult.getIndex() == 1){
            throw new Exception(mcuName + " 此MCU版本与设备版本一致！");
        }else if(readUntilStrsResult.getIndex() == 2){
            throw new Exception(mcuName + " 此MCU版本与设备正在执行升级操作！");
        }else {
            fireOutputdEvent("正在升级MCU固件中... " + mcuName);
            long endTime = System.currentTimeMillis() + 1000*60*20;
            while (true){
                readUntilStrsResult = screen.WaitObjectForStrings(new String[]{"%*******","mcu upgrade success", "fail","skip"}, 30);
                if(readUntilStrsResult.getIndex() == 2){
                    fireOutputdEvent("MCU固件升级成功");
                    return;
                }else if(readUntilStrsResult.getIndex() == 3 || readUntilStrsResult.getIndex() == 4){
                    throw new Exception(mcuName + " 失败的提示文本是：" + readUntilStrsResult.getText());
                }else if(System.currentTimeMillis() > endTime){
                    throw new Exception("安装MCU超时！");
                }else {
                    LOGGER.info(readUntilStrsResult.getText());
                    Thread.sleep(10);
                }
            }
        }
    }

    /**
     * 检查mcu的版本
     * @return mcu版本号，获取mcu版本失败时返回-1
     * @throws Exception 执行命令失败，抛出异常
     */
    private int getMCUVersion() throws Exception {
        String showPoe = execute("show poe powersupply", "#", 10);
        Pattern pattern = Pattern.compile("Mcu software version.*?: *(\\d+)",Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(showPoe);
        if(matcher.find()){
            int mcuVersion = Integer.parseInt(matcher.group(1));
            return mcuVersion;
        }else {
            return -1;
        }
    }

    /**
     * 判断软件版本是否小于12
     * @return 版本号末尾数字小于12时返回true
     */
    private boolean softwareVersionLessThan12(){
        String version = deviceInfo.getSoftwareVersion();//正常情况是S2910_RGOS11.4(1)B9P8
        Pattern pattern = Pattern.compile("\\d+\\.\\d+\\(\\d+\\)[A-Za-z]++(\\d+)");
        Matcher matcher = pattern.matcher(version);
        if(matcher.find()){
            int versionNum = Integer.parseInt(matcher.group(1));//匹配到版本的数字，假如正常情况，versionNum = 8
            if(versionNum < 12){
                return true;
            }
        }
        return false;
    }
    /**
     * @Description 根据设备的型号来确定bin文件的名字
     * @Param [deviceModel]
     * @Return java.lang.String
     **/
    private String getBinVersion(String deviceModel) {
        if(deviceModel.equals("S2910-10GT2SFP-UP-H")){
            return "S29-H_RGOS11.4(1)B12P8_install.bin";
        }else if(deviceModel.equals("S2910-10GT2SFP-P-E")){
            return "S29-P_RGOS11.4(1)B12P8_install.bin";
        }else if(deviceModel.equals("S2910-24GT4XS-PS-E")){
            return "S29-PS_RGOS11.4(1)B12P8_install.bin";
        }
        return "";
    }

    private void upgradeByPlan1() throws Exception {
        fireOutputdEvent("【执行升级方案1......】 " + dateFormat.format(new Date()));
        do {
            int mcuVersion = getMCUVersion();
            if(mcuVersion != -1){//mcu版本正常-->过程2
                if(mcuVersion >= 211){
                    fireOutputdEvent("MCU版本已是211，不做升级");
                    state = UpgradeTaskState.COMPLETED;
                    return;
                }else{
                    download211MCU(MCU_211_VERSION);
                    install211MCU(MCU_211_VERSION);

                    int mcuVersionAfterUpgrade = getMCUVersion();
                    if(mcuVersionAfterUpgrade == 211){
                        fireOutputdEvent("设备成功升级MCU版本到211");
                        state = UpgradeTaskState.COMPLETED;
                        return;
                    }else {
                        part2ByPlan1();
                    }
                }
            }else {
                    part2ByPlan1();
            }
            part3ByPlan1();
        }while (!canceled);
        throw new CancellationException("升级流程中止，用户取消");
    }

    private void upgradeByPlan2() throws Exception {
        fireOutputdEvent("【执行升级方案2......】 " + dateFormat.format(new Date()));
        do {
            int mcuVersion = getMCUVersion();
            if(mcuVersion != -1){//mcu版本正常-->过程2
                if(mcuVersion >= 211){
                    fireOutputdEvent("MCU版本已是211，不做升级");
                    state = UpgradeTaskState.COMPLETED;
                    return;
                }else{
                    download211MCU(MCU_211_VERSION);
                    install211MCU(MCU_211_VERSION);

                    int mcuVersionAfterUpgrade = getMCUVersion();
                    if(mcuVersionAfterUpgrade == 211){
                        fireOutputdEvent("设备成功升级MCU版本到211");
                        state = UpgradeTaskState.COMPLETED;
                        return;
                    }else {
                        part2ByPlan2();
                    }
                }
            }else {
                part2ByPlan2();
            }
            //安装操作之后会重启
            restartDevice();
        }while (!canceled);
        throw new CancellationException("升级流程中止，用户取消");
    }

    public void part2ByPlan2() throws Exception {
            if(deviceInfo.getSoftwareVersion().equals("S2910_RGOS11.4(1)B1P7")){
                throw new Exception("MCU升级失败！");
            }
            downloadBin("S2910_RGOS11.4(1)B1P7");//下载bin
            installBin("S2910_RGOS11.4(1)B1P7");//安装bin
    }
    @Override
    UpgradeTemplate getUpgradeTemplate() throws Exception{
        try {
            String templateClassName = deviceInfo.getFirmware().getProductSeries().getUpgradeTemplateClassName();
            UpgradeTemplate upgradeTemplate = (UpgradeTemplate) Class.forName(templateClassName).newInstance();
            fireOutputdEvent("升级模板是：" + templateClassName);
            return upgradeTemplate;
        }catch (Exception exp){
            throw new Exception("获取升级模板失败", exp);
        }
    }

    void checkBinFile(String binName) throws Exception {
        fireOutputdEvent("【检查bin文件......】 " + dateFormat.format(new Date()));
        String md5 = "";
        try {
            File tftpDir = new File(System.getProperty("user.dir") + "/workspace/firmware-upgrade/tftp");
            File binFile = new File(tftpDir + "/" + binName);
            FileInputStream fileInputStream = new FileInputStream(binFile);
            md5 = DigestUtils.md5Hex(fileInputStream);
            fileInputStream.close();
            fireOutputdEvent("\tbin文件存在");
            fireOutputdEvent("\tbin文件md5值（期望）：" + deviceInfo.getFirmware().getBinFileMd5());
            fireOutputdEvent("\tbin文件md5值（实际）：" + md5);
        } catch (Exception exp) {
            throw new Exception("检查bin文件失败", exp);
        }
        if (md5.equals(deviceInfo.getFirmware().getBinFileMd5())) {
            fireOutputdEvent("\tbin文件完整");
        } else {
            throw new Exception("bin文件不完整");
        }
    }
    @Override
    void checkNetwork() throws Exception {
        fireOutputdEvent("【检查网络环境......】 " + dateFormat.format(new Date()));
        boolean flag1 = PingUtils.ping(deviceInfo.getIp(), 5);
        if(!flag1){
            flag1 = PingUtils.ping(deviceInfo.getIp(), 5);
        }
        if(flag1){
            fireOutputdEvent("\t网络畅通");
        }else {
            throw new Exception("网络不畅通，退出升级");
        }
    }

    @Override
    void initConnection() throws Exception {
        fireOutputdEvent("【初始化设备连接......】 " + dateFormat.format(new Date()));
        String pluginId = deviceInfo.getPluginId();
        final String collectHeaderScript = PluginLoader.getInstance().getCollectHeaderScript(pluginId);//获取Telnet / SSH Header 脚本
        String driverScript = PluginLoader.getInstance().getDriver(pluginId).getScript();//获取设备脚本
        try {
            collectService = new CollectService(deviceInfo.getUri());
            screen = collectService.getCrt().getScreen();
            collectService.addStringReceviedListener(new StringReceivedListener() {
                @Override
                public void handle(StringReceivedEvent event) {
                    String result = event.getResult();
                    fireOutputdEvent(result);
                }
            });
            collectService.loadHeaderScript(collectHeaderScript);
            boolean isLogined = collectService.login(driverScript);// 返回 true 表示登录成功
            if(!isLogined){
                throw new Exception("登录设备失败");
            }
        }catch (Exception exp){
            throw new Exception("初始化失败", exp);
        }
        fireOutputdEvent("初始化设备连接成功");
    }

    @Override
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

    @Override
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

    @Override
    public void runUpgradeCommand() throws Exception {
        timeEstimate();
        if(deviceInfo.getFirmware().getId().equals("plan1")){
            upgradeByPlan1();
        }else {
            upgradeByPlan2();
        }
    }

    private void part3ByPlan1() throws Exception{
        restartDevice();//重启
        downloadBin("S29_RGOS11.4(1)B12P11_install.bin");//下载bin
        installBin("S29_RGOS11.4(1)B12P11_install.bin");//安装bin
        restartDevice();
    }

    private void part2ByPlan1() throws Exception{
        if(deviceInfo.getSoftwareVersion().contains("11.4(1)B12P11")){
            throw new Exception("MCU升级失败");
        }
        if(deviceInfo.getModel().equals("S2910-10GT2SFP-UP-H")
                || deviceInfo.getModel().equals("S2910-10GT2SFP-P-E")
                || deviceInfo.getModel().equals("S2910-24GT4XS-PS-E")){//假如型号属于上述S2910型号之一
            if(softwareVersionLessThan12()){//并且软件版本号的数字小于12
                String binName = getBinVersion(deviceInfo.getModel());//bin文件名
                downloadBin(binName);//下载bin
                installBin(binName);//安装bin
            }
        }
    }

    @Override
    void pingAfterRestart() throws Exception {
        timeEstimate();
        fireOutputdEvent("【重启后ping......】  " + dateFormat.format(new Date()));
        try {
                upgradeTemplate.pingAfterRestart(deviceInfo.getIp());
        } catch (Exception exp) {
            throw new Exception("重启后ping失败", exp);
        }
        fireOutputdEvent("\n\t重启后ping成功");
    }

    @Override
    void confirmUpgradeResult() throws Exception {
        timeEstimate();
        fireOutputdEvent("******************确认升级结果********************" + dateFormat.format(new Date()));
        int tries = 6;
        DeviceInfo newDeviceInfo = null;
        String pluginId = deviceInfo.getPluginId();
        String collectHeaderScript = PluginLoader.getInstance().getCollectHeaderScript(pluginId);//获取Telnet / SSH Header 脚本
        String driverScript = PluginLoader.getInstance().getDriver(pluginId).getScript();//获取设备脚本
        while (tries > 0) {
            tries--;
            CollectService collectService2 = null;
            try {
                collectService2 = new CollectService(deviceInfo.getUri());
                collectService2.loadHeaderScript(collectHeaderScript);
                boolean isLogined = collectService2.login(driverScript);// 返回 true 表示登录成功
                if (!isLogined) {
                    Thread.sleep(30000);
                }else{
                    screen = collectService2.getCrt().getScreen();
                    softwareVersionAfterUpgrade = collectService2.getDeviceInfo(driverScript).getSoftwareVersion();
                    fireOutputdEvent("【最终的软件版本号为】：" + softwareVersionAfterUpgrade);
                    int mcuVersion = getMCUVersion();
                    fireOutputdEvent("【最终的MCU版本号为】：" + mcuVersion);
                    return;
                }
            } catch (Exception exp) {
                LOGGER.error("", exp);
            } finally {
                if (collectService2 != null) {
                    collectService2.logout();
                }
            }
        }
        throw new Exception("确认升级结果失败！原因是获取设备信息失败。");
    }
    @Override
    public void timeEstimate() {
        Thread thread = new Thread(new Runnable() {
            int init = 1000;
            int ping = 1000 * 60;
            @Override
            public void run() {
                while (progress >= 50 && progress < 80){//进度条从50%-->80%
                    try {
                        Thread.sleep(init);
                        init = init + 1000;//以1000毫秒为基数
                        synchronized (progress) {
                            if (progress >= 50 && progress < 80) {
                                progress++;
                            }
                        }
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }

                while (progress >= 80 && progress < 90) {//从80%-->90%
                    try {
                        Thread.sleep(ping);
                        synchronized (progress) {
                            if (progress >= 80 && progress < 90) {
                                progress++;
                            }
                        }
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
                while (progress >= 90 && progress < 100) {//从90%-->100%
                    try {
                        Thread.sleep(1000 * 30);
                        synchronized (progress) {
                            if (progress >= 90 && progress < 100) {
                                progress++;
                            }
                        }
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();

    }

    @Override
    public void cancel() {
        canceled = true;
        if (upgradeTemplate != null) {
            upgradeTemplate.isCanlled = true;
        }
        state = UpgradeTaskState.CANCELLING;
    }

    @Override
    public void setCanceled(Boolean bool) {
        this.canceled = bool;
    }

    @Override
    public String getAbortReason() {
        return abortReason;
    }

    @Override
    public void setAbortReason(String abortReason) {
        this.abortReason = abortReason;
    }

    @Override
    public UpgradeResult getUpgradeResult() {
        return upgradeResult;
    }

    @Override
    public void setUpgradeResult(UpgradeResult upgradeResult) {
        this.upgradeResult = upgradeResult;
    }

    @Override
    public String getSoftwareVersionAfterUpgrade() {
        return softwareVersionAfterUpgrade;
    }

    @Override
    public void setSoftwareVersionAfterUpgrade(String softwareVersionAfterUpgrade) {
        this.softwareVersionAfterUpgrade = softwareVersionAfterUpgrade;
    }

    @Override
    public String getSoftwareVersionBeforeUpgrade() {
        return softwareVersionBeforeUpgrade;
    }

    @Override
    public void setSoftwareVersionBeforeUpgrade(String softwareVersionBeforeUpgrade) {
        this.softwareVersionBeforeUpgrade = softwareVersionBeforeUpgrade;
    }
    @Override
    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    @Override
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public UpgradeTaskDeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    @Override
    public void setDeviceInfo(UpgradeTaskDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public UpgradeTaskState getState() {
        return this.state;
    }

    @Override
    public void setState(UpgradeTaskState state) {
        this.state = state;
    }

    @Override
    public StringBuilder getOutputCache() {
        return this.outputCache;
    }

    @Override
    public void setOutputCache(StringBuilder outputCache) {
        this.outputCache = outputCache;
    }

    private Set<UpgradeProgressEventListener> progressListeners = new HashSet<>();
    private Set<UpgradeOutputEventListener> outputListeners = new HashSet<>();

    @Override
    public void addProgressEventListener(UpgradeProgressEventListener listener) {
        this.progressListeners.add(listener);
    }

    @Override
    public void addOutputEventListener(UpgradeOutputEventListener listener) {
        this.outputListeners.add(listener);
    }

    @Override
    public void removeAllListners() {
        this.outputListeners.clear();;
        this.progressListeners.clear();
    }

    private void fireProgressEvent(int progress, String message) {
        UpgradeProgressEvent event = new UpgradeProgressEvent(this, progress, "\t" + message);
        for (UpgradeProgressEventListener listener : this.progressListeners) {
            listener.handle(event);
        }
    }

    private void fireOutputdEvent(String message) {
        UpgradeOutputEvent event = new UpgradeOutputEvent(this, message);
        for (UpgradeOutputEventListener listener : this.outputListeners) {
            listener.handle(event);
        }
    }
}
