/*
 * One risk item for upload, shaped like the rectification item. Its four text fields are set
 * through the full constructor or one by one through the setters.
 */
package com.prirarix.riip.main.app.dto.csos;

/**
 * 上传到CSOS的风险项（Gson转为JSON）
 */
public class CSOSRiskItem {

	private String riskItem;
	private String riskItemDetail;
	private String riskItemPlan;
	/**
	 * The score is text and is sent as a JSON string.
	 */
	private String riskDeductScore;

	public CSOSRiskItem() {
	}

	public CSOSRiskItem(String riskItem, String riskItemDetail, String riskItemPlan, String riskDeductScore) {
		this.riskItem = riskItem;
		this.riskItemDetail = riskItemDetail;
		this.riskItemPlan = riskItemPlan;
		this.riskDeductScore = riskDeductScore;
	}

	public void setRiskItem(String riskItem) {
		this.riskItem = riskItem;
	}

	public void setRiskItemDetail(String riskItemDetail) {
		this.riskItemDetail = riskItemDetail;
	}

	public void setRiskItemPlan(String riskItemPlan) {
		this.riskItemPlan = riskItemPlan;
	}

	public void setRiskDeductScore(String riskDeductScore) {
		this.riskDeductScore = riskDeductScore;
	}
}
