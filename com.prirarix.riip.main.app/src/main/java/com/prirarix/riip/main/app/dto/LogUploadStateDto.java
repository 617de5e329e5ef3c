/*
 * Carries three plain values: a boolean state, an int score and a date kept as a String, so
 * whoever sets it chooses the date format. Unset fields read as false, 0 and null.
 */
package com.prirarix.riip.main.app.dto;

public class LogUploadStateDto {

	private boolean logUploadState;
	private int logLatestScore;
	private String logUploadDate;

	public boolean getLogUploadState() {
		return logUploadState;
	}

	public void setLogUploadState(boolean logUploadState) {
		this.logUploadState = logUploadState;
	}

	public int getLogLatestScore() {
		return logLatestScore;
	}

	public void setLogLatestScore(int logLatestScore) {
		this.logLatestScore = logLatestScore;
	}

	public String getLogUploadDate() {
		return logUploadDate;
	}

	public void setLogUploadDate(String logUploadDate) {
		this.logUploadDate = logUploadDate;
	}

}
