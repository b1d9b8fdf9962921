/*
 * Applies job changes announced by other nodes on the "jobChange" broadcast. It decodes the tenant
 * and schedule config from the JSON payload, sets the tenant on the current thread, then drops the
 * local cron registration for that job and re-adds it only if the job is active.
 */
package com.dorlerex.system.job.listen;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.dorlerex.common.broadcast.annotaion.DsBroadCastListen;
import com.dorlerex.common.core.common.holder.TenantHolder;
import com.dorlerex.common.job.api.domain.DorlerexScheduleConfig;
import com.dorlerex.system.job.config.DorlerexCronTaskRegistrar;
import com.dorlerex.system.job.config.DorlerexSchedulingRunnable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobBrodcastListen {
    @Autowired
    DorlerexCronTaskRegistrar cronTaskRegistrar;

    //监听job分布式广播事件
    @DsBroadCastListen(broadCastKey = "jobChange")
    private void jobChangeListen(String params){
        // The payload carries the keys "tenant" and "scheduleConfig", matching the maps that the
        // schedule config service broadcasts.
        JSONObject jsonObject = JSON.parseObject(params);
        String tenant = jsonObject.getString("tenant");
        DorlerexScheduleConfig scheduleConfig = jsonObject.getObject("scheduleConfig",DorlerexScheduleConfig.class);
        // The tenant is set before the registrar calls below, so they run under the sender's
        // tenant.
        TenantHolder.putTenant(tenant);
        //更新线程池中的job
        DorlerexSchedulingRunnable task = new DorlerexSchedulingRunnable(scheduleConfig);
        cronTaskRegistrar.removeCronTask(task);
        // jobStatus must be non-null. Only 1 re-adds the task, so a delete broadcast, which sends
        // status 0, just removes it.
        if(scheduleConfig.getJobStatus().equals(1)){//添加新的定时任务
            cronTaskRegistrar.addCronTask(task,scheduleConfig.getCronExpression());
        }
    }
}
