package com.prirarix.riip.main.app.firmwareupgrade.domain;

import com.prirarix.riip.core.io.ReadUntilStrsResult;
import com.prirarix.riip.core.misc.DeviceInfo;
import com.prirarix.riip.core.scriptcontext.crt.Screen;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedEvent;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedListener;
import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeResult;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTask;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskDeviceInfo;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskState;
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

/**
 * 
 * Description: 一个升级任务
 */

public class MCUPlanUpgradeTask extends UpgradeTask {

	private static final Logger LOGGER = LoggerFactory.getLogger(MCUPlanUpgradeTask.class);

	private Integer progress = 0;
	private final Object progressLock = new Object(); // 进度更新锁
	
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

	private boolean part3Flag;
	
	public MCUPlanUpgradeTask(String taskId, UpgradeTaskDeviceInfo deviceInfo, URI tftpUri) {
		super(taskId, deviceInfo, tftpUri);
		this.taskId = taskId;
		this.deviceInfo = deviceInfo;
		this.tftpUri = tftpUri;
		this.softwareVersionBeforeUpgrade = deviceInfo.getSoftwareVersion();
	}

	public void test() throws Exception {}
	
	public void run() {
	
	    long begin = System.currentTimeMillis();
	    state = UpgradeTaskState.ACTIVE;	   
	    
		fireOutputdEvent(new StringBuilder("\n【开始升级...... 】 ").append(dateFormat.format(new Date())).toString());
		
		try {
			state = UpgradeTaskState.INIT;
	//init
	       upgradeTemplate = getUpgradeTemplate();
		       
	//checkNetwork
			checkNetwork();
			progress = 5;
		
			state = checkState(UpgradeTaskState.CONNECTING);
		
			initConnection();
			progress = 10;
		
			state = checkState(UpgradeTaskState.DEVICECHECK);
		
			checkDevice();
			progress = 15;
		
			configVty();
			progress = 20;
		
			runUpgradeCommand();
		
			synchronized (progressLock) {
				progress = 90;
			}
		} catch (CancellationException calExp) {
			fireOutputdEvent(new StringBuilder("\n***取消升级：").append(calExp).toString());
			LOGGER.error("取消升级", calExp);		
			abortReason = calExp.getMessage();
			progress = 100;
			state = UpgradeTaskState.CANCELED;
		} catch (Exception exp) {
			fireOutputdEvent(exp.getMessage());
			LOGGER.error("升级失败", exp);
			abortReason = exp.getMessage();
			progress = 100;
			state = UpgradeTaskState.ABORTED;
		} finally {
			if(collectService!=null){
				collectService.logout();
			}
		}
		
		if(progress == 90){//confirm success	
			try {
				confirmUpgradeResult();
				progress = 100;
				state = UpgradeTaskState.COMPLETED;
			} catch (Exception exp) {
				fireOutputdEvent(new StringBuilder("\n\t***出错了：").append(exp.getMessage()).toString());
				abortReason = exp.getMessage();
				LOGGER.error("升级失败", exp);
				progress = 100;
				state = UpgradeTaskState.ABORTED;
			}
		}
		
		fireOutputdEvent(new StringBuilder("\n【升级完成】......").append(dateFormat.format(new Date()))
				              .append("  耗时(s):").append((System.currentTimeMillis()-begin)/1000).toString());
		createUpdateResult();

		fireProgressEvent(100, "完成");
	}
	
	public UpgradeTaskState checkState(UpgradeTaskState upgradeTaskState) throws CancellationException{
		if(canceled){
			this.state = UpgradeTaskState.CANCELLING;
			throw new CancellationException("取消");
		}
		return upgradeTaskState;
	}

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
		
