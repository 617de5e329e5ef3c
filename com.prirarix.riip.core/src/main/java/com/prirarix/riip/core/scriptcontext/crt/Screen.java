/*
 * Drives a text session over a Connection: Send writes a command and remembers it, and the read
 * methods block until an end string or a timeout. Each read passes the text it got to every
 * StringReceivedListener, which is how callers collect output. Reads whose end string looks like a
 * login prompt are also added to a running welcome text. lastCmd links a Send to the next
 * ReadString, so that the echo check and the timeout log can name the command.
 */
package com.prirarix.riip.core.scriptcontext.crt;

import com.prirarix.riip.core.connection.Connection;
import com.prirarix.riip.core.exception.RiipReceiveException;
import com.prirarix.riip.core.exception.RiipSendException;
import com.prirarix.riip.core.exception.RiipTimeoutException;
import com.prirarix.riip.core.io.ReadUntilStrsResult;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedEvent;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedListener;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Screen {
	private static final Logger LOGGER = LoggerFactory.getLogger(Screen.class);
	private StringBuilder welcomeMessage = new StringBuilder();
	private Connection connection;
	private Collection listeners;
	/**
	 * Set by Send and cleared by each ReadString, so only the first ReadString after a Send checks
	 * for the echo or logs a timeout.
	 */
	private String lastCmd = "";

	public Screen(Connection connection) {
		this.connection = connection;
	}

	public void Send(String cmd) throws RiipSendException {
 
		// Trimmed so that the later contains check ignores the trailing whitespace or newline the
		// caller sends.
		lastCmd = cmd.trim();//最后一条命令语句，
		try {
			this.connection.getWriter().print(cmd);
		} catch (Exception exp) {
			throw new RiipSendException("发送命令失败，命令为:" + cmd, exp);
		}
	}

	/**
	 * 从文本流里读取endStr为结束的字符串
	 * 
	 * @param endStr命令或者提示符
	 * @param timeout超时
	 * @return
	 */
	public String ReadString(String endStr, int timeout) {
		// Stays empty if the read fails for a reason other than a timeout, yet it is still passed
		// to listeners and checked below.
		String result = "";
		boolean timeoutFlag=false;
		try {
			result = this.connection.getReader().readUntil(endStr, timeout);
		} catch (RiipTimeoutException exp) {
			// On a timeout the partial text is kept and returned instead of an empty string.
			result = exp.getTextRead();
			timeOutError(endStr, result, timeout);
			timeoutFlag=true;
		} catch (Exception exp) {
			LOGGER.error("接收失败", exp);
		}

		fireStringReceivedEvent(result);

		// The prompt test is a substring test, e.g. "login:" matches on "gin" and "Username:" on
		// "name".
		if (isWelcomeMessage(endStr)) {
			welcomeMessage.append(result);
		} 

		// Example: after Send("show ver\r\n"), lastCmd is "show ver"; a result lacking that text
		// is logged with the end string and at most 100 characters of the result.
		discoreError(endStr, result,timeoutFlag);

		// Cleared so that later reads with no new Send skip the echo check.
		lastCmd = ""; 

		return result;
	}

	/**
	 * @param endStr当前的提示符也就是下一条命令
	 * @param result结果
	 * @param timeoutFlag超时标志
	 */
	private void discoreError(String endStr, String result,boolean timeoutFlag) {
		if(timeoutFlag)return;
		if(lastCmd.equals(""))return;
		if(!result.contains(lastCmd)){//discover error by last cmd found
			 LOGGER.error("命令和命令的结果不一致..."+  
					 "\r\n	cmd:"+lastCmd+
					 "\r\n	endStr:"+endStr+
					 "\r\n	result:"+StringUtils.abbreviate(result, 100)
					 );

		}
	}

	/**
	 * 读取超时提示
	 * @param endStr
	 * @param result
	 * @param timeout
	 */
	private void timeOutError(String endStr, String result, int timeout) {
		// Logs only when a command is pending and timeout is above 2, so short probing reads that
		// time out stay quiet.
		if(StringUtils.isNotBlank(lastCmd)&&timeout>2)
			LOGGER.error("超时读取! "+  
					"\r\n	cmd:"+lastCmd+"  截止文本："+endStr+
					"\r\n	result(已读取):"+StringUtils.abbreviate(result, 20)
					);

	}

	/**
	 * 从文本流找第一次出现的，命令或者提示符 的索引值
	 * 
	 * @param endStrs数组的命令或者提示符
	 * @param timeout超时
	 * @return 当前第几条命令或者第几个提示符，出错返回0
	 */
	public int WaitForStrings(String[] endStrs, int timeout) {
		try {
			ReadUntilStrsResult result = this.connection.getReader()
					.readUntilStrs(endStrs, timeout);
			fireStringReceivedEvent(result.getText());
			
			if(isWelcomeMessage(endStrs)){
				welcomeMessage.append(result.getText()); 
			}
			// On success this is the index reported by readUntilStrs; any exception is logged and
			// yields 0.
			return result.getIndex();
		} catch (Exception exp) {
			LOGGER.error("读取失败", exp);
		}

		return 0;
	}

	/**
	 * 从文本流找第一次出现的，命令或者提示符
	 * 
	 * @param endStrs
	 *            数组的命令或者提示符
	 * @param timeout
	 *            超时
	 * @return ReadUntilStrsResult 第几条命令或者提示字符串、文本流内容
	 */
	public ReadUntilStrsResult WaitObjectForStrings(String[] endStrs,
			int timeout) {
		try {
			ReadUntilStrsResult result = this.connection.getReader()
					.readUntilStrs(endStrs, timeout);
			fireStringReceivedEvent(result.getText());
			return result;
		} catch (RiipTimeoutException exp) {
			LOGGER.error("读取超时", exp);
			// Unlike WaitForStrings, a timeout gives index -1 plus the text read so far; unchecked
			// exceptions are not caught here.
			return new ReadUntilStrsResult(-1, exp.getTextRead());
		}catch (RiipReceiveException e) {
			LOGGER.error("接收异常", e);
			return new ReadUntilStrsResult(-1, "");
		}
	}

	/**
	 * 读取第一次出现的提示符
	 * 
	 * @param endStr
	 * @param timeout
	 * @return
	 */
	public int WaitForString(String endStr, int timeout) {
		try {
			String result = this.connection.getReader().readUntil(endStr,
					timeout);
			fireStringReceivedEvent(result);

			// Returns -1 when the text contains endStr and 0 when it does not.
			if (!result.contains(endStr)) {
				return 0;
			}

			return -1;
		} catch (RiipTimeoutException exp) {
			// A timeout still gives listeners the partial text but returns 0; other exceptions are
			// dropped silently.
			fireStringReceivedEvent(exp.getTextRead());
		} catch (Exception exp) {
		}

		return 0;
	}

	/**
	 * Never cleared, so it grows with each matching read made over the life of this Screen.
	 */
	public String getWelcomeMessage() {
		return this.welcomeMessage.toString();
	}

	public void addStringReceivedListener(StringReceivedListener listener) {
		if (listeners == null)
			listeners = new HashSet();
		listeners.add(listener);
	}

	protected void fireStringReceivedEvent(String str) {
		if (listeners == null)
			return;

		notifyListeners(new StringReceivedEvent(this, str));
	}

	private void notifyListeners(StringReceivedEvent event) {
		for (Iterator iter = listeners.iterator(); iter.hasNext();) {
			StringReceivedListener listener = (StringReceivedListener) iter
					.next();
			listener.handle(event);
		}
	}
 
	/**
	 * True when any end string contains "gin" or "name", the same test as the single-string
	 * version below.
	 */
	private boolean isWelcomeMessage(String[] endStrs) {
		boolean flag = Arrays.asList(endStrs).stream().anyMatch(endStr->{
			if(endStr.contains("gin")||endStr.contains("name")){
			   return true;}
			else{
			   return false;
			}
		});
		
		return flag;
	} 

	private boolean isWelcomeMessage(String endStr) {
		 if(endStr.contains("gin")||endStr.contains("name")){
			 return true;
		 }else{
			 return false;
		 } 
	}
}
