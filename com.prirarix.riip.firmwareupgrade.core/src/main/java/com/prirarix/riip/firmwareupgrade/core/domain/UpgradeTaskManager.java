/*
 * Keeps an eager singleton that registers upgrade tasks by task id and runs them on a shared
 * thread pool. A task stays queryable until removeTask cancels it and drops it from the map.
 */
package com.prirarix.riip.firmwareupgrade.core.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpgradeTaskManager {

    private static UpgradeTaskManager instance = new UpgradeTaskManager();

    public static UpgradeTaskManager getInstance() {
        return instance;
    }

    private UpgradeTaskManager() {

    }

    private ConcurrentHashMap<String, UpgradeTask> taskMap = new ConcurrentHashMap<>();
    /**
     * At most 50 upgrades run at once; further tasks wait in the pool's queue.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(50);

    /**
     * A task with an id already present replaces the earlier map entry, but both tasks still run.
     */
    public void addTask(UpgradeTask task) {
        taskMap.put(task.getTaskId(), task);
        threadPool.execute(task);
    }

    public void removeTask(UpgradeTask task) {
        task.cancel(); // 取消任务
        taskMap.remove(task.getTaskId());
    }

    /**
     * Unlike removeTask, the task stays in the map, so its final state and result remain
     * retrievable.
     */
    public void cancelTask(UpgradeTask task) {
        task.cancel();
    }

    public UpgradeTask getTask(String taskId) {
        return taskMap.get(taskId);
    }

    /**
     * Returns a new list, so callers can modify it without touching the map.
     */
    public List<UpgradeTask> getTaskList() {
        List<UpgradeTask> taskList = new ArrayList<>();
        for (UpgradeTask item : taskMap.values()) {
            taskList.add(item);
        }
        return taskList;
    }

}
