/*
 * Log of one run: time, result code and messages, with the config's name, key, app, tenant and
 * params copied as they were at run time.
 */
package com.dorlerex.common.job.api.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.util.Date;

import lombok.Data;

/**
 * @description: 定时任务执行日志，带上执行时的任务配置
 **/
@Data
public class DorlerexSysJobLog {
    @TableId(type = IdType.AUTO)
    private Long id;
    /**
     * A String, while config ids are Long, so lookups must pass the id as text.
     */
    private String jobId;
    private Date handleTime;
    private Integer handleCode;
    private String handleMsg;
    private String handleDetailMsg;
    private String name;
    private String dorlerexJobKey;
    private String appKey;
    private String tenant;
    private String methodParams;
}
