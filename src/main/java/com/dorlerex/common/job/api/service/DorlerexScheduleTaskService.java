/*
 * Contract that each executor app serves over Dubbo in the group named by its appKey: list its
 * jobs, map them by key, and run one.
 */
package com.dorlerex.common.job.api.service;

import com.dorlerex.common.job.api.bean.DorlerexJobInfo;

import java.util.List;
import java.util.Map;

/**
 * @description: 任务执行器应用通过 Dubbo 提供的服务，group 为执行器的 appKey
 **/
public interface DorlerexScheduleTaskService {
    List<DorlerexJobInfo> getJobList();

    Map<String, DorlerexJobInfo> getJobInfoMap();

    Object execute(DorlerexJobInfo jobInfo);
}
