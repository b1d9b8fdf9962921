/*
 * Runs the full application against MariaDB, Redis, an embedded ZooKeeper and two Dubbo executor
 * services (groups alpha and beta, each with the jobs sum, echo and fail). The tests drive the job
 * endpoints through MockMvc and check rows, logs and registrar calls. The registrar is a spy that
 * still schedules for real, and the config and log tables are emptied before each test.
 */
package com.dorlerex.system.job;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson2.JSON;
import com.dorlerex.common.broadcast.utils.DsBroadCastUtil;
import com.dorlerex.common.core.util.RedisUtil;
import com.dorlerex.common.job.api.domain.DorlerexScheduleConfig;
import com.dorlerex.common.job.api.service.DorlerexScheduleConfigService;
import com.dorlerex.stub.JobExecutorStub;
import com.dorlerex.system.job.config.DorlerexCronTaskRegistrar;
import com.dorlerex.system.job.config.DorlerexJobInitRunner;
import com.dorlerex.system.job.config.DorlerexSchedulingRunnable;

import java.util.Map;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The jobs through the controller as the application wires them: MariaDB (database dorlerex_test),
 * Redis, an in-process ZooKeeper and two job-executor stand-ins (alpha, beta) served over Dubbo.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/dorlerex_test?createDatabaseIfNotExist=true",
        "dubbo.protocol.port=-1"})
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DorlerexJobApplicationTests {
    // Fires only at midnight on 1 January, so scheduled jobs do not run during the tests.
    static final String NEVER = "0 0 0 1 1 ?";

    @DynamicPropertySource
    static void zookeeper(DynamicPropertyRegistry registry) throws Exception {
        // TestingServer listens on a free port; the registry address is set before the context
        // starts, so the application's Dubbo reference uses this embedded ZooKeeper.
        String address = "zookeeper://" + new TestingServer().getConnectString();
        registry.add("dorlerex.dubbo-registry-address", () -> address);
    }

    @Autowired
    MockMvc mvc;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    DorlerexJobInitRunner initRunner;

    @Autowired
    DorlerexScheduleConfigService scheduleConfigService;

    // Spring resets the spy after each test, so verifications count only that test's calls.
    @MockitoSpyBean
    DorlerexCronTaskRegistrar registrar;

    // PER_CLASS lets this non-static method use injected beans. The wait ends at 6 jobs, three per
    // executor, and ignoreExceptions keeps polling while no provider is found yet.
    @BeforeAll
    void executors() {
        for (String appKey : new String[] {"alpha", "beta"}) {
            var service = JobExecutorStub.serviceConfig(appKey);
            // Remote scope exports only over the network, so calls go through the registry and
            // Dubbo rather than in-process.
            service.setScope("remote");
            service.export();
        }
        // ZooKeeper tells the group "*" reference of the new providers a moment later.
        await().ignoreExceptions().until(() -> scheduleConfigService.getJobList().size() == 6);
    }

    @BeforeEach
    void clean() {
        // Keeps counts and max(id) to this test's rows; Redis keys and live schedules remain.
        jdbc.update("delete from dorlerex_schedule_config");
        jdbc.update("delete from dorlerex_sys_job_log");
    }

    ResultActions call(MockHttpServletRequestBuilder request, String user, String tenant, Object body) throws Exception {
        // Passwords follow user name + 123, e.g. admin with admin123; the tenant header is what
        // TenantFilter stores.
        return mvc.perform(request.with(httpBasic(user, user + "123")).header("tenant", tenant)
                .contentType("application/json").content(JSON.toJSONString(body)));
    }

    ResultActions admin(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return call(request, "admin", "t1", body);
    }

    long insert(String key, String tenant, int status) {
        // The app key is the part of the key before the first dot, e.g. alpha.sum gives alpha.
        jdbc.update("insert into dorlerex_schedule_config(name, dorlerex_job_key, app_key, tenant, cron_expression, method_params, job_status) values (?, ?, ?, ?, ?, '1,2', ?)",
                key, key, key.substring(0, key.indexOf('.')), tenant, NEVER, status);
        // The largest id is the new row, since the table was cleared and ids only grow.
        return jdbc.queryForObject("select max(id) from dorlerex_schedule_config", Long.class);
    }

    // Carries only the id, so verifications with it pass only if runnables with the same config id
    // compare equal.
    DorlerexSchedulingRunnable task(long id) {
        DorlerexScheduleConfig config = new DorlerexScheduleConfig();
        config.setId(id);
        return new DorlerexSchedulingRunnable(config);
    }

    Map<String, Object> row(long id) {
        return jdbc.queryForMap("select * from dorlerex_schedule_config where id = ?", id);
    }

    int logs(long jobId) {
        // Passed as text to match the String jobId of logs.
        return jdbc.queryForObject("select count(*) from dorlerex_sys_job_log where job_id = ?", Integer.class, String.valueOf(jobId));
    }

    // The enabled config must be scheduled with its cron and the stopped one never; eq is needed
    // because Mockito cannot mix a raw value with any().
    @Test
    void startSchedulesOnlyEnabledJobs() {
        long enabled = insert("alpha.sum", "t1", 1);
        long stopped = insert("alpha.sum", "t1", 0);
        initRunner.run();
        verify(registrar).addCronTask(task(enabled), NEVER);
        verify(registrar, never()).addCronTask(eq(task(stopped)), any());
    }

    // Admin sees the rows of every tenant: total 3 even though pageSize 2 returns two rows, and a
    // jobStatus 1 filter leaves only beta.sum. Viewer in t1 sees only the alpha t1 row, not tenant
    // t2 or app beta.
    @Test
    void adminListsEverythingAndOthersOnlyThisAppAndTenant() throws Exception {
        long own = insert("alpha.sum", "t1", 0);
        insert("alpha.sum", "t2", 0);
        insert("beta.sum", "t1", 1);
        admin(post("/job/list?pageNum=1&pageSize=2"), Map.of()).andExpect(jsonPath("$.total").value(3))
                .andExpect(jsonPath("$.rows.length()").value(2));
        admin(post("/job/list"), Map.of("jobStatus", 1)).andExpect(jsonPath("$.rows[*].dorlerexJobKey", containsInAnyOrder("beta.sum")));
        call(post("/job/list"), "viewer", "t1", Map.of()).andExpect(jsonPath("$.total").value(1))
                .andExpect(jsonPath("$.rows[0].id").value(own));
    }

    @Test
    void getInfoAnswersTheRowOrNull() throws Exception {
        long id = insert("beta.echo", "t1", 0);
        admin(get("/job/getInfo?jobId=" + id), null).andExpect(jsonPath("$.data.dorlerexJobKey").value("beta.echo"));
        // The next id has no row, which gives a success with null data, not an error.
        admin(get("/job/getInfo?jobId=" + (id + 1)), null).andExpect(jsonPath("$.data").doesNotExist());
    }

    // The body has no appKey or tenant, so the row takes app beta from the key, tenant t1 from the
    // header and the admin's name. The refused calls (unknown key 500, viewer 403, no credentials
    // 401) save no row.
    @Test
    void addSavesKnownKeysOnlyAndNeedsPermission() throws Exception {
        Map<String, Object> job = Map.of("name", "n", "dorlerexJobKey", "beta.sum", "cronExpression", NEVER, "jobStatus", 1);
        admin(post("/job/add"), job).andExpect(jsonPath("$.code").value(200));
        Map<String, Object> saved = jdbc.queryForMap("select * from dorlerex_schedule_config");
        assertThat(saved).containsEntry("app_key", "beta").containsEntry("tenant", "t1").containsEntry("create_user_name", "admin");
        verify(registrar, atLeastOnce()).addCronTask(task((Long) saved.get("id")), NEVER);
        admin(post("/job/add"), Map.of("dorlerexJobKey", "beta.none", "jobStatus", 1)).andExpect(jsonPath("$.code").value(500));
        call(post("/job/add"), "viewer", "t1", job).andExpect(status().isForbidden());
        mvc.perform(post("/job/add")).andExpect(status().isUnauthorized());
        assertThat(jdbc.queryForObject("select count(*) from dorlerex_schedule_config", Integer.class)).isEqualTo(1);
    }

    // The same id must be rescheduled with the new cron; app gamma has no executor, so that key
    // answers 500.
    @Test
    void updateReplacesTheSchedule() throws Exception {
        long id = insert("alpha.sum", "t1", 1);
        String cron = "0 0 1 * * ?";
        admin(post("/job/update"), Map.of("id", id, "dorlerexJobKey", "alpha.echo", "cronExpression", cron, "jobStatus", 1))
                .andExpect(jsonPath("$.code").value(200));
        assertThat(row(id)).containsEntry("cron_expression", cron).containsEntry("dorlerex_job_key", "alpha.echo");
        verify(registrar, atLeastOnce()).addCronTask(task(id), cron);
        admin(post("/job/update"), Map.of("id", id, "dorlerexJobKey", "gamma.sum")).andExpect(jsonPath("$.code").value(500));
    }

    @Test
    void deleteRemovesRowAndSchedule() throws Exception {
        long id = insert("alpha.sum", "t1", 1);
        admin(post("/job/del/" + id), null).andExpect(jsonPath("$.code").value(200));
        assertThat(jdbc.queryForList("select id from dorlerex_schedule_config")).isEmpty();
        verify(registrar, atLeastOnce()).removeCronTask(task(id));
        // A second delete of the same id answers 500.
        admin(post("/job/del/" + id), null).andExpect(jsonPath("$.code").value(500));
    }

    // The path is id then status; stopping unschedules the job and never reschedules it, and an id
    // with no row answers 500.
    @Test
    void changesStatusStopsTheJob() throws Exception {
        long id = insert("alpha.sum", "t1", 1);
        admin(post("/job/changesStatus/" + id + "/0"), null).andExpect(jsonPath("$.code").value(200));
        assertThat(row(id)).containsEntry("job_status", 0);
        verify(registrar, atLeastOnce()).removeCronTask(task(id));
        verify(registrar, never()).addCronTask(eq(task(id)), any());
        admin(post("/job/changesStatus/" + (id + 1) + "/1"), null).andExpect(jsonPath("$.code").value(500));
    }

    // Runs from the body alone: 4,5 sums to 9, echo returns t3:x, and a throwing job gives 500
    // with its message. Only the two permitted calls carrying id 7 leave logs, and calls without
    // an id save none.
    @Test
    void executeRunsOnTheExecutorAndSavesLogsWithAnId() throws Exception {
        admin(post("/job/execute"), Map.of("id", 7, "dorlerexJobKey", "alpha.sum", "appKey", "alpha", "methodParams", "4,5"))
                .andExpect(jsonPath("$.data.handleCode").value(200)).andExpect(jsonPath("$.data.handleDetailMsg").value("9"));
        admin(post("/job/execute"), Map.of("dorlerexJobKey", "beta.echo", "appKey", "beta", "tenant", "t3", "methodParams", "x"))
                .andExpect(jsonPath("$.data.handleDetailMsg").value("t3:x"));
        admin(post("/job/execute"), Map.of("id", 7, "dorlerexJobKey", "beta.fail", "appKey", "beta", "methodParams", "p"))
                .andExpect(jsonPath("$.data.handleCode").value(500)).andExpect(jsonPath("$.data.handleMsg").value("job beta.fail failed for p"));
        admin(post("/job/execute"), Map.of("dorlerexJobKey", "beta.none", "appKey", "beta")).andExpect(jsonPath("$.data.handleCode").value(500));
        call(post("/job/execute"), "viewer", "t1", Map.of("id", 7, "dorlerexJobKey", "alpha.sum", "appKey", "alpha")).andExpect(status().isForbidden());
        assertThat(logs(7)).isEqualTo(2);
        assertThat(jdbc.queryForObject("select count(*) from dorlerex_sys_job_log", Integer.class)).isEqualTo(2);
    }

    // Codes 1 to 3 on consecutive days; page 1 of size 2 shows total 3 and the latest log, code 3,
    // first.
    @Test
    void logPageIsNewestFirst() throws Exception {
        for (int day = 1; day <= 3; day++) {
            jdbc.update("insert into dorlerex_sys_job_log(job_id, handle_time, handle_code) values ('5', ?, ?)", "2026-01-0" + day, day);
        }
        admin(get("/job/logPage?pageNum=1&pageSize=2&jobId=5"), null).andExpect(jsonPath("$.data.total").value(3))
                .andExpect(jsonPath("$.data.records.length()").value(2))
                .andExpect(jsonPath("$.data.records[0].handleCode").value(3));
    }

    // Six keys, so the list merges both executors.
    @Test
    void appJobListMergesEveryExecutor() throws Exception {
        admin(post("/job/appJobList"), null).andExpect(jsonPath("$.data[*].key",
                containsInAnyOrder("alpha.sum", "alpha.echo", "alpha.fail", "beta.sum", "beta.echo", "beta.fail")));
    }

    // While the lock key is held, a run logs nothing and leaves the key in place; once the key is
    // removed, 1,2 sums to 3 and the run logs code 200.
    @Test
    void scheduledRunTakesTheLockAndLogs() {
        long id = insert("alpha.sum", "t1", 1);
        DorlerexScheduleConfig config = JSON.parseObject(JSON.toJSONString(Map.of("id", id, "name", "n", "dorlerexJobKey", "alpha.sum",
                "appKey", "alpha", "methodParams", "1,2")), DorlerexScheduleConfig.class);
        RedisUtil.setIfAbsent("dorlerex_job_lock_" + id, "other node");
        new DorlerexSchedulingRunnable(config).run();
        assertThat(logs(id)).isZero();
        assertThat(RedisUtil.setIfAbsent("dorlerex_job_lock_" + id, "third node")).isFalse();
        RedisUtil.remove("dorlerex_job_lock_" + id);
        new DorlerexSchedulingRunnable(config).run();
        assertThat(jdbc.queryForMap("select handle_code, handle_detail_msg from dorlerex_sys_job_log where job_id = ?", String.valueOf(id)))
                .containsEntry("handle_code", 200).containsEntry("handle_detail_msg", "3");
    }

    // Redis delivers the message asynchronously, hence the timeouts; -42 matches no inserted row.
    // Of the three removeCronTask calls, one is made inside addCronTask; the stop message accounts
    // for the rest and schedules nothing, as the single add shows.
    @Test
    void jobChangeBroadcastReachesTheScheduler() {
        Map<String, Object> config = Map.of("id", -42, "cronExpression", NEVER, "jobStatus", 1);
        DsBroadCastUtil.broadCast("jobChange", JSON.toJSONString(Map.of("tenant", "t1", "scheduleConfig", config)));
        verify(registrar, timeout(5000)).addCronTask(task(-42), NEVER);
        DsBroadCastUtil.broadCast("jobChange", JSON.toJSONString(Map.of("tenant", "t1", "scheduleConfig", Map.of("id", -42, "jobStatus", 0))));
        verify(registrar, timeout(5000).times(3)).removeCronTask(task(-42));
        verify(registrar).addCronTask(eq(task(-42)), any());
    }
}
