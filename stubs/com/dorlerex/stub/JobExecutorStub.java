package com.dorlerex.stub;

import com.dorlerex.common.job.api.bean.DorlerexJobInfo;
import com.dorlerex.common.job.api.service.DorlerexScheduleTaskService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.config.bootstrap.DubboBootstrap;

/**
 * Stand-in for a job-executor app of the platform (another program): serves
 * DorlerexScheduleTaskService over Dubbo under the group named by its argument, its appKey, with
 * the jobs {appKey}.sum (the sum of the numbers in params), {appKey}.echo (tenant and params) and
 * {appKey}.fail (throws). Registry: -Ddubbo.registry.address, default zookeeper://127.0.0.1:2181.
 */
public class JobExecutorStub implements DorlerexScheduleTaskService {
    private final String appKey;

    public JobExecutorStub(String appKey) {
        this.appKey = appKey;
    }

    public static void main(String[] args) {
        DubboBootstrap.getInstance().application("job-executor-" + args[0])
                .registry(new RegistryConfig(System.getProperty("dubbo.registry.address", "zookeeper://127.0.0.1:2181")))
                .protocol(new ProtocolConfig("dubbo", -1))
                .service(serviceConfig(args[0])).start().await();
    }

    public static ServiceConfig<DorlerexScheduleTaskService> serviceConfig(String appKey) {
        ServiceConfig<DorlerexScheduleTaskService> service = new ServiceConfig<>();
        service.setInterface(DorlerexScheduleTaskService.class);
        service.setRef(new JobExecutorStub(appKey));
        service.setGroup(appKey);
        return service;
    }

    @Override
    public List<DorlerexJobInfo> getJobList() {
        return new ArrayList<>(getJobInfoMap().values());
    }

    @Override
    public Map<String, DorlerexJobInfo> getJobInfoMap() {
        Map<String, DorlerexJobInfo> jobs = new LinkedHashMap<>();
        for (String job : new String[] {"sum", "echo", "fail"}) {
            DorlerexJobInfo jobInfo = new DorlerexJobInfo();
            jobInfo.setKey(appKey + "." + job);
            jobInfo.setAppKey(appKey);
            jobs.put(jobInfo.getKey(), jobInfo);
        }
        return jobs;
    }

    @Override
    public Object execute(DorlerexJobInfo jobInfo) {
        String params = jobInfo.getParams() == null ? "" : jobInfo.getParams();
        switch (jobInfo.getKey().substring(appKey.length() + 1)) {
            case "sum":
                return Arrays.stream(params.split("[^0-9-]+")).filter(s -> !s.isEmpty()).mapToLong(Long::parseLong).sum();
            case "echo":
                return jobInfo.getTenant() + ":" + params;
            default:
                throw new IllegalStateException("job " + jobInfo.getKey() + " failed for " + params);
        }
    }
}
