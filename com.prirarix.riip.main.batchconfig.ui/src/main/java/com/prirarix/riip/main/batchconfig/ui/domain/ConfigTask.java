/*
 * Runs the configuration of one device as a Runnable. It logs in through a CollectService,
 * captures the running configuration, sends the command list, captures the configuration again and
 * writes each stage's output to a text file under path. The outcome becomes a ConfigResult row
 * stored through ConfigHistoryService, and a ConfigTaskFinshedEvent is posted on both success and
 * abort. cancel() may be called from another thread, and run() checks the flag before each stage
 * and before each command. Any exception, cancellation included, ends in the abort path, and the
 * connection is logged out in a finally block whenever one was created.
 */
package com.prirarix.riip.main.batchconfig.ui.domain;

import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.batchconfig.ui.event.ConfigTaskFinshedEvent;
import com.prirarix.riip.main.batchconfig.ui.service.ConfigHistoryService;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 配置任务类
 *
 */
public class ConfigTask implements Runnable {

    /**
     * Stores the final ConfigResult; it is set only through the constructor.
     */
    private ConfigHistoryService configHistoryService;

    /**
     * Stage labels that createConfigName places in result file names.
     */
    private enum ConfigFileName {

        BEFORE("之前"), AFTER("之后"), RESULT("结果");

        private ConfigFileName(String configState) {
            this.configState = configState;
        }

        private String configState;

        public String getConfigState() {
            return configState;
        }

