/*
 * Operations on stored job configs: add, update and delete report success as a boolean, execute
 * runs a config once and returns its log, getById reads one config, and getJobList and list return
 * executor jobs.
 */
package com.dorlerex.common.job.api.service;

import com.dorlerex.common.job.api.bean.DorlerexJobInfo;
import com.dorlerex.common.job.api.domain.DorlerexScheduleConfig;
import com.dorlerex.common.job.api.domain.DorlerexSysJobLog;

import java.util.List;

public interface DorlerexScheduleConfigService {
    boolean addDorlerexScheduleConfig(DorlerexScheduleConfig scheduleConfig);

    boolean updateDorlerexScheduleConfig(DorlerexScheduleConfig scheduleConfig);

    boolean deleteDorlerexScheduleConfig(Long id);

    DorlerexSysJobLog execute(DorlerexScheduleConfig scheduleConfig);

    DorlerexScheduleConfig getById(Long id);

    List<DorlerexJobInfo> getJobList();

    List<DorlerexJobInfo> list(DorlerexScheduleConfig scheduleConfig);
}
