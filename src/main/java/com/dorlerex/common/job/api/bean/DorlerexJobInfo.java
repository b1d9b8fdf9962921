/*
 * One executor job as passed over Dubbo: key, executor appKey, tenant and params; Serializable for
 * that transfer.
 */
package com.dorlerex.common.job.api.bean;

import java.io.Serializable;

import lombok.Data;

/**
 * @description: 执行器提供的任务，经 Dubbo 传递
 **/
@Data
public class DorlerexJobInfo implements Serializable {
    private String key;
    private String appKey;
    private String tenant;
    private String params;
}
