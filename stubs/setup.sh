#!/usr/bin/env bash
# Prepares the stand-in servers' settings in target/stubs: a copy of the hosts file and a PKCS12
# key store for their https names, which also serves as the tests' trust store (see pom.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/stubs
cp stubs/hosts target/stubs/hosts
if [ ! -f target/stubs/stubs.p12 ]; then
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext SAN=dns:eu-node.example,dns:api4.ipify.org,dns:ipwho.is,dns:www.speedtest.net,dns:updates-one.example,dns:updates-two.example \
    -keystore target/stubs/stubs.p12 -storetype PKCS12 -storepass changeit -keypass changeit
fi
