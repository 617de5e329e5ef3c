/*
 * Builds the inspection log bean from a task's result, its collected command outputs, its rule
 * results and the customer, and also gathers details about the local machine. collectLogResult
 * copies the task result's properties, adds connection data from the device record, parses
 * sub-modules out of version output, and splits the rule results by type. The bean under
 * construction lives in the logResult field, which getSubModule reads, so one instance must not
 * run two collections at once.
 */
package com.prirarix.riip.main.app.service.inspection;

import com.prirarix.riip.core.misc.RuleResult;
import com.prirarix.riip.core.misc.RuleResultSummary;
import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.DeviceSubModule;
import com.prirarix.riip.main.app.domain.SystemInfo;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.dto.LogResult;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.utils.CustomBeanUtils;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.tool.service.PluginLoader;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

/**巡检日志服务类*/
@Creatable
public class LogResultService {
	//设备服务类
	@Inject
	private DeviceService deviceService;
	@Inject
	private CustomerService customerService;
	//日志封装类
	private LogResult logResult;
	
	/**
	 * 封装日志信息返回日志bean
	 * @param taskResult 巡检任务执行结果
	 * @param collectResultMap 采集命令与其输出的映射
	 * @param ruleResultSummary 巡检任务的规则集结果
	 * @param customer 客户信息
	 * @return 日志bean
	 * @throws Exception
	 */
	LogResult collectLogResult(TaskResult taskResult,Map<String, String> collectResultMap,RuleResultSummary ruleResultSummary,Customer customer) throws Exception{
		// The bean is kept in a field rather than a local because getSubModule reads the device
		// serial from it; each call replaces the previous bean.
		logResult =new LogResult();
		// Copying comes first so that the explicit setters below win over any same-named copied
		// properties.
		CustomBeanUtils.copyProperties(logResult, taskResult);
		// When no device record matches the serial, connect type and port keep whatever the copy
		// left in them.
		DeviceVo deviceVo=deviceService.selectByColumnValue("SERIAL_NUMBER", taskResult.getSerialNumber());
		if(deviceVo!=null){
			logResult.setConnectType(deviceVo.getProtocol());
			logResult.setConnectPort(deviceVo.getPort());
		}
		// The serial must be set before getSubModule runs, because sub-modules are filtered
		// against it.
		logResult.setDeviceSerialNumber(taskResult.getSerialNumber());
		logResult.setDeviceSoftwareVersion(taskResult.getSoftwareVersion());
		logResult.setDeviceHardwareVersion(taskResult.getHardwareVersion());
		// Falls back to the "show version detail" output when "show version" is missing or blank.
		// If both are missing, the text is empty and no sub-modules are found.
		String versionDetail =collectResultMap.getOrDefault("show version", "");
		if(StringUtils.isBlank(versionDetail))
			versionDetail =collectResultMap.getOrDefault("show version detail", "");
		List<DeviceSubModule> deviceSubModuleList =getSubModule(versionDetail);
		if(deviceSubModuleList.size()>0){
			logResult.setDeviceHasSubModule(true);
			logResult.setDeviceSubModuleList(deviceSubModuleList);
		}
		// customer must be non-null here.
		logResult.setCustomerContactPhone(customer.getContactPersonPhone());
		logResult.setCustomerContactPerson(customer.getContactPerson());
		List<RuleResult> ruleProblemList=new ArrayList<>();
		List<RuleResult> ruleRiskList=new ArrayList<>();
		List<RuleResult> ruleToBeComfiredList =new ArrayList<>();
		// Each result goes into at most one list according to its type; types other than the three
		// checked here are dropped.
		for(RuleResult ruleResult :ruleResultSummary.getResultItems()){
			if(ruleResult.getRuleResultType()==RuleResultType.PROBLEM){
				ruleProblemList.add(ruleResult);
			}else if(ruleResult.getRuleResultType()==RuleResultType.RISK){
				ruleRiskList.add(ruleResult);
			}else if(ruleResult.getRuleResultType()==RuleResultType.TO_BE_CONFIRMED){
				ruleToBeComfiredList.add(ruleResult);
			}
		}
		logResult.setRuleProblemList(ruleProblemList);
		logResult.setRuleRiskList(ruleRiskList);
		logResult.setRuleToBeComfiredList(ruleToBeComfiredList);
		return logResult;
	}

