#!/usr/bin/env bash
# STAND-IN d'Azure Blob Storage pour cette machine : Azurite (npm, version fixée dans package.json).
# "start" installe Azurite, crée dans stubs/run/ un certificat auto-signé (*.blob.core.windows.net,
# localhost, 127.0.0.1) dans keystore.p12 (aussi celui du stand-in Azure AD), son truststore.jks et un
# fichier hosts (127.0.0.1 COMPTE.blob.core.windows.net), puis lance le service blob sur 127.0.0.1:443
# pour le compte datalake, s'il ne tourne pas déjà. Les JVM qui l'atteignent reçoivent $STUBS_JVM.
# "stop" l'arrête par son PID. start.sh le source pour ses fonctions.
set -e
STUBS=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
RUN=$STUBS/run
ACCOUNT=datalake
ACCOUNT_KEY=ZGF0YWxha2Uta2V5LWZvci1henVyaXRlLW9uLXRoaXMtbWFjaGluZQ==
STUBS_JVM="-Djdk.net.hosts.file=$RUN/hosts -Djavax.net.ssl.trustStore=$RUN/truststore.jks"

stubs_files() {
    mkdir -p "$RUN"
    if [ ! -f "$RUN/truststore.jks" ]; then
        keytool -genkeypair -keystore "$RUN/keystore.p12" -storetype PKCS12 -storepass changeit -alias stubs \
            -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=*.blob.core.windows.net" \
            -ext "SAN=DNS:*.blob.core.windows.net,DNS:localhost,IP:127.0.0.1" 2>/dev/null
        keytool -exportcert -keystore "$RUN/keystore.p12" -storepass changeit -alias stubs -file "$RUN/cert.der" >/dev/null
        keytool -importcert -noprompt -file "$RUN/cert.der" -keystore "$RUN/truststore.jks" -storetype JKS -storepass changeit >/dev/null
    fi
    printf '127.0.0.1 %s.blob.core.windows.net localhost %s\n' "$ACCOUNT" "$(hostname)" > "$RUN/hosts"
}

azurite_start() {
    stubs_files
    [ -f "$RUN/azurite.pid" ] && kill -0 "$(cat "$RUN/azurite.pid")" 2>/dev/null && return 0
    [ -x "$STUBS/node_modules/.bin/azurite-blob" ] || npm ci --prefix "$STUBS" --no-audit --no-fund --silent
    AZURITE_ACCOUNTS="$ACCOUNT:$ACCOUNT_KEY" "$STUBS/node_modules/.bin/azurite-blob" --blobHost 127.0.0.1 --blobPort 443 \
        --cert "$RUN/keystore.p12" --pwd changeit --inMemoryPersistence --disableTelemetry > "$RUN/azurite.log" 2>&1 &
    echo $! > "$RUN/azurite.pid"
    for _ in $(seq 50); do
        grep -q "successfully listens" "$RUN/azurite.log" && return 0
        sleep 0.2
    done
    cat "$RUN/azurite.log" >&2
    return 1
}

azurite_stop() {
    if [ -f "$RUN/azurite.pid" ]; then
        kill "$(cat "$RUN/azurite.pid")" 2>/dev/null || true
        rm -f "$RUN/azurite.pid"
    fi
}

case "$1" in
    start) azurite_start ;;
    stop) azurite_stop ;;
esac
