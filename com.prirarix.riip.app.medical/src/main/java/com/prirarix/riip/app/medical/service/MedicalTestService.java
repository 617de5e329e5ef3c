/*
 * Drives a device session through JavaScript. The constructor builds a connection from the URI,
 * wraps it in a CRT, and exposes that CRT, a Console and a User to one script engine as the
 * globals crt, console and user. login must run first: it opens the connection, evaluates the
 * driver script and calls the login function that matches the URI scheme. Header scripts and later
 * eval calls run in the same engine, so functions and variables that one script defines stay
 * visible to the next.
 */
package com.prirarix.riip.app.medical.service;

import com.prirarix.riip.core.connection.Connection;
import com.prirarix.riip.core.connection.ConnectionFactory;
import com.prirarix.riip.core.exception.RiipLoginException;
import com.prirarix.riip.core.exception.RiipScriptException;
import com.prirarix.riip.core.scriptcontext.Console;
import com.prirarix.riip.core.scriptcontext.User;
import com.prirarix.riip.core.scriptcontext.crt.CRT;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedListener;

import java.net.URI;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedicalTestService {

	private ScriptEngine engine;
	private Console console = new Console();
	private static final Logger LOGGER = LoggerFactory.getLogger(MedicalTestService.class);
	private Connection connection;
	private CRT crt;
	private URI uri;



	/**
	 * The connection is only created here; login is the first call that opens it.
	 */
	public MedicalTestService(URI uri) throws Exception {
		super();
		this.uri = uri;
		this.connection = ConnectionFactory.create(uri);
		this.crt = new CRT(this.connection);
		ScriptEngineManager manager = new ScriptEngineManager();
		this.engine = manager.getEngineByName("javascript");
		Bindings bind = engine.createBindings();
		engine.setBindings(bind, ScriptContext.ENGINE_SCOPE);
		bind.put("crt", this.crt);
		bind.put("console", this.console);
		bind.put("user", new User(uri));
	}

	public boolean login(final String driverScript) throws RiipLoginException{

		try {
			this.connection.open(); 
			engine.eval(driverScript); // Load the login script.
			Invocable invoke = (Invocable) engine;
			String protocol = uri.getScheme(); 
			boolean success = false;
			// The scheme picks the function: exactly "telnet", exactly "ssh", or any scheme that
			// contains "serial". A null scheme or a non-boolean script result also ends up in the
			// catch below.
			if (protocol.equals("telnet")) {
				success = (boolean) invoke.invokeFunction("telnetLogin");
			} else if (protocol.equals("ssh")) {
				success = (boolean) invoke.invokeFunction("sshLogin");
			} else if (protocol.contains("serial")) {
				success = (boolean) invoke.invokeFunction("serialLogin");
			} else {
				throw new Exception("不支持这种协议：" + protocol);
			}
			return success;
		} catch (Exception exp) {
			// Any failure, including an unsupported scheme, closes the connection before the
			// exception is rethrown. A plain false return leaves the connection open.
			if (this.connection != null) {
				this.connection.close();
			}
			LOGGER.error("登录异常",exp); 
			throw new RiipLoginException("登录异常",exp);
		}

	}


	public void loadHeaderScript(final String headerScript) {

		try {
			// Errors are only logged, so a broken header script shows up later, when eval calls a
			// function that the header did not define.
			this.engine.eval(headerScript); // Load the collect header script.
		} catch (Exception exp) {
			LOGGER.error("collect service加载header失败", exp); 
		}

	}


	public Object eval(final String script) throws RiipScriptException {
		try {
			return this.engine.eval(script);
		} catch (ScriptException exp) {
			throw new RiipScriptException("执行脚本方法异常", exp);
		}
	}



	public void addStringReceviedListener(StringReceivedListener listener) {
		this.crt.getScreen().addStringReceivedListener(listener);
	}


	/**
	 * @return the console
	 */
	public Console getConsole() {
		return console;
	}

	/**
	 * @param console the console to set
	 */
	public void setConsole(Console console) {
		// Replaces only this field; the engine's console binding keeps the object that was bound
		// in the constructor.
		this.console = console;
	}


}
