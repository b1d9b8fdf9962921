/*
 * Once the Spring Boot application has started, loads every schedule config whose job_status
 * column equals "1", wraps each in a DorlerexSchedulingRunnable and registers it with the cron
 * task registrar under its cron expression. The registrar and mapper are injected, so this only
 * works after the context is built, which CommandLineRunner provides.
 */
package com.dorlerex.system.job.config;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.dorlerex.common.job.api.domain.DorlerexScheduleConfig;
import com.dorlerex.system.job.mapper.DorlerexScheduleConfigMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Service;

/**
 * @description: 定时任务启动加载
 **/
@Service
public class DorlerexJobInitRunner implements CommandLineRunner {

    private static final Logger logger = LoggerFactory.getLogger(DorlerexJobInitRunner.class);

    @Autowired
    private DorlerexCronTaskRegistrar cronTaskRegistrar;

    @Autowired
    DorlerexScheduleConfigMapper scheduleConfigMapper;

    @Override
    public void run(String... args) {
        // 加载定时任务
          QueryWrapper queryWrapper = new QueryWrapper();
          // Status is compared as the string "1"; rows with any other status are not scheduled at
          // startup.
          queryWrapper.eq("job_status","1");
          List<DorlerexScheduleConfig> jobList= scheduleConfigMapper.selectList(queryWrapper);
        for (DorlerexScheduleConfig scheduleConfig : jobList) {
            DorlerexSchedulingRunnable task = new DorlerexSchedulingRunnable(scheduleConfig);
            cronTaskRegistrar.addCronTask(task, scheduleConfig.getCronExpression());
        }
        logger.info("定时任务加载完毕!");
    }
}