        public void setConfigState(String configState) {
            this.configState = configState;
        }

    }

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigTask.class);

    /** The Read Progress. */
    private Integer progress = 0;

    /**
     * Marked volatile so that a cancel() made from another thread is seen by the thread running
     * run().
     */
    private volatile boolean canceled = false;

    private String taskPackageId;

    private String abortReason;

    /**
     * 此处以设备编码作为任务id
     */
    private String code;

    /**
     * 表示配置出错的返回内容
     */
    private String[] errorReturns = new String[] { "Command \"show\" isn't supported!" };

    /**
     * 配置文件保存路径
     */
    private String path;

    /**
     * 设备任务当前状态,初始为等待执行, 执行后为连接设备, 连接成功后为记录配置前的配置, 然后依次下发命令, 再记录配置后的配置,
     * 最后为正常完成或者异常中止
     */
    private ConfigState state = ConfigState.STANDBY;

    /**
     * 配置内容
     */
    private String configContent;

    /**
     * 待配置的命令
     */
    private List<String> commandStr;

    /**
     * 配置前的配置
     */
    private String configPre;

    /**
     * 配置后的配置
     */
    private String configNext;

    /**
     * 配置日志
     */
    private StringBuffer configLog = new StringBuffer();

    @Inject
    private UserService userService;

    /**
     * 输出缓存
     */
    private StringBuilder outputCache = new StringBuilder(2048);

    /**
     * 采集服务类,通过发送命令,返回采集的信息
     */
    private CollectService collectService;

    /**
     * 设备信息实体
     */
    private DeviceVo deviceVo;

    /** 创建任务时间. */
    private Date createdDate;

    public DeviceVo getDeviceVo() {
        return deviceVo;
    }

    public void setDeviceVo(DeviceVo deviceVo) {
        this.deviceVo = deviceVo;
    }

    /** 时间包装转换器. */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * 构造方法
     * 
     * @param code 任务id,以设备编码作为任务id
     */
    public ConfigTask(ConfigHistoryService configHistoryService, String code, DeviceVo deviceVo, String configContent, List<String> commandList,
            String path) {
        // Taken at construction, so every result row records when the task was created, not when
        // it ran.
        this.createdDate = new Date();
        this.configHistoryService = configHistoryService;
        this.code = code;
        this.deviceVo = deviceVo;
        this.configContent = configContent;
        this.commandStr = commandList;
        this.path = path;
    }

    @Override
    public void run() {
        try {
            // 开始连接设备,初始化并且登录
            checkCanceled();
            // Each state is set before its stage runs, so if the stage throws, the abort reason
            // names that stage; for example, it names CONFIGPRE when reading show run fails.
            state = ConfigState.CONNECTING;
            initConnection();
            // 记录配置前的配置
            checkCanceled();
            state = ConfigState.CONFIGPRE;
            configPre();
            // A captured configuration that contains a known error return aborts the task before
            // any command is sent.
            validateConfig(configPre);
            // 开始配置
            checkCanceled();
            state = ConfigState.ACTIVE;
            config(commandStr);
            // 记录配置后的配置
            checkCanceled();
            state = ConfigState.CONFIGNEXT;
            configNext();
            validateConfig(configNext);
            // 配置正常完成
            checkCanceled();
            state = ConfigState.COMPLETE;
            ConfigResult configResult = new ConfigResult(taskPackageId, code, deviceVo.getIp(), getDeviceVo().getName(), configContent,
                    configPre, configNext, state.getText(), abortReason, createdDate);
            try {
                // If this insert throws, the retry below stores the same row with empty content,
                // before and after texts.
                configHistoryService.insert(configResult);
            } catch (Exception es) {
                LOGGER.error("插入数据出现异常:" + es);
                configHistoryService.insert(new ConfigResult(taskPackageId, code, deviceVo.getIp(), getDeviceVo()
                        .getName(), "", "", "", state.getText(), abortReason, createdDate));
            }
            // Listeners receive the package id and the device code; the abort path posts the same
            // event.
            EventBusUtil.getEventBus().post(new ConfigTaskFinshedEvent(taskPackageId, code));
        } catch (Exception e) {
            // state still holds the stage in progress, so a failure while sending commands gives a
            // reason naming ACTIVE, and after cancel() the reason names CANCELLING. The state then
            // becomes ABORT, for a cancelled task as well.
            abortReason = "异常中止位置:" + state + "， 原因:" + e.getMessage();
            state = ConfigState.ABORT;
            ConfigResult configResult = new ConfigResult(taskPackageId, code, deviceVo.getIp(), getDeviceVo().getName(), "", "", "",
                    state.getText(), abortReason, createdDate);
            // This insert has no guard of its own: if it throws, the event below is skipped and
            // the exception leaves run() after the finally block.
            configHistoryService.insert(configResult);
            EventBusUtil.getEventBus().post(new ConfigTaskFinshedEvent(taskPackageId, code));
            LOGGER.error("配置出现异常:", e);
        } finally {
            // collectService stays null when the CollectService could not be created, so there is
            // nothing to log out. After a failed login it exists, so it is logged out.
            if (collectService != null) {
                collectService.logout();
            }
        }

    }

    /**
     * 初始化与设备的连接,包括使用指定驱动登录设备
     * 
     * @throws Exception
     */
    public void initConnection() throws Exception {
        // The script lookups run outside the try, so their exceptions reach run() without the
        // initialisation-failure wrapper.
        String pluginId = this.deviceVo.getPluginId();
        // 采集的驱动脚本和头脚本
        String collectHeaderScript = PluginLoader.getInstance().getCollectHeaderScript(pluginId);
        String driverScript = PluginLoader.getInstance().getDriver(pluginId).getScript();
        try {
            this.collectService = new CollectService(new URI(this.deviceVo.getUri()));
            this.collectService.loadHeaderScript(collectHeaderScript);
            boolean isLogined = this.collectService.login(driverScript);
            // A false login result is turned into an exception, which the catch below wraps with
            // the cause attached.
            if (!isLogined) {
                throw new Exception("登录设备失败");
            }
        } catch (Exception exp) {
            LOGGER.error("初始化失败", exp);
            throw new Exception("初始化失败", exp);
        }
    }

    /**
     * 依次下发配置命令,并将返回写入结果文件
     * 
     * @param commandStr 命令内容,从任务接收
     */
    public void config(List<String> commandStr) throws Exception {
        try {
            // Commands are sent in list order, each inside an execute('<command>', '#', 20) script
            // call, and their output accumulates in configLog. The RESULT file is written only
            // after every command has returned.
            for (String command : commandStr) {
                checkCanceled();
                String temp = collectService.collect("execute('" + command + "', '#', 20)");
                configLog.append(temp);
            }
            // 生成配置文件名称
            String configName = createConfigName(ConfigFileName.RESULT);
            // 输出配置文件
            writeMessageToText(configName, configLog.toString());
        } catch (Exception e) {
            LOGGER.error("配置异常中止:", e);
            // The cause's message is carried into the new exception's message, which run() puts
            // into the abort reason; the cause itself is not attached.
            throw new Exception("配置异常中止:" + e.getMessage());
        }
    }

    /**
     * 配置前的状态检查
     */
    public void configPre() throws Exception {
        // configPre is assigned before the file is written, and a failed write still aborts the
        // task through the rethrow below.
        try {
            // 关闭分页显示, 避免查询结果被分页截断
            collectService.collect("execute('terminal length 0', '#', 5)");
            // 获取配置前的配置
            configPre = collectService.collect("execute('show run', '.*#$', 20)");
            // 生成配置文件名称
            String configName = createConfigName(ConfigFileName.BEFORE);
            // 输出配置文件
            writeMessageToText(configName, configPre);
        } catch (Exception e) {
            LOGGER.error("读取配置前的配置情况出错：", e);
            throw new Exception("读取配置前的配置情况出错：" + e.getMessage());
        }
    }

    /**
     * 配置后的状态检查
     */
    public void configNext() throws Exception {
        // Runs on the session opened in initConnection, where configPre has already sent terminal
        // length 0.
        try {
            // 获取配置后的配置
            configNext = collectService.collect("execute('show run', '.*#$', 20)");
            // 生成配置文件名称
            String configName = createConfigName(ConfigFileName.AFTER);
            // 输出配置文件
            writeMessageToText(configName, configNext);
        } catch (Exception e) {
            LOGGER.error("读取配置后的配置情况出错：", e);
            throw new Exception("读取配置后的配置情况出错：" + e.getMessage());
        }
    }

    /**
     * 生成一个使用 配置阶段 + 设备名 + 时间戳的记录文件名称
     * 
     * @param state 配置阶段
     */
    private String createConfigName(ConfigFileName state) {
        // 获取当前时间作为配置名的一个部分
        String configDate = DateFormatUtils.format(new Date(), "yyyyMMdd-HHmmssSSS");
        // 配置文件的文件名称=(R_配置之前/之后/结果_设备名(设备名称)_时间(配置日期时间))
        String configName = "R_配置" + state.getConfigState() + "_设备名(" + deviceVo.getName() + ")_时间(" + configDate + ")";
        // 过滤掉无法转换成文件名的符号(/:*?"<>|\)
        configName = configName.replaceAll("/|:|\\*|\\?|\"|<|>|\\||\\\\", "_");
        // 补齐配置文件的绝对名称
        configName = path + "/" + configName + ".txt";
        // For stage BEFORE and device name core/sw1, the name becomes path +
        // "/R_配置之前_设备名(core_sw1)_时间(<yyyyMMdd-HHmmssSSS>).txt". The replaceAll turns each of / : *
        // ? " < > | \ into an underscore, and the millisecond stamp separates files written in
        // different milliseconds.
        return configName;
    }

    /**
     * 将采集到的配置信息写入文本中
     * 
     * @param path 配置文件保存的完整路径(包含文件名)
     * @param content 配置内容
     * @throws Exception
     */
    public void writeMessageToText(String path, String content) throws Exception {
        try {
            // The parent directory must already exist. createNewFile does nothing when the file
            // already exists, and FileWriter then overwrites its content.
            File file = new File(path);
            file.createNewFile();
            PrintWriter pw = new PrintWriter(new FileWriter(file.getPath()));

            pw.write(content);
            pw.close();
        } catch (Exception e) {
            LOGGER.error("写入配置信息出错：", e);
            throw new Exception("写入配置信息出错：" + e.getMessage());
        }
    }

    /**
     * 校验内容是否包含异常的返回值
     * 
     * @param content 待校验的文本
     */
    public void validateConfig(String content) throws Exception {
        // For example, output containing Command "show" isn't supported! throws an exception with
        // that text in braces.
        for (String errorReturn : this.errorReturns) {
            if (content.contains(errorReturn)) {
                throw new Exception("检测到异常的返回" + "{" + errorReturn + "}");
            }
        }
    }

    /**
     * 修改任务状态为取消中
     */
    public void cancel() {
        // Only raises the flag; run() stops at its next checkCanceled, so a command already sent
        // is not interrupted.
        this.canceled = true;
        state = ConfigState.CANCELLING;
    }

    private void checkCanceled() throws Exception {
        if (canceled) {
            throw new Exception("任务已取消");
        }
    }

    public ConfigState getState() {
        return state;
    }

    public void setState(ConfigState state) {
        this.state = state;
    }

    public String getTaskPackageId() {
        return taskPackageId;
    }

    public void setTaskPackageId(String taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public void setAbortReason(String abortReason) {
        this.abortReason = abortReason;
    }

    public String getCode() {
        return code;
    }

    /**
     * Sets code, the device code that serves as the task id.
     */
    public void setId(String code) {
        this.code = code;
    }

    public String getConfigContent() {
        return configContent;
    }

    public void setConfigContent(String configContent) {
        this.configContent = configContent;
    }
}
