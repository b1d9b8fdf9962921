/*
 * Keeps at most one live schedule per task, using the task itself as the map key, so Runnables
 * that are equal share one slot. addCronTask cancels the old schedule before starting the new one,
 * removeCronTask cancels it and forgets it, and destroy cancels all of them at shutdown.
 */
package com.dorlerex.system.job.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * @description: 定时任务注册，每个任务（按配置 id 相等）只保留一个调度
 **/
@Component
public class DorlerexCronTaskRegistrar implements DisposableBean {
    /**
     * A concurrent map, so calls from several threads can register and remove tasks.
     */
    private final Map<Runnable, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>();

    @Autowired
    private TaskScheduler taskScheduler;

    public void addCronTask(Runnable task, String cronExpression) {
        // Removes any schedule of an equal task first, so a changed cron replaces the old one
        // instead of running beside it.
        removeCronTask(task);
        // A malformed cron makes CronTrigger throw IllegalArgumentException here, after the old
        // schedule has already been removed.
        scheduledTasks.put(task, taskScheduler.schedule(task, new CronTrigger(cronExpression)));
    }

    public void removeCronTask(Runnable task) {
        ScheduledFuture<?> future = scheduledTasks.remove(task);
        if (future != null) {
            // false lets a run in progress finish and only stops later runs.
            future.cancel(false);
        }
    }

    @Override
    public void destroy() {
        scheduledTasks.values().forEach(future -> future.cancel(false));
        scheduledTasks.clear();
    }
}
