package com.prirarix.riip.firmwareupgrade.core.domain.event;

import java.util.EventObject;

/**
 * 升级步骤的进度事件
 * 
 *
 */
public class UpgradeProgressEvent extends EventObject {

	/** uid */
	private static final long serialVersionUID = 5518023644719L;

	/** 进度(0-100) */
	private int progress;

	/** 进度信息 */
	private String message;

	/**
	 * 构造
	 * 
	 * @param source
	 *            源（升级任务或升级模板）
	 * @param progress
	 *            进度
	 * @param message
	 *            进度信息
	 */
	public UpgradeProgressEvent(Object source, int progress, String message) {
		// A null source makes EventObject throw IllegalArgumentException.
		super(source);
		// Callers must keep progress within 0-100. It is stored as given, so 150 stays 150.
		this.progress = progress;
		this.message = message;
	}
}
