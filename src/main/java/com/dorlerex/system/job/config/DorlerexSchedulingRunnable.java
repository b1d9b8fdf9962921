/*
 * Runs one configured scheduled job: run takes a Redis lock keyed by the config id, calls execute
 * only when it gets the lock, and releases the lock afterwards. execute obtains a Dubbo reference
 * for the config's appKey, looks up the job definition by its job key, fills in tenant, params and
 * appKey, invokes it remotely and records the outcome as a job log row. References are cached per
 * appKey in a static map shared by all instances. The log service is fetched lazily from the
 * Spring context because instances are built with new.
 */
package com.dorlerex.system.job.config;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.exceptions.ExceptionUtil;

import com.alibaba.fastjson2.JSON;
import com.dorlerex.common.core.framework.config.DorlerexConfig;
import com.dorlerex.common.core.util.RedisUtil;
import com.dorlerex.common.core.util.spring.SpringUtils;
import com.dorlerex.common.job.api.bean.DorlerexJobInfo;
import com.dorlerex.common.job.api.domain.DorlerexScheduleConfig;
import com.dorlerex.common.job.api.domain.DorlerexSysJobLog;
import com.dorlerex.common.job.api.service.DorlerexScheduleTaskService;
import com.dorlerex.common.job.api.service.DorlerexSysJobLogService;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 运行定时任务
 **/
