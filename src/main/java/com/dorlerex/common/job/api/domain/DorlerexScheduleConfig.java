/*
 * A stored cron job: which executor job (dorlerexJobKey on appKey) runs for which tenant, on which
 * cron and with which params, plus its status and audit fields.
 */
package com.dorlerex.common.job.api.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.util.Date;

import lombok.Data;

/**
 * @description: 定时任务配置
 **/
@Data
public class DorlerexScheduleConfig {
    /**
     * The database assigns the id on insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private String name;
    private String dorlerexJobKey;
    private String appKey;
    private String tenant;
    private String cronExpression;
    private String methodParams;
    /** 1 启用，0 停止 */
    private Integer jobStatus;
    private Long createUserId;
    private String createUserName;
    private Date createTime;
    private Date updateTime;
}
