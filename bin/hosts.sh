#!/usr/bin/env bash
# Installs (when missing) and starts PostgreSQL and RabbitMQ, then loads the schema into an empty "referential" database.
set -euo pipefail
cd "$(dirname "$0")/.."
missing=""
command -v pg_ctlcluster >/dev/null || missing="$missing postgresql"
command -v rabbitmq-server >/dev/null || missing="$missing rabbitmq-server"
if [ -n "$missing" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi
service postgresql start >/dev/null
until su postgres -c "pg_isready -q"; do sleep 1; done
rabbitmqctl status >/dev/null 2>&1 || rabbitmq-server -detached
for i in $(seq 60); do rabbitmqctl await_startup >/dev/null 2>&1 && break; sleep 2; done
rabbitmqctl await_startup >/dev/null
su postgres -c "psql -q -v ON_ERROR_STOP=1" <<'SQL'
SELECT 'CREATE ROLE referential LOGIN PASSWORD ''referential''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'referential')\gexec
DROP DATABASE IF EXISTS referential WITH (FORCE);
CREATE DATABASE referential OWNER referential;
SQL
PGPASSWORD=referential psql -q -v ON_ERROR_STOP=1 -h localhost -U referential referential -f src/main/resources/schema.sql
echo "PostgreSQL and RabbitMQ are running; schema loaded into database referential"
