/*
 * Runs state-contrast tasks on two fixed thread pools shared through one process-wide instance.
 * Each add method counts one running package and hands its list to a fresh thread that submits
 * every task to the first pool, so the caller returns at once; the package end event on the shared
 * event bus lowers the count again. Tasks that report collection finished and are still active are
 * passed to the second pool. startByConfig replaces the first pool only while the count is zero.
 */
package com.prirarix.riip.main.app.statecontrast.service;

import com.google.common.eventbus.Subscribe;
import com.prirarix.riip.main.app.statecontrast.domain.task.Task;
import com.prirarix.riip.main.app.statecontrast.domain.task.TaskFileContrast;
import com.prirarix.riip.main.app.statecontrast.domain.task.TaskSecond;
import com.prirarix.riip.main.app.statecontrast.dto.StateContrastVo;
import com.prirarix.riip.taskdispatcher.domain.TaskPackage;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.main.app.statecontrast.domain.event.CollectFinishedEvent;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;
import com.prirarix.riip.taskdispatcher.event.TaskPackageEndEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public class ContrastTaskDispatcher {

    private HashMap<String, TaskPackage> taskPackageMap = new HashMap<String, TaskPackage>();
    private ExecutorService threadPool;//线程池
    private ExecutorService threadPool2;

    /**
     * Static running-package count: raised once per add call, not once per task, and lowered once
     * per TaskPackageEndEvent; isExistTask is true whenever it is non-zero.
     */
    private static AtomicInteger isRunTaskCounts = new AtomicInteger(0);

    private ContrastTaskDispatcher() {
        // Registers the handler on the shared bus so package-end and collect-finished events reach
        // this instance.
        EventBusUtil.getEventBus().register(new EventHandler());
        double current;//当前 采集:解析 线程比例。
        current = 0.95;
        // Dividing by 0.05 gives about twenty threads per available processor for the first pool;
        // the second pool gets one more thread than the processor count.
        int threadNum = (int) (Runtime.getRuntime().availableProcessors() / (1 - current));
        threadPool = Executors.newFixedThreadPool(threadNum);
        threadPool2 = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
    }

    private static ContrastTaskDispatcher instance = new ContrastTaskDispatcher();

    public static ContrastTaskDispatcher getInstance() {
        return instance;
    }

    public void start() {
    }

    //按配置比例重建任务线程池，存在运行中任务时不重建。
    public boolean startByConfig(double arg) {
        if (isExistTask() != false) {
            return false;
        }
        this.threadPool = null;
        double current = 0.95;
        int threadNum = (int) (Runtime.getRuntime().availableProcessors() / (1 - current));
        current = arg;
        // The default size is scaled by arg and truncated, so arg 0.5 roughly halves it; a result
        // below one makes newFixedThreadPool throw IllegalArgumentException.
        threadNum = (int) (threadNum * current);
        this.threadPool = Executors.newFixedThreadPool(threadNum);
        System.out.println("当前运行线程数:" + ((ThreadPoolExecutor) this.threadPool).getMaximumPoolSize());
        return true;
    }

    public void stop() {
        threadPool.shutdown();
        threadPool2.shutdown();
    }

    /**
     * 判断当前 是否存在任务
     * @return 存在运行中的任务时为true
     */
    public boolean isExistTask() {
        return (isRunTaskCounts.get() == 0) ? false : true;
    }

    /**
     * 添加采集任务
     * @param voList
     */
    public void addTaskPackage(final List<StateContrastVo> voList) {
        isRunTaskCounts.getAndIncrement();
        // Submitting from a separate thread keeps the caller from blocking; the pool field is read
        // when this thread runs, not when the method is called.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (StateContrastVo scv : voList) {
                    Task task = scv.getTaskItem();
                    threadPool.execute(task);
                }
            }
        });
        t.start();
    }
    public void addTaskSecond(final List<StateContrastVo> voList) {
        isRunTaskCounts.getAndIncrement();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (StateContrastVo scv : voList) {
                    TaskSecond task = scv.getTaskSecond();
                    threadPool.execute(task);
                }
            }
        });
        t.start();
    }

    /**
     * 添加文件对比任务
     * @param voList
     */
    public void addTaskFileContrast(final List<StateContrastVo> voList) {
        isRunTaskCounts.getAndIncrement();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (StateContrastVo scv : voList) {
                    TaskFileContrast task = scv.getTaskFileContrast();
                    threadPool.execute(task);
                }
            }
        });
        t.start();
    }

    /**
     * Returns null when no package is stored under the id.
     */
    public TaskPackage getTaskPackage(String taskPackageId) {
        if (taskPackageMap.containsKey(taskPackageId)) {
            return taskPackageMap.get(taskPackageId);
        }
        return null;
    }

    public List<TaskPackage> getTaskPackages() {
        List<TaskPackage> taskPackages = new ArrayList<>();
        for (TaskPackage item : taskPackageMap.values()) {
            taskPackages.add(item);
        }
        // Sorting uses TaskPackage's natural ordering on a new list, so callers can change the
        // result without touching the map.
        Collections.sort(taskPackages);
        return taskPackages;
    }

    private class EventHandler {
        @Subscribe
        public void handleTaskPackageEndEvent(TaskPackageEndEvent event) {
            isRunTaskCounts.getAndDecrement();//执行完将count--
            // %tT prints the begin time as hours:minutes:seconds and %,d groups the elapsed
            // seconds with separators.
            System.out.println(String.format("任务完成，任务包id为%s：开始时间%tT 耗时(s):%,d", event.getTaskPackageId(), event.getBeginTime(), event.getElapsedSeconds()));
        }

        @Subscribe
        public void handle1(CollectFinishedEvent event) {
            // Tasks in any state other than ACTIVE are dropped here and never reach the second
            // pool.
            if (event.getTask().getState() == TaskState.ACTIVE) {//要执行的状态良好的任务
                threadPool2.execute(event.getTask());
            }
        }
    }
}
