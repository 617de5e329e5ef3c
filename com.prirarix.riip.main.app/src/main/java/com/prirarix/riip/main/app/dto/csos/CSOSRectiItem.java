/*
 * One rectification item for upload: a name, details, a plan and the deducted score, all as text.
 * The four-argument constructor fills every field at once. The no-argument constructor plus the
 * setters build it step by step.
 */
package com.prirarix.riip.main.app.dto.csos;

/**
 * 上传到CSOS的整改项（问题项，Gson转为JSON）
 */
public class CSOSRectiItem {

	private String rectificationItem;
	private String rectificationItemDetails;
	private String rectificationItemPlan;
	/**
	 * The deducted score is text, so it is sent as a JSON string, not a number.
	 */
	private String rectiDeductScore;

	public CSOSRectiItem() {
	}

	public CSOSRectiItem(String rectificationItem, String rectificationItemDetails, String rectificationItemPlan,
			String rectiDeductScore) {
		this.rectificationItem = rectificationItem;
		this.rectificationItemDetails = rectificationItemDetails;
		this.rectificationItemPlan = rectificationItemPlan;
		this.rectiDeductScore = rectiDeductScore;
	}

	public void setRectificationItem(String rectificationItem) {
		this.rectificationItem = rectificationItem;
	}

	public void setRectificationItemDetails(String rectificationItemDetails) {
		this.rectificationItemDetails = rectificationItemDetails;
	}

	public void setRectificationItemPlan(String rectificationItemPlan) {
		this.rectificationItemPlan = rectificationItemPlan;
	}

	public void setRectiDeductScore(String rectiDeductScore) {
		this.rectiDeductScore = rectiDeductScore;
	}
}
