package com.dorlerex.system.job.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dorlerex.common.job.api.domain.DorlerexSysJobLog;

/**
 * Only the inherited BaseMapper CRUD is used, via DorlerexSysJobLogServiceImpl.
 */
public interface DorlerexSysJobLogMapper extends BaseMapper<DorlerexSysJobLog> {
}
