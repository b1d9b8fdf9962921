/*
 * MyBatis-Plus mapper for schedule configs, adding selectAppJobList to the inherited CRUD for
 * non-admin listing by app key and tenant.
 */
package com.dorlerex.system.job.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dorlerex.common.job.api.bean.DorlerexJobInfo;
import com.dorlerex.common.job.api.domain.DorlerexScheduleConfig;

import java.util.List;

public interface DorlerexScheduleConfigMapper extends BaseMapper<DorlerexScheduleConfig> {
    public List<DorlerexJobInfo> selectAppJobList(DorlerexScheduleConfig scheduleConfig);
}
