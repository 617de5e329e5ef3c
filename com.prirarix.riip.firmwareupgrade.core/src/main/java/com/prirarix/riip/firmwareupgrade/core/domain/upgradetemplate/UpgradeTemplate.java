/*
 * Base class for per-model firmware upgrade steps. Subclasses implement the device check, vty
 * setup, config backup, the upgrade command and the ping wait after restart. The class also gives
 * them a regex number extractor and a set of listeners that receive progress events built from a
 * percent and a message. Subclasses can poll the public isCanlled flag during long waits to abort.
 */
package com.prirarix.riip.firmwareupgrade.core.domain.upgradetemplate;

import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTask;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeProgressEvent;
import com.prirarix.riip.firmwareupgrade.core.domain.event.UpgradeProgressEventListener;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UpgradeTemplate {
	/**
	 * Cancellation flag set from outside; nothing in this class resets it, so once set it stays
	 * set for this instance.
	 */
	public boolean isCanlled = false;
	public abstract void checkDevice(CollectService collectService) throws Exception;
	public abstract void configVty(CollectService collectService) throws Exception;
	public abstract void backConfig();
	public abstract void runUpgradeCommand(CollectService collectService, String commandLine, UpgradeTask upgradeTask) throws Exception;
	public abstract void pingAfterRestart(String ip) throws Exception;
	
	
	/**
	 * Returns capture group 1 of the first match as a Float, for example "(\\d+.?\\d*)% used rate"
	 * on "45.5% used rate" gives 45.5. The no-match exception is thrown inside the try, so callers
	 * always get the conversion-failure wrapper, with the original as its cause.
	 */
	protected Float getNumber(String pattern, String text) throws Exception {
		String numberStr = "";
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(text);
		try {
			if (m.find()) {
				numberStr = m.group(1);
			} else {
				throw new Exception("抽取数字失败，模式不匹配。正则:" + pattern + "\n原始文本：" + text);
			}
			return Float.parseFloat(numberStr);
		} catch (Exception e) {
			throw new Exception("抽取数字失败，转换数字失败", e);
		}
	}
	
	//-----观察者模式
	//监听器列表
	private Set<UpgradeProgressEventListener> listeners = new HashSet<UpgradeProgressEventListener>();
	
	/**
	 * 添加监听器
	 * 
	 * @param listener 要添加的监听器
	 */
	public void addProgressEventListener(UpgradeProgressEventListener listener) {
		// Being a HashSet, adding the same listener twice keeps one entry, and notification order
		// is unspecified.
		listeners.add(listener);
	}
	
	/**
	 * 通知监听列表有新事件
	 * 
	 * @param percent
	 *            进度
	 * @param message
	 *            进度信息
	 */
	protected void fireProgressEventEvent(int percent, String message) {
		if (listeners == null) {
			return;
		}

		notifyListeners(new UpgradeProgressEvent(this, percent, message));
	}
	
	/**
	 * 挨个通知
	 * 
	 * @param e
	 *            事件信息
	 */
	private void notifyListeners(UpgradeProgressEvent e) {
		// A listener that throws stops the notification of any listeners after it.
		for (UpgradeProgressEventListener listener : listeners) {
			listener.handle(e);
		}
	}
	
	
}
