package com.prirarix.riip.firmwareupgrade.core.domain.event;

import java.util.EventObject;

/**
 * 升级步骤的输出信息的事件
 * 
 *
 */
public class UpgradeOutputEvent extends EventObject {

	/** uid */
	private static final long serialVersionUID = 7432197650211L;

	/** 输出信息 */
	private String message;

	/**
	 * 构造
	 * 
	 * @param source
	 *            源（升级任务）
	 * @param message
	 *            输出信息
	 */
	public UpgradeOutputEvent(Object source, String message) {
		// EventObject throws IllegalArgumentException for a null source, so the upgrade task
		// passed in must not be null.
		super(source);
		// May be null; stored unchanged.
		this.message = message;
	}

	/**
	 * 获得输出信息
	 * 
	 * @return 输出信息
	 */
	public String getMessage() {
		return message;
	}
}
