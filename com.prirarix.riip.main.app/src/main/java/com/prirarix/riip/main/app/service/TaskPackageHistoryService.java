/*
 * Service over the task package history DAO, created through Eclipse DI. It forwards each call
 * unchanged, except that a scene is turned into its enum name for the lookup.
 */
package com.prirarix.riip.main.app.service;

import com.prirarix.riip.main.app.dao.TaskPackageHistoryDao;
import com.prirarix.riip.main.app.domain.TaskPackageHistory;
import com.prirarix.riip.main.app.domain.TaskPackageScene;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class TaskPackageHistoryService {

    @Inject
    private TaskPackageHistoryDao taskPackageHistoryDao;

    /**
     * No id is generated here, so the history must already carry its package id.
     */
    public boolean insert(TaskPackageHistory history) {
        return taskPackageHistoryDao.insert(history);
    }

    public boolean deleteByPrimaryKey(String id) {
        return taskPackageHistoryDao.deleteByPrimaryKey(id);
    }

    /**
     * 删除开始时间早于date的任务包记录
     *
     * @param date 格式为yyyy-MM-dd HH:mm:ss
     */
    public boolean deleteRecordBefore(String date) {
        return taskPackageHistoryDao.deleteRecordBefore(date);
    }

    public boolean updateByPrimaryKey(TaskPackageHistory history) {
        return taskPackageHistoryDao.updateByPrimaryKey(history);
    }

    /**
     * 查询某一场景的任务包记录，新的在前
     */
    public List<TaskPackageHistory> selectByTaskPackageScene(TaskPackageScene scene) {
        // The enum name is the lookup key, so renaming a TaskPackageScene constant stops older
        // rows from matching. A null scene throws NullPointerException.
        return taskPackageHistoryDao.selectByScene(scene.name());
    }
}
