/*
 * Manages cron job configurations. Each write first changes the database row through the mapper
 * and returns false on a zero row count. Only after that does it update this node's registrar and
 * broadcast a "jobChange" message carrying the tenant and config, which other nodes' listeners
 * mirror. Update and delete always broadcast; add does so only for an active job. A job can also
 * be run once on demand, and the job list is gathered from every remote task service provider.
 */
package com.dorlerex.system.job.service.impl;

import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.dorlerex.common.broadcast.utils.DsBroadCastUtil;
import com.dorlerex.common.core.common.core.domain.entity.SysUser;
import com.dorlerex.common.core.common.holder.TenantHolder;
import com.dorlerex.common.core.util.SecurityUtils;
import com.dorlerex.common.core.util.StringUtils;
import com.dorlerex.common.job.api.bean.DorlerexJobInfo;
import com.dorlerex.common.job.api.domain.DorlerexScheduleConfig;
import com.dorlerex.common.job.api.domain.DorlerexSysJobLog;
import com.dorlerex.common.job.api.service.DorlerexScheduleConfigService;
import com.dorlerex.common.job.api.service.DorlerexScheduleTaskService;
import com.dorlerex.system.job.config.DorlerexCronTaskRegistrar;
import com.dorlerex.system.job.config.DorlerexSchedulingRunnable;
import com.dorlerex.system.job.mapper.DorlerexScheduleConfigMapper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DorlerexScheduleConfigServiceImpl implements DorlerexScheduleConfigService {
    @Autowired
    DorlerexScheduleConfigMapper scheduleConfigMapper;

    @Autowired
    DorlerexCronTaskRegistrar cronTaskRegistrar;

    /**
     * Group "*" with merger "list" makes Dubbo call every group's provider and concatenate their
     * returned lists into one.
     */
    @DubboReference(merger = "list", group = "*")
    DorlerexScheduleTaskService scheduleTaskService;

    @Override
    public boolean addDorlerexScheduleConfig(DorlerexScheduleConfig scheduleConfig) {
        // The creator fields come from the logged-in user, so this needs an authenticated request
        // context.
        SysUser user = SecurityUtils.getLoginUser().getUser();
        scheduleConfig.setCreateUserId(user.getUserId());
        scheduleConfig.setCreateUserName(user.getUserName());
        scheduleConfig.setCreateTime(new Date());
        int insert = scheduleConfigMapper.insert(scheduleConfig);
        if(insert == 0 ) return false;
        // Only active jobs (status 1) are scheduled and announced; an inactive new job exists only
        // in the database.
        if(scheduleConfig.getJobStatus().equals(1)) {
            DorlerexSchedulingRunnable task = new DorlerexSchedulingRunnable(scheduleConfig);
            //添加定时任务
            cronTaskRegistrar.addCronTask(task,scheduleConfig.getCronExpression());
            //分布式广播通知其他服务器节点
            DsBroadCastUtil.broadCast("jobChange", JSONUtil.toJsonStr(new HashMap(){{put("tenant",TenantHolder.getTenant());put("scheduleConfig",scheduleConfig);}}));
        }
        return true;
    }

    @Override
    public boolean updateDorlerexScheduleConfig(DorlerexScheduleConfig scheduleConfig) {
        scheduleConfig.setUpdateTime(new Date());
        // The tenant is taken from the current thread rather than from the request body, and the
        // same value goes into the broadcast.
        scheduleConfig.setTenant(TenantHolder.getTenant());
        int update = scheduleConfigMapper.update(scheduleConfig, new UpdateWrapper<DorlerexScheduleConfig>().eq("id", scheduleConfig.getId()));
        if(update==0) return false;
        //移除旧的定时任务
        DorlerexSchedulingRunnable task = new DorlerexSchedulingRunnable(scheduleConfig);
        // Removal is unconditional, so changing jobStatus from 1 to 0 unschedules the job, while
        // an active job is re-added with its possibly new cron expression.
        cronTaskRegistrar.removeCronTask(task);
        if(scheduleConfig.getJobStatus().equals(1)){
            cronTaskRegistrar.addCronTask(task,scheduleConfig.getCronExpression());
        }
        //分布式广播通知其他服务器节点
        DsBroadCastUtil.broadCast("jobChange", JSONUtil.toJsonStr(new HashMap(){{put("tenant",TenantHolder.getTenant());put("scheduleConfig",scheduleConfig);}}));
        return true;
    }

    @Override
    public boolean deleteDorlerexScheduleConfig(Long id) {
        // The row is loaded before deleting because the runnable and the broadcast both need the
        // full config.
        DorlerexScheduleConfig scheduleConfig = scheduleConfigMapper.selectOne(new QueryWrapper<DorlerexScheduleConfig>().eq("id", id));
        if(scheduleConfig!=null){
            scheduleConfigMapper.delete(new QueryWrapper<DorlerexScheduleConfig>().eq("id", id));
            //移除定时任务
            DorlerexSchedulingRunnable task = new DorlerexSchedulingRunnable(scheduleConfig);
            cronTaskRegistrar.removeCronTask(task);
            // Status 0 in the broadcast makes each listening node remove the task without
            // re-adding it.
            scheduleConfig.setJobStatus(0);
            //分布式广播通知其他服务器节点
            DsBroadCastUtil.broadCast("jobChange", JSONUtil.toJsonStr(new HashMap(){{put("tenant",TenantHolder.getTenant());put("scheduleConfig",scheduleConfig);}}));
            return true;
        }
        // For an unknown id, nothing is deleted, unscheduled or broadcast.
        return false;
    }

    @Override
    public DorlerexSysJobLog execute(DorlerexScheduleConfig scheduleConfig) {
        DorlerexSchedulingRunnable task = new DorlerexSchedulingRunnable(scheduleConfig);
        // Runs the job once, outside the cron schedule, and returns the log record the runnable
        // produces.
        return task.execute();
    }

    @Override
    public DorlerexScheduleConfig getById(Long id) {
        return scheduleConfigMapper.selectOne(new QueryWrapper<DorlerexScheduleConfig>().eq("id", id));
    }

    @Override
    public List<DorlerexJobInfo> getJobList(){
        return scheduleTaskService.getJobList();
    }
    @Override
    public List<DorlerexJobInfo> list(DorlerexScheduleConfig scheduleConfig) {
        // The wrapper keeps a reference to this same config object, so the appKey and tenant
        // cleared below, before selectList runs, drop out of its entity conditions.
        QueryWrapper queryWrapper = new QueryWrapper(scheduleConfig);
        // The app-specific query applies only when appKey and tenant are both set and the user is
        // not an admin. For example, an admin who sends both gets the plain listing, with those
        // two fields cleared.
        if(!StringUtils.isEmpty(scheduleConfig.getAppKey()) && !StringUtils.isEmpty(scheduleConfig.getTenant()) && !SysUser.isAdmin(SecurityUtils.getUserId())){
            return scheduleConfigMapper.selectAppJobList(scheduleConfig);
        }
        scheduleConfig.setAppKey(null);
        scheduleConfig.setTenant(null);
        return scheduleConfigMapper.selectList(queryWrapper);
    }
}
