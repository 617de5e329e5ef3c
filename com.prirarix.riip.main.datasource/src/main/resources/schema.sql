-- RIIP database schema (H2 1.4.196, MODE=MySQL). Run on every start: every statement is repeatable.

CREATE TABLE IF NOT EXISTS db_version (
  module_id VARCHAR(64) NOT NULL PRIMARY KEY,
  version_id VARCHAR(32),
  modified_date TIMESTAMP
);

INSERT INTO db_version (module_id, version_id, modified_date)
SELECT 'app', '1.0.0', CURRENT_TIMESTAMP() FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM db_version WHERE module_id = 'app');

CREATE TABLE IF NOT EXISTS customer (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  archive_id VARCHAR(255),
  name VARCHAR(255),
  type VARCHAR(64),
  contact_person VARCHAR(255),
  contact_person_phone VARCHAR(255),
  contact_person_role VARCHAR(255),
  engineer VARCHAR(255),
  province VARCHAR(255),
  address VARCHAR(1024),
  relevance_csos INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS device (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  uri VARCHAR(1024),
  plugin_id VARCHAR(255),
  name VARCHAR(255),
  model VARCHAR(255),
  type VARCHAR(64),
  serial_number VARCHAR(255),
  hardware_version VARCHAR(255),
  software_version VARCHAR(255),
  region VARCHAR(255),
  customer_id VARCHAR(64),
  vendor_id VARCHAR(255),
  created_date TIMESTAMP,
  last_state VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS task_package_history (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  task_name VARCHAR(255),
  task_count INT,
  aborted_task_count INT,
  operator VARCHAR(255),
  type VARCHAR(32),
  begin_time TIMESTAMP,
  end_time TIMESTAMP,
  elapsed_seconds BIGINT,
  scene VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS user (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  account VARCHAR(64),
  name VARCHAR(255),
  company VARCHAR(255),
  mobilephone VARCHAR(64),
  email VARCHAR(255)
);

INSERT INTO user (id, account, name, company, mobilephone, email)
SELECT '1', 'admin', '', '', '', '' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM user WHERE account = 'admin');

CREATE TABLE IF NOT EXISTS dictionary_item (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  type VARCHAR(64),
  value VARCHAR(255)
);

-- the regions are the network layers (V1DbReadService gives a device with a blank area 接入); once, on a fresh database
INSERT INTO dictionary_item (id, type, value)
SELECT * FROM (SELECT 'region-1', 'region', '核心' FROM DUAL
UNION ALL SELECT 'region-2', 'region', '汇聚' FROM DUAL
UNION ALL SELECT 'region-3', 'region', '接入' FROM DUAL)
WHERE NOT EXISTS (SELECT 1 FROM dictionary_item WHERE type = 'region');

CREATE TABLE IF NOT EXISTS state_contrast (
  id INT AUTO_INCREMENT PRIMARY KEY,
  device_id VARCHAR(64),
  plugin_id VARCHAR(255),
  uri VARCHAR(1024),
  name VARCHAR(255),
  task_from VARCHAR(255),
  gather_time_first TIMESTAMP,
  progress_first INT,
  elapsed_time_first INT,
  gather_status_first VARCHAR(255),
  log_name_first VARCHAR(1024),
  gather_time_second TIMESTAMP,
  progress_second INT,
  elapsed_time_second INT,
  gather_status_second VARCHAR(255),
  log_name_second VARCHAR(1024),
  task_name VARCHAR(255),
  exception VARCHAR,
  risk_num INT,
  log_url VARCHAR(1024),
  software_version VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS config_history (
  taskpackage_id VARCHAR(64),
  code VARCHAR(255),
  device_ip VARCHAR(64),
  device_name VARCHAR(255),
  config_content VARCHAR,
  config_pre VARCHAR,
  config_next VARCHAR,
  state VARCHAR(64),
  abort_reason VARCHAR,
  create_time TIMESTAMP
);
