#!/usr/bin/env bash
# Starts the servers that the tests and the example need, on this machine: Redis and RabbitMQ from
# Debian's packages (installed when missing). Each is waited for until it answers.
set -euo pipefail

if ! command -v redis-server >/dev/null || ! command -v rabbitmq-server >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server rabbitmq-server >/dev/null
fi

redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes >/dev/null
rabbitmqctl -q status >/dev/null 2>&1 || rabbitmq-server -detached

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
