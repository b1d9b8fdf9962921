/*
 * MyBatis-Plus service for job logs that adds a paged query of one job's logs by job id.
 */
package com.dorlerex.common.job.api.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;
import com.dorlerex.common.job.api.domain.DorlerexSysJobLog;

public interface DorlerexSysJobLogService extends IService<DorlerexSysJobLog> {
    Page<DorlerexSysJobLog> page(Long pageNum, Long pageSize, String jobId);
}
