/*
 * Reads device details from command output that was captured earlier, with no connection. The map
 * of command results is bound into a fresh JavaScript engine as commandResultMap, the shared
 * header script is evaluated, and getDeviceInfo then evaluates the caller's script and calls its
 * getDeviceInfoOffline function. The returned map's fields are copied into a DeviceInfo.
 */
package com.prirarix.riip.core.service;

import com.prirarix.riip.core.exception.RiipScriptException;
import com.prirarix.riip.core.misc.DeviceInfo;
import com.prirarix.riip.core.utils.CommonHeaderUtil;
import com.prirarix.riip.plugin.domain.enums.DeviceType;

import java.util.Map;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* 离线获取设备信息服务，从命令结果中解析设备信息
*/
public class OfflineDeviceInfoService {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(OfflineDeviceInfoService.class);
	private ScriptEngine engine; 

	public OfflineDeviceInfoService(Map<String,String> commandResultMap) { 
		ScriptEngineManager manager = new ScriptEngineManager();
		this.engine = manager.getEngineByName("javascript");

		Bindings bind = this.engine.createBindings();
		this.engine.setBindings(bind, ScriptContext.ENGINE_SCOPE); 
		bind.put("commandResultMap", commandResultMap);  
		// A failing header is only logged, so construction still completes.
		loadHeaderScript(CommonHeaderUtil.getCommomHeader());
	}

	public void loadHeaderScript(String headerScript) {
		try {
			this.engine.eval(headerScript);
		} catch (Exception exp) {
			LOGGER.error("", exp);
		}
	} 

	public DeviceInfo getDeviceInfo(String script) throws RiipScriptException {
		try {
			this.engine.eval(script);
			Invocable invoke = (Invocable) engine;
			Map<String, Object> hashMap = (Map<String, Object>) invoke
					.invokeFunction("getDeviceInfoOffline");
			DeviceInfo deviceInfo = new DeviceInfo();
			deviceInfo.setName((String) hashMap.get("name"));
			deviceInfo.setModel((String) hashMap.get("model"));
			// The script's map must use the keys hardWareVersion and softWareVersion, capitalised
			// differently from the keys read by CollectService.
			deviceInfo.setHardwareVersion((String) hashMap
					.get("hardWareVersion"));
			deviceInfo.setSoftwareVersion((String) hashMap
					.get("softWareVersion"));
			deviceInfo.setSerialNumber((String) hashMap.get("serialNumber"));

			// type must be an Integer; a missing function or a wrong type is wrapped in
			// RiipScriptException.
			DeviceType type = DeviceType.get((Integer) hashMap.get("type"));
			deviceInfo.setType(type);

			deviceInfo.setVendorId((String) hashMap.get("vendorId"));
			return deviceInfo;
		} catch (Exception exp) {
			throw new RiipScriptException("执行getDeviceInfo脚本异常", exp);
		}
	}
   
}