public class DorlerexSchedulingRunnable implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(DorlerexSchedulingRunnable.class);

    /**
     * Static cache of remote service references keyed by appKey, shared by every runnable so each
     * appKey's reference is normally built once and reused.
     */
    private static Map<String,DorlerexScheduleTaskService> serviceMap = new ConcurrentHashMap<>();

    private DorlerexScheduleConfig scheduleConfig;

    public DorlerexSchedulingRunnable(DorlerexScheduleConfig scheduleConfig) {
        this.scheduleConfig = scheduleConfig;
    }

    /**
     * Looked up from the Spring context on first need in run or execute, since this object is not
     * a Spring bean.
     */
    private DorlerexSysJobLogService dorlerexSysJobLogService = null;

    @Override
    public void run() {
        logger.info("定时任务开始执行 - 名称：{}，参数：{}", scheduleConfig.getName(),scheduleConfig.getMethodParams());
        long startTime = System.currentTimeMillis();
        // The key is per config id, so runs of the same job on different nodes compete for one
        // lock while different jobs don't block each other.
        String lockKey="dorlerex_job_lock_"+scheduleConfig.getId();
        boolean locked = false;
        try {
            //设置缓存
            locked = RedisUtil.setIfAbsent(lockKey,scheduleConfig.getName());
            if(locked){
                execute();
            }else{
                logger.info("当前节点未获取到锁，不再执行定时任务 - 名称：{}，参数：{}", scheduleConfig.getName(),scheduleConfig.getMethodParams());
            }
        } catch (Exception ex) {
            // Reached only for failures outside execute's own try block, such as the lock call,
            // the log copy, the Spring lookup or the log save; they are still stored as a 500 log
            // entry.
            if (dorlerexSysJobLogService==null){
                dorlerexSysJobLogService = SpringUtils.getBean(DorlerexSysJobLogService.class);
            }
            DorlerexSysJobLog dorlerexSysJobLog = BeanUtil.copyProperties(scheduleConfig, DorlerexSysJobLog.class);
            dorlerexSysJobLog.setId(null);
            dorlerexSysJobLog.setJobId(scheduleConfig.getId().toString());
            dorlerexSysJobLog.setHandleTime(new Date());
            dorlerexSysJobLog.setHandleCode(500);
            dorlerexSysJobLog.setHandleMsg(ex.getMessage());
            dorlerexSysJobLog.setHandleDetailMsg(ExceptionUtil.stacktraceToString(ex));
            dorlerexSysJobLogService.save(dorlerexSysJobLog);
            logger.error(
                    String.format("定时任务执行异常 - 名称：%s，参数：%s ", scheduleConfig.getName(),scheduleConfig.getMethodParams()),
                    ex);
        }finally {
            // The key is removed only when this call set it, so a node that lost the race never
            // deletes the winner's lock.
            if (locked) {
                RedisUtil.remove(lockKey);
            }
        }

        long times = System.currentTimeMillis() - startTime;
        logger.info("定时任务执行结束 - 名称：{}，耗时：{} 毫秒", scheduleConfig.getName(),times);
    }

    /**
     * Returns the log entry whether the job succeeded or failed, so a caller can read the handle
     * code (200 or 500) and messages from it.
     */
    public DorlerexSysJobLog execute(){
        DorlerexSysJobLog dorlerexSysJobLog = BeanUtil.copyProperties(scheduleConfig, DorlerexSysJobLog.class);
        dorlerexSysJobLog.setId(null);
        // A config without an id leaves jobId empty, and the check at the end then skips saving
        // the log.
        if (scheduleConfig.getId() != null) {
          dorlerexSysJobLog.setJobId(scheduleConfig.getId().toString());
        }
        dorlerexSysJobLog.setHandleTime(new Date());
        if (dorlerexSysJobLogService==null){
            dorlerexSysJobLogService = SpringUtils.getBean(DorlerexSysJobLogService.class);
        }
        try {
            DorlerexScheduleTaskService scheduleTaskService = getTaskExecutorService(scheduleConfig.getAppKey());
            Map<String, DorlerexJobInfo> jobInfoMap = scheduleTaskService.getJobInfoMap();
            // If the remote side has no job under this key, get returns null and the next line
            // throws, which the catch below records as a 500 entry.
            DorlerexJobInfo jobInfo = jobInfoMap.get(scheduleConfig.getDorlerexJobKey());
            jobInfo.setTenant(scheduleConfig.getTenant());
            jobInfo.setParams(scheduleConfig.getMethodParams());
            jobInfo.setAppKey(scheduleConfig.getAppKey());
            Object result = scheduleTaskService.execute(jobInfo);
            dorlerexSysJobLog.setHandleCode(200);
            dorlerexSysJobLog.setHandleMsg("成功");
            if (result!=null){
                if (result instanceof String){
                    dorlerexSysJobLog.setHandleDetailMsg(result.toString());
                }else{
                    // A serialization failure is ignored so a job that ran still counts as
                    // successful, just without its result in the detail message.
                    try {
                        dorlerexSysJobLog.setHandleDetailMsg(JSON.toJSONString(result));
                    }catch (Exception e){
                    }
                }
            }

            logger.info(String.format("定时任务执行成功 - 名称：%s，参数：%s ，返回值：%s", scheduleConfig.getName(),scheduleConfig.getMethodParams(),result));
        } catch (Exception e) {
            // Only a SecurityException cause is unwrapped; any other wrapped cause leaves the
            // wrapper's message and trace in the log.
            if(e instanceof InvocationTargetException){
                Throwable targetException = ((InvocationTargetException) e).getTargetException();
                if(targetException instanceof SecurityException){
                    e = (SecurityException) targetException;
                }
            }

            dorlerexSysJobLog.setHandleCode(500);
            dorlerexSysJobLog.setHandleMsg(e.getMessage());
            dorlerexSysJobLog.setHandleDetailMsg(ExceptionUtil.stacktraceToString(e));
            logger.error(
                    String.format("定时任务执行异常 - 名称：%s，参数：%s ", scheduleConfig.getName(),scheduleConfig.getMethodParams()),
                    e);
        }
        if (StringUtils.isNotBlank(dorlerexSysJobLog.getJobId())) {
            dorlerexSysJobLogService.save(dorlerexSysJobLog);
        }
        return dorlerexSysJobLog;
    }

    private DorlerexScheduleTaskService getTaskExecutorService( String appKey) {
        // The first call for an appKey builds a reference against the registry address from
        // DorlerexConfig, using the appKey as the service group, so each application's tasks are
        // reached through its own group.
        if (serviceMap.get(appKey) != null) {
            return serviceMap.get(appKey);
        }
        DorlerexConfig dorlerexConfig = SpringUtils.getBean(DorlerexConfig.class);
        ReferenceConfig<DorlerexScheduleTaskService>  referenceConfig = new ReferenceConfig<>();

        referenceConfig.setInterface(DorlerexScheduleTaskService.class);
        referenceConfig.setRegistry(new RegistryConfig(dorlerexConfig.getDubboRegistryAddress()));
        referenceConfig.setGroup(appKey);
        DorlerexScheduleTaskService dorlerexScheduleTaskService = referenceConfig.get();
        serviceMap.put(appKey,dorlerexScheduleTaskService);
        return dorlerexScheduleTaskService;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DorlerexSchedulingRunnable that = (DorlerexSchedulingRunnable) o;
        // Equality compares only config ids, matching hashCode, so runnables built from separate
        // copies of one config are interchangeable in hash-based collections.
        return that.scheduleConfig.getId().equals(scheduleConfig.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(scheduleConfig.getId());
    }
}
