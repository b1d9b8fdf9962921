/*
 * Serves paged job execution logs through MyBatis-Plus ServiceImpl, filtered by job id, with the
 * latest handle time first.
 */
package com.dorlerex.system.job.service.impl;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dorlerex.common.job.api.domain.DorlerexSysJobLog;
import com.dorlerex.common.job.api.service.DorlerexSysJobLogService;
import com.dorlerex.system.job.mapper.DorlerexSysJobLogMapper;

import org.springframework.stereotype.Service;

@Service
public class DorlerexSysJobLogServiceImpl extends ServiceImpl<DorlerexSysJobLogMapper, DorlerexSysJobLog> implements DorlerexSysJobLogService {
    @Override
    public Page<DorlerexSysJobLog> page(Long pageNum, Long pageSize, String jobId) {
        // Missing paging arguments default to page 1 with 10 rows; when both are null, the ten
        // most recent logs are returned.
        if(pageNum==null) pageNum=1L;
        if(pageSize==null) pageSize = 10L;
        Page<DorlerexSysJobLog> page=new Page<>(pageNum,pageSize);
        return lambdaQuery()
                .eq(DorlerexSysJobLog::getJobId, jobId)
                .orderByDesc(DorlerexSysJobLog::getHandleTime).page(page);
    }
}
