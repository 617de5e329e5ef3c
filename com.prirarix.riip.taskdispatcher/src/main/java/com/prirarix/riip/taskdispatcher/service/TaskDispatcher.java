/*
 * Runs task packages through a singleton: addTaskPackage stores a package by ID, feeds its tasks
 * to threadPool from a helper thread and posts a begin event on the shared bus. An inner
 * subscriber decrements the running-package counter on each end event and passes tasks whose
 * collection finished, if active or cancelling, to threadPool2. start must run before packages are
 * added, since it creates both pools.
 */
package com.prirarix.riip.taskdispatcher.service;

import com.google.common.eventbus.Subscribe;
import com.prirarix.riip.taskdispatcher.domain.OnlineTask;
import com.prirarix.riip.taskdispatcher.domain.Task;
import com.prirarix.riip.taskdispatcher.domain.TaskPackage;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.event.CollectFinishedEvent;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;
import com.prirarix.riip.taskdispatcher.event.TaskPackageBeginEvent;
import com.prirarix.riip.taskdispatcher.event.TaskPackageEndEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务调度类
 *
 */
public class TaskDispatcher {
    // 任务包集合，以任务包ID为键，未实现FIFO功能
    private HashMap<String, TaskPackage> taskPackageMap = new HashMap<String, TaskPackage>();

    // 任务线程池
    private ExecutorService threadPool;


    /**
     * Sized cores + 1 in start, e.g. 5 on four cores; fed only by handle1.
     */
    private ExecutorService threadPool2;

    /**
     * Packages added but not yet ended: raised in addTaskPackage, lowered on each
     * TaskPackageEndEvent.
     */
    private static AtomicInteger isRunTaskCounts = new AtomicInteger(0);

    // 单例实例
    private static TaskDispatcher instance = new TaskDispatcher();

    // 禁用默认构造器
    private TaskDispatcher() {
        // 注册事件订阅
        EventBusUtil.getEventBus().register(new EventHandler());
    }

    /**
     * 单例获取
     * @return 单例实例
     */
    public static TaskDispatcher getInstance() {
        return instance;
    }

    /**
     * 启动
     */
    public void start() {
        // 线程数 = CPU核数 / (1 - 阻塞系数)
        int threadNum = (int) (Runtime.getRuntime().availableProcessors() / 0.050000000000000044);
        // On four cores, 4 / 0.050000000000000044 is just under 80, so the cast gives 79 threads.
        threadPool = Executors.newFixedThreadPool(threadNum);
        threadPool2 = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
    }
    /**
     * 按给定比例重建任务线程池，有任务运行时不重建
     */
    public boolean startByConfig(double rate) {
        if(isExistTask()){
            return false;
        }
        if(threadPool!=null){
            // The old pool still finishes its queued tasks but accepts no new ones.
            threadPool.shutdown();
        }
        threadPool=null;
        int threadNum = (int) (Runtime.getRuntime().availableProcessors() / 0.050000000000000044);
        // Rate 0.5 on four cores gives 79 * 0.5 = 39.5, truncated to 39; a result below 1 makes
        // newFixedThreadPool throw IllegalArgumentException.
        threadNum = (int) (threadNum * rate);
        threadPool = Executors.newFixedThreadPool(threadNum);
        System.out.println("当前运行线程数:"+((ThreadPoolExecutor)threadPool).getMaximumPoolSize());
        return true;
    }

    /**
     * 停止，释放资源
     */
    public void stop() {
        threadPool.shutdown();
        threadPool2.shutdown();
    }
    /**
     * 判断是否有任务
     */
    public boolean isExistTask(){
        return this.isRunTaskCounts.get()==0?false:true;
    }
    /**
     * 添加任务包
     * @param taskPackage
     */
    public void addTaskPackage(final TaskPackage taskPackage) {
        // Counted before any submission, so isExistTask reports work while tasks are still being
        // fed to the pool.
        this.isRunTaskCounts.getAndIncrement();
        taskPackageMap.put(taskPackage.getTaskPackageId(), taskPackage);
        // A separate thread does the submitting, so the caller does not wait through the 100 ms
        // pauses.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Task task : taskPackage.getTaskItems()) {
                    threadPool.execute(task);//将任务交给线程池来驱动，非阻塞执行
                    // Each OnlineTask delays the next submission by 100 ms; ten online tasks take
                    // about a second to submit.
                    if (task instanceof OnlineTask) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
        // Guava's EventBus calls subscribers on this posting thread, possibly before all tasks
        // have been submitted.
        EventBusUtil.getEventBus().post(new TaskPackageBeginEvent(taskPackage.getTaskPackageId(), taskPackage.getBeginTime()));
    }

    /**
     * 移除已存在的任务包
     *
     * @param taskPackageId 任务包Id
     */
    public void removeTaskPackage(String taskPackageId) {
        // An unknown ID yields null here, and the next line then throws NullPointerException.
        TaskPackage taskPackage = getTaskPackage(taskPackageId);
        for (Task p : taskPackage.getTaskItems()) {
            p = null;
        }
        // Clears the list from getTaskItems and drops the map entry; the running-package counter
        // is left unchanged.
        taskPackage.getTaskItems().clear();
        taskPackageMap.remove(taskPackageId);
        taskPackage = null;
    }

    /**
     * 获取任务包
     * @param taskPackageId
     * @return
     */
    public TaskPackage getTaskPackage(String taskPackageId) {
        if (taskPackageMap.containsKey(taskPackageId)) {
            return taskPackageMap.get(taskPackageId);
        }
        return null;
    }

    /**
     * 获取当前任务包列表
     * @return  List<TaskPackage> 任务包列表
     */
    public List<TaskPackage> getTaskPackages() {
        // A new list, so sorting leaves the map alone; the order comes from TaskPackage's
        // compareTo.
        List<TaskPackage> taskPackages = new ArrayList<>();
        for (TaskPackage item : taskPackageMap.values()) {
            taskPackages.add(item);
        }
        Collections.sort(taskPackages);
        return taskPackages;
    }

    /**
     * 事件订阅处理，注意：该类为内部类，所订阅的事件由Google Guava实现
     */
    private class EventHandler {

        @Subscribe
        public void handleTaskPackageEndEvent(TaskPackageEndEvent event) {
            isRunTaskCounts.getAndDecrement();
            // %tT prints the begin time as hours:minutes:seconds; %,d groups digits, e.g. 1,234.
            System.out.println(String.format("任务完成，任务包id为%s：开始时间%tT 耗时(s):%,d", event.getTaskPackageId(), event.getBeginTime(), event.getElapsedSeconds()));
        }

        /**
         * Tasks in other states, such as COMPLETED or CANCELED, are not run again.
         */
        @Subscribe
        public void handle1(CollectFinishedEvent event){
            // 采集完成后才被取消的任务（取消中）也交给规则线程，由它以"取消"结束
            if(event.getTask().getState()== TaskState.ACTIVE || event.getTask().getState()== TaskState.CANCELLING){
                threadPool2.execute(event.getTask());
            }
        }

    }


}
