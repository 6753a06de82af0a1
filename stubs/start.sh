#!/usr/bin/env bash
# Starts the servers that the tests and the example need, on this machine: Redis and RabbitMQ from
# Debian's packages (installed when missing), and the Elasticsearch 5.6.16 node of
# stubs/elasticsearch (from Maven Central). Each is waited for until it answers.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v redis-server >/dev/null || ! command -v rabbitmq-server >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server rabbitmq-server >/dev/null
fi

redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes >/dev/null
rabbitmqctl -q status >/dev/null 2>&1 || rabbitmq-server -detached
if ! curl -s http://127.0.0.1:9200 >/dev/null; then
  mvn -q -B -f elasticsearch/pom.xml compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
  nohup java -Xmx512m -cp "elasticsearch/target/classes:$(cat elasticsearch/target/classpath.txt)" EsNode \
    > elasticsearch/target/es.log 2>&1 &
fi

wait_for() {  # name, seconds, command
  local name=$1 seconds=$2
  shift 2
  for _ in $(seq "$seconds"); do
    "$@" >/dev/null 2>&1 && { echo "$name is up"; return 0; }
    sleep 1
  done
  echo "$name did not start in ${seconds}s" >&2
  return 1
}

wait_for Redis 30 redis-cli ping
wait_for RabbitMQ 120 rabbitmq-diagnostics -q check_port_connectivity
wait_for Elasticsearch 120 curl -sf http://127.0.0.1:9200
