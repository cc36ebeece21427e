#!/usr/bin/env bash
# Starts the app on this machine, hosted by Robolectric, with the stand-ins of stubs/ (see README).
# Usage: bash start.sh [script]   — the host's actions come from the script file, or else from standard input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.cp >&2
script=(); [ $# -gt 0 ] && script=(-Dscript="$(realpath "$1")")
# Screenshots need Robolectric's native graphics, whose library is there for x86_64 only.
[ "$(uname -m)" = x86_64 ] && script+=(-Drobolectric.graphicsMode=NATIVE)
# BitmapFactory.decodeFile (banner import) under native graphics reads a FileDescriptor's private field.
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED "${script[@]}" \
  -cp "target/test-classes:target/classes:$(cat target/test.cp)" org.junit.runner.JUnitCore com.teltania.pachinko.StartApp
