/*
 * Collects a device's output live over a connection given by a URI. collect logs in with the
 * plugin's driver script, runs each collect template item in order, appends all output to one
 * buffer, and at the end converts that buffer into collect-result.xml in the task directory.
 * Failing items become ErrorRule entries and the loop goes on. When patternDetection judges an
 * executeWith item to have failed, it records that command prefix and reruns the whole collection,
 * skipping every script that starts with a recorded prefix.
 */
package com.prirarix.riip.taskdispatcher.domain;

import com.prirarix.riip.core.exception.RiipScriptException;
import com.prirarix.riip.core.io.RiipDebugOutputStream;
import com.prirarix.riip.core.misc.ErrorRule;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedEvent;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedListener;
import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.core.utils.URIUtil;
import com.prirarix.riip.plugin.domain.CollectItem;
import com.prirarix.riip.plugin.domain.CollectTemplate;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.taskdispatcher.utils.CRTLogUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineTask extends Task {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(OnlineTask.class);
	private URI uri;
	private CollectService collectService;
	/**
	 * Prefixes kept across nested collect calls, so each restart skips every prefix found so far.
	 */
	private List<String> errorCommandList = new ArrayList<String>();
	private String hostName;
	/**
	 * Group 1 is the text before the marker on the first matching line; . does not cross line
	 * breaks.
	 */
	private Pattern hostNamePattern = Pattern.compile("(.+)!---mark _pluginId_");
	private Pattern methodPattern = Pattern.compile("(executeWith.+?)\\(.+");

	public OnlineTask(String taskId, String pluginId, TaskOptions taskOptions,
			URI uri) {
		super(taskId, pluginId, taskOptions);
		this.uri = uri;
		this.taskResult
				.setTaskTypeAdditionalInfo(URIUtil.getStringWithoutAuth(uri));
	}

	private RiipDebugOutputStream debugOutput = null;

	@Override
	public void collect() throws Exception {

		String collectHeaderScript = PluginLoader.getInstance()
				.getCollectHeaderScript(pluginId);
		String driverScript = PluginLoader.getInstance().getDriver(pluginId)
				.getScript();
		CollectTemplate collectTemplate = PluginLoader.getInstance()
				.getCollectTemplate(pluginId);

		StringBuilder sb = new StringBuilder();
		CollectItem collectItem = new CollectItem();
		// Holds this call's own service for the finally block, because a nested collect replaces
		// the collectService field.
		CollectService session = null;
		try {
			collectService = new CollectService(uri);
			session = collectService;
			debugOutput();
			collectService.loadHeaderScript(collectHeaderScript);
			boolean isLogined = collectService.login(driverScript);
			if (!isLogined) {
				throw new Exception("登录失败");
			}
			this.progress = 10;

			try {
				collectService.eval("initHostName()");
			} catch (RiipScriptException e) {
				LOGGER.error("initHostName not define!", e);
			}

			for (int i = 0; i < collectTemplate.getCollectItems().size(); i++) {
				if (canceled) {
					throw new CancellationException("取消");
				}
				collectItem = (CollectItem) collectTemplate.getCollectItems().get(i);
				boolean isSkip = false;
				for (String errorCommand : this.errorCommandList) {
					if (collectItem.getScript().startsWith(errorCommand)) {
						isSkip = true;
					}
				}

				if (!isSkip) {
					try {
						String resultTemp = collectService.collect(collectItem
								.getScript());
						sb.append(resultTemp);
						boolean flag = patternDetection(collectItem, sb);
						// The nested collect has already rerun everything and written the XML, so
						// this call stops here. Returning also skips the write below, leaving the
						// nested result in place, while the finally still logs this session out.
						if (flag) {
							return;
						}
					} catch (Exception exp) {
						// 采集脚本执行失败时，把脚本和错误原因记入错误列表
						String errorMessage = exp.getMessage() == null ? exp
								.toString() : exp.getMessage();
						String errorCause = exp.getCause() == null ? "" : exp
								.getCause().toString();
						ErrorRule errorRule = new ErrorRule(pluginId,
								collectItem.getScript(), errorMessage,
								errorCause);

						taskResult.getTaskErrorList().add(errorRule);
						LOGGER.debug(
								"执行collect脚本异常,脚本为：" + collectItem.getScript(),
								exp);
						// 继续执行下面的命令
					}
					// 10~80 占70%*por
					int progress = (int) (Math.round((i + 1) * 100
							/ collectTemplate.getCollectItems().size() * 0.7) + 10);
					// The value above divides integers before scaling. With 3 items, the first
					// gives 100/3=33, and 33*0.7=23.1 rounds to 23, plus 10 = 33. The last gives
					// 100*0.7+10 = 80.
					this.progress = progress;// 任务进度，采集70%，检查20%
				}

			}

		} catch (CancellationException exp) {
			// Rethrown unwrapped so Task.run can tell cancellation apart and mark the task
			// CANCELED.
			throw exp;
		} catch (Exception exp) {
			throw new Exception(exp.getMessage() + "采集项:"
					+ collectItem.getScript(), exp);
		} finally {
			if (session != null) {
				System.out.println("采集服务退出");
				session.logout();
			}
		}// end try

		File xmlFile = new File(taskDir.getPath() + "/collect-result.xml");
		CRTLogUtil.convert2XmlFile(sb.toString(), xmlFile);
	}

	/**
	 * Does nothing without a debug stream; otherwise each received string is written as
	 * platform-charset bytes, and write errors are printed without stopping collection.
	 */
	private void debugOutput() {
		if (debugOutput != null) {
			collectService.addStringReceviedListener(new StringReceivedListener(){

				@Override
				public void handle(StringReceivedEvent event) {
					String result = event.getResult();
					try {
						debugOutput.write(result.getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}});
		}
	}

	/**
	 * Returns true only after recording an error and rerunning collect. It acts on scripts
	 * starting with executeWith but not executeWithTag, and only when a host name is known and the
	 * output so far does not end with it. The error text is the last five output lines joined with
	 * no separator.
	 */
	private boolean patternDetection(CollectItem collectItem, StringBuilder sb)
			throws Exception {
		String script = collectItem.getScript();
		if (script.startsWith("executeWith")
				&& !script.startsWith("executeWithTag")) {
			this.hostName = getHostName(sb);
			if (StringUtils.isNotBlank(this.hostName)
					&& !sb.toString().endsWith(hostName)) {
				Matcher matcher = this.methodPattern.matcher(script);
				if (matcher.find()) {
					String commandPattern = matcher.group(1);
					this.errorCommandList.add(commandPattern);
					// 获取错误信息（最后5行回显）
					String[] lines = sb.toString().split("\r?\n");
					String echoStr = "";
					for (int i = Math.max(0, lines.length - 5); i < lines.length; i++) {
						echoStr += lines[i];
					}

					String errorMessage = echoStr;
					String errorCause = "模式进入错误";
					ErrorRule errorRule = new ErrorRule(pluginId,
							collectItem.getScript(), errorMessage, errorCause);

					taskResult.getTaskErrorList().add(errorRule);
					LOGGER.error(errorMessage + "\r\n" + errorCause);
					// Restarts with a new session and an empty buffer; the prefix just added makes
					// the failing item and any script starting with it skipped.
					collect();
					return true;
				}// end find
			}
		}
		return false;
	}

	/**
	 * Searches the output only while no name is cached; with nothing cached and no match it
	 * returns an empty string instead of null.
	 */
	private String getHostName(StringBuilder sb) {
		if (StringUtils.isBlank(this.hostName)) {
			Matcher matcher = this.hostNamePattern.matcher(sb.toString());
			if (matcher.find()) {
				String hostName = matcher.group(1);
				return hostName;
			}
		}
		return StringUtils.defaultString(this.hostName);
	}

	public void setDebugOutput(RiipDebugOutputStream debugOutput) {
		this.debugOutput = debugOutput;
	}

	public RiipDebugOutputStream getDebugOutput() {
		return debugOutput;
	}

}
