/*
 * REST endpoints under /job for managing schedule configs and their logs, each delegating to
 * DorlerexScheduleConfigService or DorlerexSysJobLogService. Add and update first fetch the
 * available job definitions through getJobList and accept a config only if its job key names one
 * of them, taking the appKey from that definition rather than from the request. Listing is scoped
 * to this application's appKey and the current tenant. Status changes load the stored config and
 * then reuse the update path.
 */
package com.dorlerex.system.job.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.dorlerex.common.core.common.core.controller.BaseController;
import com.dorlerex.common.core.common.core.domain.AjaxResult;
import com.dorlerex.common.core.common.core.page.TableDataInfo;
import com.dorlerex.common.core.common.holder.TenantHolder;
import com.dorlerex.common.core.framework.config.DorlerexConfig;
import com.dorlerex.common.job.api.bean.DorlerexJobInfo;
import com.dorlerex.common.job.api.domain.DorlerexScheduleConfig;
import com.dorlerex.common.job.api.domain.DorlerexSysJobLog;
import com.dorlerex.common.job.api.service.DorlerexScheduleConfigService;
import com.dorlerex.common.job.api.service.DorlerexSysJobLogService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description: 定时任务管理控制器
 **/
@RestController
@RequestMapping("/job")
public class IpassJobController extends BaseController {

    @Autowired
    DorlerexScheduleConfigService scheduleConfigService;

    @Autowired
    DorlerexSysJobLogService sysJobLogService;

    @Autowired
    private DorlerexConfig dorlerexConfig;


    /**
     * 查询定时任务列表
     */
    @PreAuthorize("@ss.hasPermi('system:job:list')")
    @PostMapping("/list")
    public TableDataInfo list(@RequestBody DorlerexScheduleConfig sysJob) {
        startPage();
        // Server values overwrite any appKey or tenant sent in the body, so the list only shows
        // this application's jobs for the caller's tenant.
        sysJob.setAppKey(dorlerexConfig.getAppKey());
        sysJob.setTenant(TenantHolder.getTenant());
        return getDataTable(scheduleConfigService.list(sysJob));
    }

    /**
     * 获取定时任务详细信息
     */
    @PreAuthorize("@ss.hasPermi('system:job:info')")
    @GetMapping(value = "/getInfo")
    public AjaxResult getInfo(Long jobId) {
        // jobId comes from a query parameter, and whatever getById returns for it is passed back
        // as the data.
        return AjaxResult.successData(scheduleConfigService.getById(jobId));
    }


    /**
     * 新增定时任务
     */
    @PreAuthorize("@ss.hasPermi('system:job:add')")
    @PostMapping("add")
    public AjaxResult add(@RequestBody DorlerexScheduleConfig sysJob) {
        sysJob.setTenant(TenantHolder.getTenant());
        List<DorlerexJobInfo> list = scheduleConfigService.getJobList();
        // Collectors.toMap throws IllegalStateException if two job definitions share a key, so
        // duplicate keys fail the whole request.
        Map<String, DorlerexJobInfo> listMap = list.stream().collect(Collectors.toMap(jobInfo -> jobInfo.getKey(), dorlerexJobInfo -> dorlerexJobInfo));
        // A null or unknown job key finds no definition and is rejected before anything is saved.
        if (listMap.get(sysJob.getDorlerexJobKey()) == null) {
            return AjaxResult.error("jobKey为空，检查job是否正确配置。");
        }
        // The appKey of the matching definition decides which application's service group the job
        // will run in.
        sysJob.setAppKey(listMap.get(sysJob.getDorlerexJobKey()).getAppKey());
        boolean result = scheduleConfigService.addDorlerexScheduleConfig(sysJob);
        if (!result) {
            return AjaxResult.error("保存失败");
        }
        return AjaxResult.success();
    }


    /**
     * 修改定时任务信息
     */
    @PreAuthorize("@ss.hasPermi('system:job:update')")
    @PostMapping("update")
    public AjaxResult update(@RequestBody DorlerexScheduleConfig sysJob) {
        // Unlike add, the tenant is not reset here, so it stays as sent in the body.
        List<DorlerexJobInfo> list = scheduleConfigService.getJobList();
        Map<String, DorlerexJobInfo> listMap = list.stream().collect(Collectors.toMap(jobInfo -> jobInfo.getKey(), dorlerexJobInfo -> dorlerexJobInfo));
        if (listMap.get(sysJob.getDorlerexJobKey()) == null) {
            return AjaxResult.error("jobKey为空，检查job是否正确配置。");
        }
        sysJob.setAppKey(listMap.get(sysJob.getDorlerexJobKey()).getAppKey());
        boolean result = scheduleConfigService.updateDorlerexScheduleConfig(sysJob);
        if (!result) {
            return AjaxResult.error("更新失败");
        }
        return AjaxResult.success();
    }

    /**
     * 删除定时任务信息
     */
    @PreAuthorize("@ss.hasPermi('system:job:delete')")
    @PostMapping("del/{jobId}")
    public AjaxResult del(@PathVariable("jobId") Long id) {
        boolean result = scheduleConfigService.deleteDorlerexScheduleConfig(id);
        if (!result) {
            return AjaxResult.error("删除失败");
        }
        return AjaxResult.success();
    }


    @PreAuthorize("@ss.hasPermi('system:job:execute')")
    @PostMapping("execute")
    public AjaxResult execute(@RequestBody DorlerexScheduleConfig scheduleConfig) {
        // Runs the config once on demand and hands the log entry produced by the service back to
        // the caller.
        DorlerexSysJobLog dorlerexSysJobLog = scheduleConfigService.execute(scheduleConfig);
        return AjaxResult.successData(dorlerexSysJobLog);
    }

    @GetMapping("logPage")
    public AjaxResult logPage(Long pageNum, Long pageSize, String jobId) {
        // Paging values and jobId go straight to the log service, which does any filtering by
        // jobId.
        Page<DorlerexSysJobLog> page = sysJobLogService.page(pageNum, pageSize, jobId);
        return AjaxResult.successData(page);
    }

    @PreAuthorize("@ss.hasPermi('system:job:status')")
    @PostMapping("changesStatus/{jobId}/{status}")
    public AjaxResult changesStatus(@PathVariable("jobId") Long jobId, @PathVariable("status") Integer status) {
        // The stored config is loaded and only its status changed, so other fields aren't taken
        // from the request.
        DorlerexScheduleConfig scheduleSetting = scheduleConfigService.getById(jobId);
        if (scheduleSetting != null) {
            scheduleSetting.setJobStatus(status);
        }
        if (scheduleSetting == null) {
            return AjaxResult.error("未查询到任务");
        }
        // The status change goes through the same service call as the update endpoint.
        boolean result = scheduleConfigService.updateDorlerexScheduleConfig(scheduleSetting);
        if (!result) {
            return AjaxResult.error("操作失败");
        }
        return AjaxResult.success();
    }
    
  @PostMapping("appJobList")
    public AjaxResult appJobList() {
        // Returns the same job definitions that add and update check job keys against.
        List<DorlerexJobInfo> list = scheduleConfigService.getJobList();
        return AjaxResult.successData(list);
  }

}
