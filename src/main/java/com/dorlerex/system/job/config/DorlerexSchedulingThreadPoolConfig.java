/*
 * Provides the TaskScheduler bean that runs cron tasks on a pool of 50 named threads; cancelled
 * tasks are dropped from the queue, and shutdown waits up to 60 seconds for running tasks to
 * finish.
 */
package com.dorlerex.system.job.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * @description: 配置定时任务线程池
 **/
@Configuration
public class DorlerexSchedulingThreadPoolConfig {
    @Bean
    public TaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        // At most 50 jobs run at once; further due tasks wait for a free thread.
        taskScheduler.setPoolSize(50);
        // 定时任务取消时，删除taskScheduler队列中的任务
        taskScheduler.setRemoveOnCancelPolicy(true);
        // 关闭taskScheduler时，强制等待定时任务执行完关闭，定时任务最长等待时间
        taskScheduler.setAwaitTerminationSeconds(60);
        taskScheduler.setThreadNamePrefix("Dorlerex-TaskSchedulerThreadPool-");
        // 线程中的任务优雅的关闭
        taskScheduler.setWaitForTasksToCompleteOnShutdown(true);
        return taskScheduler;
    }
}
