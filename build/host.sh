#!/usr/bin/env bash
# The host's network for the tests: a hosts file that gives the servers' names the code calls a loopback address,
# and a key store with a certificate for those names (the local server's key; the test JVM trusts it).
# The address is 127.x.y.1, made from the project folder's path, so that checkouts built side by side on one
# machine keep their local servers apart (all of 127/8 is loopback on Linux).
# Usage: build/host.sh <build dir> <store password>
set -euo pipefail
out=$1 password=$2
names="relay.example prd-rendez.example prd-rendez.service.example api.example push.example
  api.media.example ads.media.example app.example auth.app.example lyrics.app.example lyrics.service.example
  storage.app.example tts.app.example tts.voice-player.example video-service.example share.example
  share-link.example static.example analytics.example sp.portal.example air.ralromex.com
  graph.facebook.com www.facebook.com m.facebook.com accounts.google.com www.googleapis.com
  api.twitter.com openapi.nate.com oauth.nate.com me2day.net apis.daum.net yozm.daum.net api.weibo.com
  api.douban.com www.douban.com geci.me gdata.youtube.com www.youtube.com i1.ytimg.com s3.amazonaws.com"
sum=$(pwd -P | cksum | cut -d' ' -f1)
address=127.$((sum / 256 % 256)).$((sum % 256)).1
mkdir -p "$out"
{
  echo "127.0.0.1 localhost $(hostname)"
  echo "$address" $names
} > "$out/hosts"
if [ ! -f "$out/host.p12" ] || [ "$0" -nt "$out/host.p12" ]; then
  rm -f "$out/host.p12"
  keytool -genkeypair -keystore "$out/host.p12" -storetype PKCS12 -storepass "$password" -alias host \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=zimly-host -ext "SAN=$(printf 'dns:%s,' $names)ip:$address"
fi
