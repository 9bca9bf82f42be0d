#!/usr/bin/env bash
# Builds the stand-in engine library (stubs/engine/un5.c) under the names EngineBridge asks for:
# target/engine/libun5.so and libun5_v80.so. Plain gcc with the JDK's JNI headers.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$root/target/engine
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -O2 -Wall -fPIC -shared -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$out/libun5.so" "$root/stubs/engine/un5.c" -lpthread
cp "$out/libun5.so" "$out/libun5_v80.so"
