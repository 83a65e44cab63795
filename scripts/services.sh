#!/usr/bin/env bash
# Installs when missing, then starts what the processor needs on this machine: Debian's RabbitMQ
# with its management plugin and the users drarenor_admin (MQ_USER) and drarenor (MQ_SAAS_USER),
# Debian's Redis, the IAM and DMC stand-in of stubs/ on port 80, and a token key in run/token.pem.
# Running it again leaves what already runs alone.
set -e
cd "$(dirname "$0")/.."
mkdir -p run

missing=""
for tool in rabbitmq-server:rabbitmq-server redis-server:redis-server python3:python3 openssl:openssl; do
	command -v "${tool%%:*}" >/dev/null || missing="$missing ${tool#*:}"
done
if [ -n "$missing" ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi

redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes >/dev/null

if ! rabbitmqctl -q status >/dev/null 2>&1; then
	service rabbitmq-server start
fi
rabbitmq-plugins -q enable rabbitmq_management >/dev/null
add_user() { # name password tag
	rabbitmqctl -q list_users | grep -q "^$1\s" || rabbitmqctl -q add_user "$1" "$2"
	rabbitmqctl -q set_user_tags "$1" $3
	rabbitmqctl -q set_permissions -p / "$1" ".*" ".*" ".*"
}
add_user drarenor_admin drarenor_admin_pw administrator
add_user drarenor drarenor_pw
for i in $(seq 60); do
	(exec 3<>/dev/tcp/localhost/15672) 2>/dev/null && break
	sleep 1
done

if ! (exec 3<>/dev/tcp/localhost/80) 2>/dev/null; then
	nohup python3 stubs/stubs.py >run/stubs.log 2>&1 &
	sleep 1
fi

[ -f run/token.pem ] || openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out run/token.pem 2>/dev/null
echo "services ready"
