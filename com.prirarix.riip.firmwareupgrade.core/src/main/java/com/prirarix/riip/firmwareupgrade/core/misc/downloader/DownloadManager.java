/*
 * Keeps one shared registry of download tasks keyed by task id and runs each task on a fixed pool
 * of four threads, so at most four downloads proceed at once and later ones queue. Removing or
 * restarting a task that is still downloading is deferred: a cancelled-event listener is attached,
 * the task is cancelled, and the map change happens inside that listener once the worker stops.
 */
package com.prirarix.riip.firmwareupgrade.core.misc.downloader;

import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadCancelledEvent;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.event.DownloadCancelledEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
  private static DownloadManager instance = new DownloadManager();

  public static DownloadManager getInstance() {
    return instance;
  }

  private DownloadManager() {}

  /**
   * Keyed by task id, which defaults to the file name, so adding a second task for the same file
   * replaces the earlier entry while both may still run.
   */
  private ConcurrentHashMap<String, DownloadTask> taskMap = new ConcurrentHashMap<String, DownloadTask>();
  private ExecutorService threadPool = Executors.newFixedThreadPool(4);

  public void addTask(DownloadTask task) {
    taskMap.put(task.getTaskId(), task);
    threadPool.execute(task);
  }

  public void removeTask(DownloadTask task) {
    if (task.getState() == DownloadTaskState.DOWNLOADING) {
      // The listener runs on the worker thread only when run() reaches the next chunk boundary, so
      // the entry stays listed until then.
      task.addDownloadCancelledEventListener(new DownloadCancelledEventListener() {
        @Override
        public void handle(DownloadCancelledEvent event) {
          taskMap.remove(task.getTaskId());
        }
      });
      task.cancel();
    } else {
      taskMap.remove(task.getTaskId());
    }
  }

  public void cancelTask(DownloadTask task) {
    task.cancel();
  }

  /**
   * 断点续传
   */
  public void resumeTask(DownloadTask task) {
    DownloadTask newTask =
        new DownloadTask(task.getUrl(), task.getFile(), task.getResumptionPoint());
    // Only file-check listeners carry over; the old task's progress and cancel listeners are
    // cleared and not re-attached.
    newTask.fileCheckedListeners.addAll(task.fileCheckedListeners);
    task.removeAllListners();
    taskMap.remove(task.getTaskId());
    addTask(newTask);
  }

  public void reDoTask(DownloadTask task) {
    // The two-argument constructor sets resumptionPoint to -1, so every chunk is fetched again
    // over the existing file.
    DownloadTask newTask = new DownloadTask(task.getUrl(), task.getFile());
    newTask.fileCheckedListeners.addAll(task.fileCheckedListeners);
    if (task.getState() == DownloadTaskState.DOWNLOADING) {
      task.addDownloadCancelledEventListener(new DownloadCancelledEventListener() {
        @Override
        public void handle(DownloadCancelledEvent event) {
          task.removeAllListners();
          taskMap.remove(task.getTaskId());
          addTask(newTask);
        }
      });
      task.cancel();
    } else {
      taskMap.remove(task.getTaskId());
      addTask(newTask);
    }
  }

  public DownloadTask getTask(String taskId) {
    return taskMap.get(taskId);
  }

  public List<DownloadTask> getTaskList() {
    List<DownloadTask> taskList = new ArrayList<>();
    for (DownloadTask item : taskMap.values()) {
      taskList.add(item);
    }
    return taskList;
  }
}
