#!/usr/bin/env bash
# Installs Debian's mariadb-server when it is missing, starts it on loopback and creates
# the database and the user named in src/main/resources/s4fs.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
setting() { sed -n "s/^$1=//p" src/main/resources/s4fs.properties; }
if [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	(mariadbd-safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
	for i in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
db=$(setting s4.db.name); user=$(setting s4.db.user); password=$(setting s4.db.password)
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS $db;
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$password';
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
GRANT ALL ON $db.* TO '$user'@'127.0.0.1', '$user'@'localhost';
SQL
echo "MariaDB ready: database $db"
