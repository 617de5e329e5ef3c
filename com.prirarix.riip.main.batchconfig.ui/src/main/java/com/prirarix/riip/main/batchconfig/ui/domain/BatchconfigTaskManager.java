/*
 * Keeps a single process-wide registry of configuration task packages, keyed by package id, and
 * runs their tasks on a shared pool of 50 threads. Adding a package registers it, then hands each
 * of its tasks to the pool from a separate thread, so the caller returns at once. The map is
 * concurrent, so lookups and removals may run while tasks execute.
 */
package com.prirarix.riip.main.batchconfig.ui.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BatchconfigTaskManager {

    private static BatchconfigTaskManager instance = new BatchconfigTaskManager();

    public static BatchconfigTaskManager getInstance() {
        return instance;
    }

    ConfigTaskPackage ConfigTaskPackage = null;

    private int progress = 0;

    private int taskCount = 0;

    private BatchconfigTaskManager() {

    }

    private ConcurrentHashMap<String, ConfigTaskPackage> taskMap = new ConcurrentHashMap<String, ConfigTaskPackage>();

    private ExecutorService threadPool = Executors.newFixedThreadPool(50);

    public void addConfigTaskPackage(final ConfigTaskPackage configTaskPackage) {
        // A package whose id is already present replaces the earlier entry without cancelling that
        // entry's tasks.
        taskMap.put(configTaskPackage.getTaskPackageId(), configTaskPackage);
        System.out.println("执行批量配置任务,任务ID:" + configTaskPackage.getTaskPackageId());
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ConfigTask configTask : configTaskPackage.getTaskItems()) {
                    threadPool.execute(configTask);
                }
            }

        }).start();
    }

    public void removeTask(ConfigTask task) {
        task.cancel();
        // Removes the whole package the task belongs to, not just this task.
        taskMap.remove(task.getTaskPackageId());
    }

    public void removeTaskById(String id) {
        taskMap.remove(id);
    }

    public void cancelTask(ConfigTask task) {
        task.cancel();
    }

    public ConfigTaskPackage getTask(String taskId) {
        return taskMap.get(taskId);
    }

    public List<ConfigTaskPackage> getTaskList() {
        // Returns a fresh list, so callers may change it without touching the registry.
        List<ConfigTaskPackage> taskList = new ArrayList<>();
        for (ConfigTaskPackage item : taskMap.values()) {
            taskList.add(item);
        }
        return taskList;
    }

}
