/*
 * Runs device scripts against one live connection through a JavaScript engine. The constructor
 * opens no connection; it builds the Connection from the URI and binds crt, console and user into
 * engine scope, then evaluates the shared header script. login opens the connection and calls the
 * protocol's login function from the driver script. After that, collect and eval run scripts whose
 * screen output is gathered by an internal listener. Every call here shares one engine, so
 * functions defined by one script stay visible to the next.
 */
package com.prirarix.riip.core.service;

import com.prirarix.riip.core.connection.Connection;
import com.prirarix.riip.core.connection.ConnectionFactory;
import com.prirarix.riip.core.exception.RiipConnectInterruptException;
import com.prirarix.riip.core.exception.RiipLoginException;
import com.prirarix.riip.core.exception.RiipScriptException;
import com.prirarix.riip.core.misc.DeviceInfo;
import com.prirarix.riip.core.scriptcontext.Console;
import com.prirarix.riip.core.scriptcontext.User;
import com.prirarix.riip.core.scriptcontext.crt.CRT;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedEvent;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedListener;
import com.prirarix.riip.core.utils.CommonHeaderUtil;
import com.prirarix.riip.plugin.domain.enums.DeviceType;

import java.net.URI;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectService {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(CollectService.class);
	private Connection connection;
	private URI uri;
	private ScriptEngine engine;
	/**
	 * Registered on the Screen in the constructor, it appends every piece of text read; collect
	 * and eval empty it before they run.
	 */
	private MyStringReceviedListener stringReceviedListener1 = new MyStringReceviedListener();
	private CRT crt;
	private Bindings bind;

	public CollectService(URI uri) throws Exception {
		this.uri = uri;
		this.connection = ConnectionFactory.create(uri);
		crt = new CRT(this.connection);
		crt.getScreen().addStringReceivedListener(stringReceviedListener1);

		ScriptEngineManager manager = new ScriptEngineManager();
		this.engine = manager.getEngineByName("javascript");

		bind = this.engine.createBindings();
		this.engine.setBindings(bind, ScriptContext.ENGINE_SCOPE);
		bind.put("crt", crt);
		bind.put("console", new Console());
		bind.put("user", new User(uri));
		// A failing header is only logged, so the service is still built but scripts may lack
		// helper functions.
		loadHeaderScript(CommonHeaderUtil.getCommomHeader());
	}

	public void loadHeaderScript(String headerScript) {
		try {
			this.engine.eval(headerScript);
		} catch (Exception exp) {
			LOGGER.error("collect service加载header失败", exp);
		}
	}

	public void addStringReceviedListener(StringReceivedListener listener) {
		crt.getScreen().addStringReceivedListener(listener);
	}

	/**
	 * The driver script must define telnetLogin, sshLogin or serialLogin returning a boolean; the
	 * URI scheme chooses which: telnet and ssh must match exactly, any scheme containing "serial"
	 * picks the serial one.
	 */
	public boolean login(String driverScript) throws RiipLoginException { 
		try {
			this.connection.open(); 
			this.engine.eval(driverScript); 
			Invocable invoke = (Invocable) this.engine;
			String protocol = this.uri.getScheme();
			Boolean flag = false;
			if (protocol.equals("telnet")) {
				flag = (Boolean) invoke.invokeFunction("telnetLogin");
			} else if (protocol.equals("ssh")) {
				flag = (Boolean) invoke.invokeFunction("sshLogin");
			} else if (protocol.contains("serial")) {
				flag = (Boolean) invoke.invokeFunction("serialLogin");
			} else {
				throw new Exception("不支持这种协议：" + protocol);
			}
			
			
			return flag;
		}  catch (Exception exp) {
			// Any failure after open, the unsupported-protocol case included, closes the
			// connection and is rethrown as RiipLoginException.
			if (this.connection != null)
				this.connection.close();
			LOGGER.error("登录异常", exp);
			throw new RiipLoginException("登录异常", exp);
		}
	}

	public void logout() {
		try {
			this.connection.close();
		} catch (Exception e) {
		}
	}

	public String collect(String script) throws RiipScriptException, RiipConnectInterruptException {
		try {
			// Emptied first, so the result holds only text read while this script ran.
			stringReceviedListener1.reset();
			this.engine.eval(script);
			return stringReceviedListener1.getResult();
		}catch(RuntimeException e){
			throw new RiipConnectInterruptException("连接中断异常");
		}  
		catch (Exception exp) {
			throw new RiipScriptException("执行collect脚本异常", exp);
		}
	}

	public Object eval(String script) throws RiipScriptException {
		try {
			stringReceviedListener1.reset();
			// Returns the script's own value; the received text stays available through
			// getReceivedResult.
			return this.engine.eval(script);
		} catch (ScriptException exp) {
			throw new RiipScriptException("执行脚本方法异常", exp);
		}
	}

	public DeviceInfo getDeviceInfo(String script) throws RiipScriptException {
		try {
			// The listener is not reset here, so text read by this script is added to what earlier
			// calls left.
			this.engine.eval(script);
			Invocable invoke = (Invocable) engine;
			Map<String, Object> hashMap = (Map<String, Object>) invoke
					.invokeFunction("getDeviceInfo");
			DeviceInfo deviceInfo = new DeviceInfo();
			deviceInfo.setName((String) hashMap.get("name"));
			deviceInfo.setModel((String) hashMap.get("model"));
			deviceInfo.setHardwareVersion((String) hashMap
					.get("hardwareVersion"));
			deviceInfo.setSoftwareVersion((String) hashMap
					.get("softwareVersion"));
			deviceInfo.setSerialNumber((String) hashMap.get("serialNumber"));

			// The script must put an Integer under type; any other type, a missing function or a
			// non-map result fails the cast and becomes RiipScriptException.
			DeviceType type = DeviceType.get((Integer) hashMap.get("type"));
			deviceInfo.setType(type);

			deviceInfo.setVendorId((String) hashMap.get("vendorId"));
			return deviceInfo;
		} catch (Exception exp) {
			throw new RiipScriptException("执行getDeviceInfo脚本异常", exp);
		}
	}

	private class MyStringReceviedListener implements StringReceivedListener {
		StringBuilder sb = new StringBuilder();
		public void reset() {
			sb = new StringBuilder(); 
		}

		public String getResult() {
			return sb.toString();
		}

		@Override
		public void handle(StringReceivedEvent event) {
			sb.append(event.getResult());
		}
	}

	public String getReceivedResult() {
		return this.stringReceviedListener1.getResult();
	}

	public CRT getCrt() {
		return this.crt;
	}

	public void setCrt(CRT crt) {
		this.crt = crt;
	}

	public Bindings getBind() {
		return this.bind;
	}

	public void setBind(Bindings bind) {
		this.bind = bind;
	}
}
