-- sr_session, the sessions of the web service (SessionBaseDao), on each company server.
CREATE DATABASE IF NOT EXISTS sr_session CHARACTER SET utf8mb3;
USE sr_session;

CREATE TABLE IF NOT EXISTS session (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  account BIGINT,
  account_data LONGTEXT,
  created DATETIME(3),
  data LONGTEXT,
  expires DATETIME(3),
  modified DATETIME(3),
  session_id TEXT
);
