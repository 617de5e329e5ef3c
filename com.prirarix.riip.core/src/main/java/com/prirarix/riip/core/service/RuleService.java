/*
 * Checks rule scripts against captured command output with no connection. The command-result map
 * is bound twice, as commandResultMap and as $, next to a Console whose listeners are added
 * through addConsoleLogOutputListener. run evaluates a rule script, calls its run function and
 * maps the returned integer to a RuleResultType. Failures are echoed to the console before being
 * rethrown.
 */
package com.prirarix.riip.core.service;

import com.prirarix.riip.core.scriptcontext.Console;
import com.prirarix.riip.core.scriptcontext.ConsoleLogOutputListener;
import com.prirarix.riip.core.utils.CommonHeaderUtil;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;

import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* 离线规则匹配服务
*/
public class RuleService {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(RuleService.class);
	private ScriptEngine engine;
	private Console console = new Console();

	public RuleService(Map<String, String> commandResultMap) {
		ScriptEngineManager manager = new ScriptEngineManager();
		this.engine = manager.getEngineByName("javascript");

		Bindings bind = this.engine.createBindings();

		this.engine.setBindings(bind, ScriptContext.ENGINE_SCOPE);
		bind.put("commandResultMap", commandResultMap);
		// The same map under a shorter name, so rule scripts can write either commandResultMap or
		// $.
		bind.put("$", commandResultMap);
		bind.put("console", console);

		loadHeaderScript(CommonHeaderUtil.getCommomHeader());
	}

	private Map<String, String> trimCommand(Map<String, String> commandResultMap) {

		Map<String, String> trimMap = new HashMap();
		for (String key : commandResultMap.keySet()) {
			StringBuilder sbValue = new StringBuilder();
			String[] lines =commandResultMap.get(key).split("\\r\\n|\\n|\\r");
			int lineCount = lines.length;
			
			//lines trim
			for (int i = 0; i < lineCount; i++) {
				 String line = lines[i];
				 if((i==lineCount-1)&&line.contains("#")){//处理最后一行
						int beginIndex = line.lastIndexOf('#');
						System.out.println("最后一行初始："+line);
						line = "device" + line.substring(beginIndex);
						System.out.println("最后一行最后："+line);
					 } 
				 else if((i<3)&&line.contains(key)&&line.contains("#")){//找提示符
						 int beginIndex = line.lastIndexOf('#');
						 line = "device" + line.substring(beginIndex);
					 } 
			
				 sbValue.append(line+"\r\n");
			}

			trimMap.put(key, sbValue.toString());
		}
		return trimMap;
	}

	public void loadHeaderScript(String headerScript) {
		try {
			this.engine.eval(headerScript);
		} catch (Exception exp) {
			LOGGER.error("", exp);
		}
	}
 

	public RuleResultType run(String script) throws Exception {
		try {
			this.engine.eval(script);
			Invocable invocable = (Invocable) this.engine;
			// The script's run must return a value the engine gives as an Integer; otherwise the
			// cast fails and the exception path below is taken.
			int value = (Integer) invocable.invokeFunction("run");
			return RuleResultType.get(value);
		} catch (Exception exp) {
			// Sends the failure message to console listeners, so a user watching the rule sees it,
			// then rethrows the exception unchanged.
			this.console.error(exp.getMessage());
			throw exp;
		}
	}

	public void addConsoleLogOutputListener(ConsoleLogOutputListener listener) {
		this.console.addConsoleLogOutputListener(listener);
	}

 
}