		upgradeResult.setOutput(outputCache.toString().replaceAll("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]", ""));
	}
	
	private void downloadMCU(String mcuName) throws Exception{
		this.state = UpgradeTaskState.DOWNLOADSOFTWARE;
		String cmd = new StringBuilder("copy tftp://").append(this.tftpUri.getHost()).append("/").append(mcuName).append(" tmp").toString();
		screen.Send(new StringBuilder(cmd).append("\r").toString());
		
		ReadUntilStrsResult readUntilStrsResult = screen.WaitObjectForStrings(new String[] { "overwrite", "." }, 10);
		
		if(readUntilStrsResult.getIndex() == 1){
			screen.Send("n\r");
			return;
		}

		fireOutputdEvent(new StringBuilder("\n【下载MCU固件中】...").append(mcuName).toString());
		while(true){
			readUntilStrsResult = screen.WaitObjectForStrings(new String[] { "Copy success", "failed", "skip", "!", "." }, 30);
			
			if(readUntilStrsResult.getIndex() == 1){
				fireOutputdEvent(new StringBuilder("\nMCU固件下载成功! ").append(mcuName).toString());
				break;
			}
			if(readUntilStrsResult.getIndex() == 2 || readUntilStrsResult.getIndex() == 3){
				throw new Exception(mcuName + " MCU下载失败，失败原因：\n" + readUntilStrsResult.getText());
			}
			if (canceled) {
				execute("\u0003", "Tftp failed", 5);
				
				throw new Exception(mcuName + " MCU下载失败！用户取消");
			}
			LOGGER.info(readUntilStrsResult.getText());
			
			Thread.sleep(10);
		}
	}
	
	private String execute(String commandText, String endChar, int timeout) throws Exception{
	    	screen.Send(new StringBuilder("\n").append(commandText).append("\r").toString());
	    	String result = screen.ReadString(endChar, timeout);
	    	return result;
	}
	
	private void installBin(String binName) throws Exception{	    	
		state = checkState(UpgradeTaskState.DEVICEUPGRADE);
		if (state.equals(UpgradeTaskState.CANCELED)) {
			throw new Exception(binName + " bin安装失败！用户取消");
		}
		
		execute(new StringBuilder("upgrade flash:").append(binName).toString(), "are you sure upgrading now", 5);
		execute("y", "#", 5);
	
		fireOutputdEvent(new StringBuilder("\n准备升级bin文件：").append(binName).toString());
		screen.ReadString("^_^", 2);
		
		ReadUntilStrsResult readUntilStrsResult = screen.WaitObjectForStrings(new String[] { "version same", "SKIPPED" }, 5);
		if(readUntilStrsResult.getIndex() == 1){
			throw new Exception(binName + " 版本一样，不能安装");
		}
		fireOutputdEvent(new StringBuilder("\n【正在升级bin文件中】... ").append(binName).toString());
		
		long endTime = System.currentTimeMillis() + 1200000;
		
		StringBuilder progressInfoSb = new StringBuilder();
		
		while(true){
			readUntilStrsResult = screen.WaitObjectForStrings(new String[] { "Upgrade processing", "Upgrade info [OK]" , "fail", "skip"}, 30);
			
			progressInfoSb.append(readUntilStrsResult.getText());
			
			if (readUntilStrsResult.getIndex() == 2) {
			    	fireOutputdEvent(new StringBuilder("\n【bin文件升级成功】 ").append(binName).toString());
				break;
			}
			
			if(readUntilStrsResult.getIndex() == 3 || readUntilStrsResult.getIndex() == 4){
				throw new Exception(binName + "安装操作失败！失败的提示文本是：" + readUntilStrsResult.getText());
			}
			if (System.currentTimeMillis() > endTime) {
				throw new Exception("安装bin超时！");
			}
			if (!PingUtils.ping(deviceInfo.getIp(), 1)) {
				fireOutputdEvent("\n设备失去连接，重启并升级中...");
				pingAfterRestart();
				break;
			}
			
			LOGGER.info(readUntilStrsResult.getText());
			Thread.sleep(10);
		}
	}
	
	private void downloadBin(String binFileName) throws Exception{
		this.state = UpgradeTaskState.DOWNLOADSOFTWARE;
		String cmd = new StringBuilder("copy tftp://").append(this.tftpUri.getHost()).append("/").append(binFileName).append(" flash:/").append(binFileName).toString();
		screen.Send(new StringBuilder(cmd).append("\r").toString());
		
		ReadUntilStrsResult readUntilStrsResult = screen.WaitObjectForStrings(new String[] { "overwrite", "!" }, 10);
		
		if(readUntilStrsResult.getIndex() == 1){
			screen.Send("n\r");
			return;
		}
		fireOutputdEvent(new StringBuilder("\n【下载bin文件中】...").append(binFileName).toString());
		while(true){
			readUntilStrsResult = screen.WaitObjectForStrings(new String[] { "Copy success", "fail", "skip", "!" }, 30);
			
			if(readUntilStrsResult.getIndex() == 1){
				fireOutputdEvent(new StringBuilder("\nbin文件下载成功! ").append(binFileName).toString());
				break;
			}
			if(readUntilStrsResult.getIndex() == 2 || readUntilStrsResult.getIndex() == 3){
				throw new Exception(binFileName + " bin下载失败，失败原因：\n" + readUntilStrsResult.getText());
			}
			if (canceled) {
				execute("\u0003", "Tftp failed", 5);
				throw new Exception(binFileName + " bin下载失败！用户取消");
			}
			LOGGER.info(readUntilStrsResult.getText());
			
			Thread.sleep(10);
		}
	}
	
	private void restartDevice() throws Exception{
		this.state = UpgradeTaskState.RESTARTCHECK;
		execute("reload", "(Y/N)", 5);
		execute("y", "Press RETURN to get started", 5);
		fireOutputdEvent("\n设备重启中...");
		pingAfterRestart();
	}
	
	private void installMCU(String mcuName) throws Exception{
		state = checkState(UpgradeTaskState.DEVICEUPGRADE);
		if (state.equals(UpgradeTaskState.CANCELED)) {
			throw new Exception(mcuName + " 固件安装失败！用户取消");
		}
		screen.Send(new StringBuilder("upgrade poe tmp:").append(mcuName).append("\r").toString());
		ReadUntilStrsResult readUntilStrsResult = screen.WaitObjectForStrings(new String[] { "PoE mcu version is same", "upgrading now" }, 2);
		if(readUntilStrsResult.getIndex() == 1){
			fireOutputdEvent("\n待升级MCU版本与设备MCU版本一致，无需升级");
			return;
		}
		if(readUntilStrsResult.getIndex() == 2){
			throw new Exception(mcuName + " 此MCU版本与设备正在执行升级操作！");
		}
		
		fireOutputdEvent(new StringBuilder("\n正在升级MCU固件中... ").append(mcuName).toString());
		
		long endTime = System.currentTimeMillis() + 1200000;
		
		while(true){
			readUntilStrsResult = screen.WaitObjectForStrings(new String[]{"%*******", "mcu upgrade success", "fail", "skip"}, 30);
			if(readUntilStrsResult.getIndex() == 2){
				restartDevice();
				fireOutputdEvent("\nMCU固件升级成功");
				break;
			}
			if(readUntilStrsResult.getIndex() == 3 || readUntilStrsResult.getIndex() == 4){
				throw new Exception(mcuName + " 失败的提示文本是：" + readUntilStrsResult.getText());
			}
			if (System.currentTimeMillis() > endTime) {
				throw new Exception("安装MCU超时！");
			}

			LOGGER.info(readUntilStrsResult.getText());
			Thread.sleep(10);
		}
	}
	
	private int getMCUVersion() throws Exception{
		int count = 30;
		while(count-- != 0){
			fireOutputdEvent(new StringBuilder("\n第").append(count).append("获取MCU版本").toString());
			String showPoe = execute("show poe powersupply", "#", 10);	
			
			Pattern pattern = Pattern.compile("Mcu software version.*?: *(\\d+)", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(showPoe);
			if(matcher.find()){
				int mcuVersion = Integer.parseInt(matcher.group(1));
				if(mcuVersion != 0){
					fireOutputdEvent(new StringBuilder("\n获取MCU版本成功，MCU版本为：").append(mcuVersion).toString());
					return mcuVersion;
				}else if(count == 0){
					return mcuVersion;
				}
			}
			Thread.sleep(2000);
		}
		fireOutputdEvent("\n获取MCU版本失败！！！");
		return -1;
	}
	
	private boolean softwareVersionLessThan12(){
		String version = deviceInfo.getSoftwareVersion();
		
		Pattern pattern = Pattern.compile("\\d+\\.\\d+\\(\\d+\\)[A-Za-z]++(\\d+)");
		Matcher matcher = pattern.matcher(version);
		int versionNum = 0;
		if(matcher.find()){
			versionNum = Integer.parseInt(matcher.group(1));
			if(versionNum < 12 || versionNum == 17){
				return true;
			}
		}
		
		return false;
	}
	
	private String getBinVersionByModel(String deviceModel){
		if(deviceModel.equals("S2910-10GT2SFP-UP-H")){
			return "S29-H_RGOS11.4(1)B12P8_install.bin";
		}else if(deviceModel.equals("S2910-10GT2SFP-P-E")){
			return "S29-P_RGOS11.4(1)B12P8_install.bin";
		}
		return "";
	}
	
	private void upgradeByPlan1() throws Exception{
		fireOutputdEvent(new StringBuilder("\n【执行升级方案1......】 ").append(dateFormat.format(new Date())).toString());
		while(true){
			final int mcuVersion = getMCUVersion();
			if(mcuVersion == 0 && part3Flag){
				if(Part1Upgrade())
					return;
				part3ByPlan1();
				continue;
			}else{
				if(mcuVersion != -1){
					if(mcuVersion >= 214){
						fireOutputdEvent("\nMCU版本不小于214，不做升级");
						state = UpgradeTaskState.COMPLETED;
						return;
					}else{
						if(Part1Upgrade())
							return;
					}
				}else{
					part2ByPlan1();
				}
				part3ByPlan1();
			}
			if (canceled) {
				throw new CancellationException("升级流程中止，用户取消");
			}
		}
	}
	
	private boolean Part1Upgrade() throws Exception{
		fireOutputdEvent("\n开始执行part1");
		downloadMCU("22021413_0806_005.s19");
		installMCU("22021413_0806_005.s19");
		int mcuVersionAfterUpgrade;
		mcuVersionAfterUpgrade = getMCUVersion();
		if(mcuVersionAfterUpgrade >= 214){
			fireOutputdEvent("\n设备成功升级MCU版本到214");
			state = UpgradeTaskState.COMPLETED;
			return true;
		}
		part2ByPlan1();
		return false;
	}
	
	private void upgradeByPlan2() throws Exception{
		fireOutputdEvent(new StringBuilder("\n【执行升级方案2......】 ").append(dateFormat.format(new Date())).toString());
		
		while(true){
			final int mcuVersion = getMCUVersion();
			if(mcuVersion != -1){
				if(mcuVersion >= 214){
					fireOutputdEvent("\nMCU版本不小于214，不做升级");
					state = UpgradeTaskState.COMPLETED;
					return;
				}
			}else{
				part2ByPlan2();
				if (canceled) {
					throw new CancellationException("升级流程中止，用户取消");
				}
				continue;
			}
			
			downloadMCU("22021413_0806_005.s19");
			installMCU("22021413_0806_005.s19");
			int mcuVersionAfterUpgrade;
			mcuVersionAfterUpgrade = getMCUVersion();
			if(mcuVersionAfterUpgrade >= 214){
				fireOutputdEvent("\nMCU固件升级成功");
				state = UpgradeTaskState.COMPLETED;
				return;
			}
			part2ByPlan2();
			if (canceled) {
				throw new CancellationException("升级流程中止，用户取消");
			}
		}
	}
	
	public void part2ByPlan2() throws Exception{
		if(deviceInfo.getSoftwareVersion().equals("S2910_RGOS11.4(1)B1P7")){
			throw new Exception("MCU升级失败！");
		}
		downloadBin("S2910_RGOS11.4(1)B1P7");
		installBin("S2910_RGOS11.4(1)B1P7");
	}
	
	/**
	 * 
	 * Description:根据固件的产品系列获取升级模板
	 */
	UpgradeTemplate getUpgradeTemplate() throws Exception {
		try {
			String templateClassName = deviceInfo.getFirmware().getProductSeries().getUpgradeTemplateClassName();
			UpgradeTemplate upgradeTemplate = (UpgradeTemplate)Class.forName(templateClassName).newInstance();
			fireOutputdEvent(new StringBuilder("\n升级模板是：").append(templateClassName).toString());
			return upgradeTemplate;
		} catch (Exception exp) {
			throw new Exception("获取升级模板失败", exp);
		}
	}
		
	void checkBinFile(String binName) throws Exception{
		fireOutputdEvent(new StringBuilder("\n【检查bin文件......】 ").append(dateFormat.format(new Date())).toString());
		final String INSTALL_BIN = binName;
		String md5 = "";
		try{
			File tftpDir = new File(new StringBuilder(String.valueOf(System.getProperty("user.dir"))).append("/workspace/firmware-upgrade/tftp").toString());
			File binFile = new File(tftpDir + "/" + INSTALL_BIN);
			FileInputStream fileInputStream = new FileInputStream(binFile);
			md5 = DigestUtils.md5Hex(fileInputStream);
			fileInputStream.close();
			fireOutputdEvent("\tbin文件存在");
			fireOutputdEvent(new StringBuilder("\tbin文件md5值（期望）：").append(deviceInfo.getFirmware().getBinFileMd5()).toString());
			fireOutputdEvent(new StringBuilder("\tbin文件md5值（实际）：").append(md5).toString());
		}catch (Exception exp) {
			throw new Exception("检查bin文件失败", exp);
		}
		if (md5.equals(deviceInfo.getFirmware().getBinFileMd5())) {
			fireOutputdEvent("\tbin文件完整");
		} else {
			throw new Exception("bin文件不完整");
		}
    }

    void checkNetwork() throws Exception {
        fireOutputdEvent(new StringBuilder("【检查网络环境......】 ").append(dateFormat.format(new Date())).toString());
        boolean flag1 = PingUtils.ping(deviceInfo.getIp(), 5);
        if (!flag1) {
			flag1 = PingUtils.ping(deviceInfo.getIp(), 5);//再ping一次
		}
        if (flag1) {
            fireOutputdEvent("\t网络畅通");
            return;
        } else {
            throw new Exception("网络不畅通，退出升级");
        }
    }
    
	void initConnection() throws Exception {
		fireOutputdEvent(new StringBuilder("\n【初始化设备连接......】 ").append(dateFormat.format(new Date())).toString());
		String pluginId = deviceInfo.getPluginId();
		String collectHeaderScript = PluginLoader.getInstance().getCollectHeaderScript(pluginId);
		String driverScript = PluginLoader.getInstance().getDriver(pluginId).getScript();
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
			boolean isLogined = collectService.login(driverScript);
			if(!isLogined){
				throw new Exception("登录设备失败");
			}
		} catch (Exception exp) {
			throw new Exception("初始化失败", exp);
		}

		DeviceInfo deviceInfoTemp = collectService.getDeviceInfo(driverScript);
		deviceInfo.setHardwareVersion(deviceInfoTemp.getHardwareVersion());
		deviceInfo.setSoftwareVersion(deviceInfoTemp.getSoftwareVersion());
		
		collectService.collect("execute('terminal monitor', '#', 2)");
		fireOutputdEvent("\n初始化设备连接成功");
	}
	
    void checkDevice() throws Exception {
        fireOutputdEvent(new StringBuilder("\n【检查设备的cpu和内存......】 ").append(dateFormat.format(new Date())).toString());
        try {
            upgradeTemplate.checkDevice(collectService);
        } catch (Exception exp) {
            fireOutputdEvent(new StringBuilder("\t").append(exp.getMessage()).toString());
            throw exp;
        }
        fireOutputdEvent("\n\t设备的内存和cpu符合升级条件");
    }
    
	void configVty() throws Exception {
		fireOutputdEvent("\n【配置vty......】");
		try {
			upgradeTemplate.configVty(collectService);
		} catch (Exception exp) {
			fireOutputdEvent(new StringBuilder("\t").append(exp.getMessage()).toString());
			throw exp;
		}
		fireOutputdEvent("\n\t配置vty成功");
	}
	
	/**
	 * 升级。
	 */
	public void runUpgradeCommand() throws Exception {
		timeEstimate();
		if (deviceInfo.getFirmware().getId().equals("plan1")) {
			upgradeByPlan1();
		}else{
			upgradeByPlan2();
		}
	}
	
	private void part3ByPlan1() throws Exception{
		fireOutputdEvent("\n开始执行part3...");
		downloadBin("S29_RGOS11.4(1)B12P11_install.bin");
		installBin("S29_RGOS11.4(1)B12P11_install.bin");
		part3Flag = true;
	}
	
	private void part2ByPlan1() throws Exception{
		fireOutputdEvent("\n开始执行part2...");
		if(deviceInfo.getSoftwareVersion().contains("11.4(1)B12P11")){
			throw new Exception("软件版本为：11.4(1)B12P11，此版本不需要升级");
		}
		if(deviceInfo.getModel().equals("S2910-10GT2SFP-UP-H") || deviceInfo.getModel().equals("S2910-10GT2SFP-P-E")){
			if(softwareVersionLessThan12()){
				String binName = getBinVersionByModel(deviceInfo.getModel());
				downloadBin(binName);
				installBin(binName);
			}	
		}
	}

	/**
	 * 
	 * Description:重启后ping
	 */
	void pingAfterRestart() throws Exception {
		timeEstimate();
		fireOutputdEvent(new StringBuilder("\n【重启后ping......】  ").append(dateFormat.format(new Date())).toString());
		try {
			upgradeTemplate.pingAfterRestart(deviceInfo.getIp());
		} catch (Exception exp) {
			throw new Exception("重启后ping失败", exp);
		}

		fireOutputdEvent("\n\t重启后ping成功");
		
		initConnection();
	}
    
    /**
	 * 
	 * Description:初始化连接后确认升级结果
	 */
	void confirmUpgradeResult() throws Exception {
		timeEstimate();
		fireOutputdEvent(new StringBuilder("******************确认升级结果********************").append(dateFormat.format(new Date())).toString());
		int tries = 6;
		String pluginId = deviceInfo.getPluginId();
		String collectHeaderScript = PluginLoader.getInstance().getCollectHeaderScript(pluginId);
		String driverScript = PluginLoader.getInstance().getDriver(pluginId).getScript();
		
		while(tries > 0){
			tries--;
			try {
				CollectService collectService2 = new CollectService(deviceInfo.getUri());
				collectService2.loadHeaderScript(collectHeaderScript);
				boolean isLogined = collectService2.login(driverScript);
				if(!isLogined){
					Thread.sleep(30000);
					continue;
				}
				
				this.screen = collectService2.getCrt().getScreen();
				softwareVersionAfterUpgrade = collectService2.getDeviceInfo(driverScript).getSoftwareVersion();
				fireOutputdEvent(new StringBuilder("\n【最终的软件版本号为】：").append(softwareVersionAfterUpgrade).toString());
				int mcuVersion = getMCUVersion();
				fireOutputdEvent(new StringBuilder("\n【最终的MCU版本号为】：").append(mcuVersion).toString());
				return;
			}catch (Exception exp) {
				LOGGER.error("", exp);
			}
		}
		
		throw new Exception("确认升级结果失败！原因是获取设备信息失败。");
	}
	
	/**
	 * 后台线程按时间逐步推进估计的升级进度
	 */
	public void timeEstimate() {		
		new Thread(new Runnable() {
			int init = 10000;
			@Override
			public void run() {				
				while(progress>=20 && progress < 89)	{
					try {
						Thread.sleep(init);
						init+=1000;
						synchronized (progressLock) {
							if(progress>=20 && progress < 89)
								progress++;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				while(progress>=90 && progress < 99) {
					try {
						Thread.sleep(30000);	
						synchronized (progressLock) {
							if(progress>=90 && progress < 99){
								progress++;
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	public void cancel() {
		this.canceled = true;
		if (this.upgradeTemplate != null) {
			this.upgradeTemplate.isCanlled = true;
		}
		this.state = UpgradeTaskState.CANCELLING;
	}

	@Override
	public void setCanceled(Boolean bool) {
		this.canceled = bool;
	}

	@Override
	public String getAbortReason() {
		return abortReason;
	}

	public void setAbortReason(String abortReason) {
		this.abortReason = abortReason;
	}

	@Override
	public UpgradeResult getUpgradeResult() {
		return upgradeResult;
	}

	public void setUpgradeResult(UpgradeResult upgradeResult) {
		this.upgradeResult = upgradeResult;
	}

	@Override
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

	@Override
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	@Override
	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	@Override
	public UpgradeTaskDeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(UpgradeTaskDeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	@Override
	public UpgradeTaskState getState() {
		return state;
	}

	public void setState(UpgradeTaskState state) {
		this.state = state;
	}

	@Override
	public StringBuilder getOutputCache() {
		return outputCache;
	}

	public void setOutputCache(StringBuilder outputCache) {
		this.outputCache = outputCache;
	}

	private Set<UpgradeProgressEventListener> progressListeners = new HashSet<>();

	private Set<UpgradeOutputEventListener> outputListeners = new HashSet<>();

	@Override
	public void addProgressEventListener(UpgradeProgressEventListener listener) {
		progressListeners.add(listener);
	}

	@Override
	public void addOutputEventListener(UpgradeOutputEventListener listener) {
		outputListeners.add(listener);
	}

	public void removeAllListners() {
		outputListeners.clear();
		progressListeners.clear();
	}

	private void fireProgressEvent(int progress, String message) {
		UpgradeProgressEvent event = new UpgradeProgressEvent(this, progress,
				new StringBuilder("\t").append(message).toString());
		for (UpgradeProgressEventListener listener : progressListeners) {
			listener.handle(event);
		}
	}

	private void fireOutputdEvent(String message) {
		UpgradeOutputEvent event = new UpgradeOutputEvent(this, message);
		for (UpgradeOutputEventListener listener : outputListeners) {
			listener.handle(event);
		}
	}
}
