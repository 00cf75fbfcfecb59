#!/usr/bin/env bash
# A self-signed certificate for the stand-in server (stubs/) and a trust store holding it, for the tests and the start.
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/tls
[ -f $D/trust.jks ] && exit 0
mkdir -p $D
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=manager.example \
  -ext SAN=dns:manager.example,dns:backoffice.example,dns:manager.webapp.example,dns:manager.company.example,dns:manager.gym-portal.example,dns:manager.gym.example,dns:manager.gymclub.example,dns:manager.payments.example,dns:manager.permissions-admin.example,dns:manager.service.example,dns:app.example,dns:media.example,dns:locks.example,ip:127.0.0.1 \
  -keystore $D/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore $D/server.p12 -storepass changeit -file $D/server.cer
keytool -importcert -noprompt -alias server -file $D/server.cer -keystore $D/trust.jks -storetype JKS -storepass changeit
