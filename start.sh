#!/usr/bin/env bash
# Lancements du projet sur cette machine, avec les stand-ins de stubs/ (voir README.md) :
#   ./start.sh test                                  construit et passe tous les tests
#   ./start.sh appender                              journalise chaque ligne tapée dans un blob d'Azurite
#   ./start.sh drill posix|acl|azure USER PASSWORD   Drill embarqué (sqlline) avec l'authentificateur
set -e
cd "$(dirname "$0")"
. stubs/azurite.sh lib

build_classpath() {
    mvn -B -q install -DskipTests >/dev/null
    mvn -B -q -pl "$1" dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
    cat "$1/target/classpath.txt"
}

case "$1" in
test)
    azurite_start
    trap azurite_stop EXIT
    mvn -B install
    ;;
appender)
    classpath=$(build_classpath appender)
    azurite_start
    echo "Azurite reste lancé (bash stubs/azurite.sh stop). Tapez des lignes, Ctrl-D pour finir :"
    java $STUBS_JVM -Dlogback.configurationFile=appender/example/logback.xml \
        -cp "appender/target/classes:$classpath" appender/example/StdinLogger.java
    ;;
drill)
    classpath=$(build_classpath security)
    stubs_files
    impersonation=true
    jvm="$STUBS_JVM -Djava.security.manager=allow -Ddrill.metrics.jmx.enabled=false --add-opens java.base/java.lang=ALL-UNNAMED"
    case "$2" in
    posix) impl=activeDirectoryPosixAuthenticatorType; stub=ActiveDirectoryStub ;;
    acl) impl=activeDirectoryAuthenticatorType; stub=ActiveDirectoryStub; impersonation=false
        jvm="$jvm -Djava.security.auth.login.config=$PWD/stubs/jaas.conf" ;;
    azure) impl=azureADAuthenticatorType; stub=AzureADStub; azurite_start ;;
    *) echo "usage : $0 drill posix|acl|azure USER PASSWORD" >&2; exit 2 ;;
    esac
    java $jvm -cp "$classpath" fr.zalratix.datalake.stubs.$stub > "$RUN/$stub.log" 2>&1 &
    stub_pid=$!
    trap 'kill $stub_pid; [ "$2" != azure ] || azurite_stop' EXIT
    until grep -q Stand-in "$RUN/$stub.log"; do
        kill -0 $stub_pid 2>/dev/null || { cat "$RUN/$stub.log" >&2; exit 1; }
        sleep 0.2
    done
    java $jvm -cp "security/conf:security/target/classes:$classpath" \
        -Ddrill.exec.security.user.auth.impl=$impl -Ddrill.exec.impersonation.enabled=$impersonation \
        sqlline.SqlLine -u jdbc:drill:zk=local -n "$3" -p "$4" "${@:5}"
    ;;
*)
    sed -n '2,5p' "$0"; exit 2 ;;
esac
