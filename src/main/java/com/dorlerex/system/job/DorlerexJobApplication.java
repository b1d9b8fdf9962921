/*
 * Starts the job management service with Dubbo, with method security so @PreAuthorize checks run,
 * and with mappers from com.dorlerex.system.job.mapper. Component scanning covers all com.dorlerex
 * packages, which brings in the common broadcast, tenant, permission and Spring helper beans.
 */
package com.dorlerex.system.job;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;

/**
 * @description: 定时任务管理服务启动类
 **/
@EnableDubbo
@EnableMethodSecurity
@MapperScan("com.dorlerex.system.job.mapper")
@SpringBootApplication(scanBasePackages = "com.dorlerex")
public class DorlerexJobApplication {
    public static void main(String[] args) {
        SpringApplication.run(DorlerexJobApplication.class, args);
    }

    /** 日志分页 */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // Without this interceptor MyBatis-Plus Page queries return every row and no total;
        // DbType.MARIADB selects the LIMIT syntax used for the page.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MARIADB));
        return interceptor;
    }
}
