/*
 * Extends a task result with three server-side log fields held as strings. State, score and date
 * therefore stay in whatever text form the caller gives and are not parsed here.
 */
package com.prirarix.riip.main.app.domain;

import com.prirarix.riip.core.misc.TaskResult;

/**
 * 任务结果，附带其日志在服务器上的上传状态、最新分数和上传时间
 */
public class TaskResultWithUploadState extends TaskResult {

    /**
     * Null until set; none of the three fields has a default.
     */
    private String logUploadState;
    private String logLatestScore;
    private String logUploadDate;

    public String getLogUploadState() {
        return logUploadState;
    }

    public void setLogUploadState(String logUploadState) {
        this.logUploadState = logUploadState;
    }

    public String getLogLatestScore() {
        return logLatestScore;
    }

    public void setLogLatestScore(String logLatestScore) {
        this.logLatestScore = logLatestScore;
    }

    public String getLogUploadDate() {
        return logUploadDate;
    }

    public void setLogUploadDate(String logUploadDate) {
        this.logUploadDate = logUploadDate;
    }
}
