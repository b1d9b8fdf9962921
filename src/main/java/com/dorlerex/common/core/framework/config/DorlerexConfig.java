package com.dorlerex.common.core.framework.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * @description: 本应用的配置，前缀 dorlerex
 **/
@Data
@Component
@ConfigurationProperties(prefix = "dorlerex")
public class DorlerexConfig {
    /** 本应用（执行器分组）的 appKey */
    private String appKey;
    /** 调用执行器所用的 Dubbo 注册中心 */
    private String dubboRegistryAddress;
}
