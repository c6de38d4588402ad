#!/usr/bin/env bash
# Installs MariaDB (Debian's mariadb-server) when missing, starts it, creates the database
# and its user on localhost and loads the schema. Settings may be overridden from the environment.
set -euo pipefail
DB_NAME=${DB_NAME:-riskalert}
DB_USER=${DB_USER:-risk}
DB_PASSWORD=${DB_PASSWORD:-risk}
here=$(cd "$(dirname "$0")/.." && pwd)

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y mariadb-server || { apt-get update && apt-get install -y mariadb-server; }
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start
fi
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB_NAME\`;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';
FLUSH PRIVILEGES;
SQL
mariadb "$DB_NAME" < "$here/src/main/resources/schema.sql"
echo "MariaDB ready: jdbc:mariadb://localhost:3306/$DB_NAME user $DB_USER"
