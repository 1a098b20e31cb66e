#!/bin/sh
# Stand-in server (stubs/server): makes its TLS certificate, naming each host it serves, and the
# trust store that the app's JVM gets (-Djavax.net.ssl.trustStore). Skipped when both exist and
# are newer than this script. Usage: make-cert.sh <folder>
set -e
dir="$1"
if [ -f "$dir/server.p12" ] && [ -f "$dir/trust.jks" ] && [ "$dir/server.p12" -nt "$0" ]; then exit 0; fi
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/trust.jks" "$dir/server.crt"
hosts="api.example app.example avatars.example chat-server.example convert.example express.example
images.example kefu.example pay.shop.example service.example share.example shop.example support.example
www.advice-service.example www.app.example www.app-server.example www.app-service.example
www.appserver.example www.backend.example www.chat.example www.manuals.example www.orders.example
www.profile-server.example www.review-portal.example www.service.example www.service-host.example
www.shop.example www.shop-app.example www.support.example www.update-server.example www.vendor.example
www.voiceroom.example ark.cn-beijing.volces.com chinanorth3.api.cognitive.azure.cn hf-mirror.com localhost"
san=""
for h in $hosts; do san="${san}dns:$h,"; done
san="${san}ip:192.168.96.1,ip:192.168.4.1,ip:192.168.16.1,ip:127.0.0.1"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" \
  -ext "SAN=$san" -keystore "$dir/server.p12" -storetype PKCS12 -storepass standin -keypass standin
keytool -exportcert -alias standin -keystore "$dir/server.p12" -storepass standin -file "$dir/server.crt"
keytool -importcert -noprompt -alias standin -file "$dir/server.crt" -keystore "$dir/trust.jks" \
  -storetype JKS -storepass standin
