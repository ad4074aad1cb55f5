#!/bin/bash
# The start: the stand-in audio server of stubs/, then the player screen in its host, Robolectric.
set -e
cd "$(dirname "$0")"
python3 stubs/audio_server.py &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=AudioplayerStart -Dsurefire.failIfNoSpecifiedTests=false
