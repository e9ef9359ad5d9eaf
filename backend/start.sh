#!/usr/bin/env bash
# Installs what is missing, then starts PostgreSQL (with PostGIS) and Parse Server on
# 127.0.0.1:1337 and waits until the server answers. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")"
here=$(pwd)
stubs=$(cd ../stubs && pwd)

need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
[ -x /usr/lib/postgresql/15/bin/postgres ] || need+=(postgresql)
[ -f /usr/share/postgresql/15/extension/postgis.control ] || need+=(postgresql-15-postgis-3)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund

pg_lsclusters -h | grep -q '^15 *main' || pg_createcluster 15 main
pg_ctlcluster 15 main start >/dev/null 2>&1 || true
for _ in $(seq 1 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
psql_su() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtA $*"; }
[ "$(psql_su "-c \"SELECT 1 FROM pg_roles WHERE rolname='junno'\"")" = 1 ] ||
  psql_su "-c \"CREATE ROLE junno LOGIN PASSWORD 'junno'\""
[ "$(psql_su "-c \"SELECT 1 FROM pg_database WHERE datname='junno'\"")" = 1 ] ||
  psql_su "-c \"CREATE DATABASE junno OWNER junno\""
psql_su "-d junno -c \"SET client_min_messages=warning; CREATE EXTENSION IF NOT EXISTS postgis\""

url=http://127.0.0.1:1337/parse
up() { curl -sf "$url/health" >/dev/null && node load-schema.js "$url" junno junno-master-key && echo "Parse Server is up at $url"; }
if up; then exit 0; fi
mkdir -p files mail
cat > config.json <<JSON
{
  "appId": "junno",
  "clientKey": "junno-client-key",
  "masterKey": "junno-master-key",
  "appName": "Junno",
  "databaseURI": "postgres://junno:junno@127.0.0.1:5432/junno",
  "serverURL": "$url",
  "publicServerURL": "$url",
  "port": 1337,
  "host": "127.0.0.1",
  "allowClientClassCreation": true,
  "enforcePrivateUsers": false,
  "filesAdapter": { "module": "@parse/fs-files-adapter", "options": { "filesSubDirectory": "files" } },
  "emailAdapter": { "module": "$stubs/mail-adapter/index.js", "options": { "folder": "$here/mail" } }
}
JSON
nohup node_modules/.bin/parse-server config.json > parse-server.log 2>&1 &
for _ in $(seq 1 60); do
  if up; then exit 0; fi
  sleep 1
done
echo "Parse Server did not answer; see backend/parse-server.log" >&2
exit 1
