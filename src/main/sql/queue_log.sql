-- The queue_log table read by the queue_log inspector; safe to run again.
CREATE TABLE IF NOT EXISTS queue_log (
  `partition` VARCHAR(20) NOT NULL DEFAULT '',
  time_id INT UNSIGNED NOT NULL DEFAULT 0,
  call_id VARCHAR(200) NOT NULL DEFAULT '',
  queue VARCHAR(50) NOT NULL DEFAULT '',
  agent VARCHAR(30) NOT NULL DEFAULT '',
  verb VARCHAR(30) NOT NULL DEFAULT '',
  data1 VARCHAR(200) NOT NULL DEFAULT '',
  data2 VARCHAR(200) NOT NULL DEFAULT '',
  data3 VARCHAR(200) NOT NULL DEFAULT '',
  data4 VARCHAR(200) NOT NULL DEFAULT '',
  data5 VARCHAR(200) NOT NULL DEFAULT '',
  unique_row_count INT UNSIGNED NOT NULL AUTO_INCREMENT,
  PRIMARY KEY (unique_row_count),
  KEY partition_time (`partition`, time_id)
);
