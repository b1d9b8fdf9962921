CREATE TABLE IF NOT EXISTS dorlerex_schedule_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    dorlerex_job_key VARCHAR(255),
    app_key VARCHAR(64),
    tenant VARCHAR(64),
    cron_expression VARCHAR(64),
    method_params TEXT,
    job_status INT,
    create_user_id BIGINT,
    create_user_name VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME
);
CREATE TABLE IF NOT EXISTS dorlerex_sys_job_log (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    job_id VARCHAR(32),
    handle_time DATETIME,
    handle_code INT,
    handle_msg TEXT,
    handle_detail_msg TEXT,
    name VARCHAR(255),
    dorlerex_job_key VARCHAR(255),
    app_key VARCHAR(64),
    tenant VARCHAR(64),
    method_params TEXT,
    INDEX idx_job_id (job_id)
);
