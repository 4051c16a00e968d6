#!/bin/sh
# Builds the stand-in libabc3d.so (see abc3d.c) with the machine's C compiler.
# usage: stubs/abc3d/build.sh [output folder]      (default target/native)
# JNA then finds it with -Djna.library.path=<output folder>.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../../target/native}
mkdir -p "$out"
${CC:-gcc} -std=c99 -O2 -fPIC -shared -fvisibility=hidden -Wall -Wextra \
    -o "$out/libabc3d.so" "$here/abc3d.c" -lm
echo "built $out/libabc3d.so"
