#!/bin/sh
# Starts the ACP agent stand-in (StandInAcpAgent.kt, compiled by `mvn compile` into target/classes).
# On the Agents page: command `<repo>/stubs/acp-agent/acp-agent.sh` (add --require-auth to try sign-in).
root=$(cd "$(dirname "$0")/../.." && pwd)
cp="$root/target/acp-agent.classpath"
[ -f "$cp" ] || (cd "$root" && mvn -q -o dependency:build-classpath -Dmdep.outputFile="$cp") >&2
exec java -cp "$root/target/classes:$(cat "$cp")" standin.acp.StandInAcpAgentKt "$@"
