#!/usr/bin/env bash
# Creates the web service's databases on this machine's MariaDB (root through the unix socket):
# sr_master (+ sr_core_sync), sr_session and sr_company_1, the user veldeza/veldeza that
# config.properties names, the seed rows, and MariaDB's time-zone tables (CONVERT_TZ needs them).
# Safe to run again: nothing existing is dropped, and loaded time zones are kept.
set -euo pipefail
cd "$(dirname "$0")"
SQL="mariadb -u root"
$SQL < master.sql
$SQL < session.sql
$SQL -e "CREATE DATABASE IF NOT EXISTS sr_company_1 CHARACTER SET utf8mb3"
$SQL sr_company_1 < company.sql
$SQL <<'SQL'
CREATE USER IF NOT EXISTS 'veldeza'@'localhost' IDENTIFIED BY 'veldeza';
CREATE USER IF NOT EXISTS 'veldeza'@'127.0.0.1' IDENTIFIED BY 'veldeza';
GRANT ALL PRIVILEGES ON `sr\_%`.* TO 'veldeza'@'localhost';
GRANT ALL PRIVILEGES ON `sr\_%`.* TO 'veldeza'@'127.0.0.1';
SQL
$SQL < seed.sql
if [ "$($SQL -N -e 'SELECT COUNT(*) FROM mysql.time_zone_name')" = 0 ]; then
  mariadb-tzinfo-to-sql /usr/share/zoneinfo | $SQL mysql
fi