	/*利用插件解析设备版本*/
	private void getDeviceInfo(String pluginId, String showVerText){
		PluginLoader.getInstance()
			.getDriver(pluginId)
			.getScript();
		
	}
	
	/**
	 * 获取系统相关信息
	 * */
	SystemInfo getEnviromentInfo() throws UnknownHostException{
		// Throws UnknownHostException when the local host name cannot be resolved. USERNAME and
		// COMPUTERNAME come from the environment, so either field is null wherever that variable
		// is unset.
		String ip = InetAddress.getLocalHost().getHostAddress();  
		String osName = System.getProperties().getProperty("os.name");  
		String osArch= System.getProperties().getProperty("os.arch");
		Map<String, String> map = System.getenv();
		String userName = map.get("USERNAME");       //获取当前用户名
		String computerName = map.get("COMPUTERNAME");//获取计算机名
		SystemInfo systemInfo=new SystemInfo();
		systemInfo.setSystemPcIp(ip);
		systemInfo.setSystemOsName(osName);
		systemInfo.setSystemOsArch(osArch);
		systemInfo.setSystemUserName(userName);
		systemInfo.setSystemPcName(computerName);
		return systemInfo;
	}
	
	
	/*从版本详情中获取子模块信息，序列号与主设备相同的不计入*/
	private List<DeviceSubModule> getSubModule(String versionDetailText){
		List<DeviceSubModule> deviceSubModuleList =new ArrayList<>();
		// Splits the text on slot headers such as "Slot 1 : " or "Slot-2 : "; because . does not
		// match a newline, a header must sit on one line. Element 0 is the text before the first
		// header and is skipped. Example: "main\nSlot 1 : ModA\nSerial number : S9" splits into
		// ["main\n", "ModA\nSerial number : S9"], giving one module named ModA with serial S9.
		String[] inputs =versionDetailText.split("(?: *Slot .+? : *)|(?: *Slot-.+? *: *)");
		for( int i =1;i<inputs.length;i++){
			String subVersion =inputs[i];
			DeviceSubModule subModule =new  DeviceSubModule();
			// The first line of the chunk, which is the text right after the slot header, becomes
			// the module name. Any field not found below comes back as an empty string.
			String moduleName =matchString("(.+)",subVersion,1);
			subModule.setSubModuleName(moduleName);
			String hardwareVersion =matchString("Hardware *version *: *(.+)",subVersion,1);
			subModule.setSubModuleHardwareVersion(hardwareVersion);
			String bootVersion =matchString("Boot *version *: *(.+)",subVersion,1);
			subModule.setSubModuleBootVersion(bootVersion);
			String softwareVersion =matchString("Software  *version *: *(.+)",subVersion,1);
			subModule.setSubModuleSoftwareVersion(softwareVersion);
			String softwareSerial =matchString("Software *(?:(?:serial)|(?:number)) *: *(.+)",subVersion,1);
			subModule.setSubModuleSoftwareSerail(softwareSerial);
			String serialNumber =matchString("Serial *number *: *(.+)",subVersion,1);
			subModule.setSubModuleSerial(serialNumber);
			// Modules whose trimmed serial equals the device serial are left out. A module without
			// a serial has an empty one, so it is kept unless the device serial is blank. The
			// device serial must be non-null.
			if(!logResult.getDeviceSerialNumber().trim().equals(subModule.getSubModuleSerial().trim()))
				deviceSubModuleList.add(subModule);
		}
		return deviceSubModuleList;
		  
	}

	/**
	 * 忽略大小写匹配，返回首个匹配中指定分组去除首尾空白后的内容，未匹配时返回空串
	 */
	private String matchString(String pattern,String input,int group){
		// The pattern is compiled on every call. The group must exist in the pattern; all callers
		// pass 1.
		Pattern compiledPattern =Pattern.compile(pattern,Pattern.CASE_INSENSITIVE);
		Matcher matcher =compiledPattern.matcher(input);
		if(matcher.find())
			return matcher.group(group).trim();
		return "";
	
	}
	

	
}
