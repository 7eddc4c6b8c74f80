#!/usr/bin/env bash
# Stand-in for the news site's JSON API (see stubs/src/main/java/site/Site.java): builds it and runs it on
# 127.0.0.1:443 for www.news-site.example and hindi.news-site.example, with a keytool certificate, a truststore and
# a hosts file under target/site/ that the tests' JVM uses. Usage: site.sh start | stop | restart
set -eu
cd "$(dirname "$0")/.."
out=target/site
pass=changeit

answers() { curl -sk -o /dev/null --max-time 2 --resolve www.news-site.example:443:127.0.0.1 https://www.news-site.example/api/app/v1/config; }
running() { [ -f $out/pid ] && kill -0 "$(cat $out/pid)" 2>/dev/null; }

start() {
  if running && answers; then return 0; fi
  stop
  mkdir -p $out
  # Offline when the build's plugins and org.json are already here, else resolved once online.
  mvn -o -q -f stubs/pom.xml package >/dev/null 2>&1 || mvn -q -f stubs/pom.xml package
  if [ ! -f $out/site.p12 ]; then
    rm -f $out/trust.p12
    keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.news-site.example \
      -ext SAN=dns:www.news-site.example,dns:hindi.news-site.example \
      -keystore $out/site.p12 -storetype PKCS12 -storepass $pass -keypass $pass
  fi
  if [ ! -f $out/trust.p12 ]; then
    keytool -exportcert -alias site -keystore $out/site.p12 -storepass $pass -rfc -file $out/site.crt
    keytool -importcert -noprompt -alias site -file $out/site.crt -keystore $out/trust.p12 -storetype PKCS12 -storepass $pass
  fi
  [ -f $out/hosts ] || echo "127.0.0.1 www.news-site.example hindi.news-site.example" > $out/hosts
  # The server keeps none of this shell's other descriptors, so it never holds the caller's flock on site.lock.
  (
    for fd in $(ls /proc/$BASHPID/fd); do [ "$fd" -gt 2 ] && eval "exec $fd>&-"; done
    exec setsid java -Djava.awt.headless=true -Dsite.keystore=$out/site.p12 -Dsite.data=stubs/data \
      ${SITE_CLOCK:+-Dsite.clock=$SITE_CLOCK} -cp "$out/build/classes:$out/build/lib/*" site.Site
  ) > $out/log 2>&1 < /dev/null &
  echo $! > $out/pid
  for _ in $(seq 1 100); do
    running || break
    if answers; then echo "site: running (pid $(cat $out/pid), log $out/log)"; return 0; fi
    sleep 0.2
  done
  echo "site: did not start; see $out/log" >&2
  tail -n 20 $out/log >&2 || true
  return 1
}

stop() {
  if running; then
    pid=$(cat $out/pid)
    kill "$pid"
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  fi
  rm -f $out/pid
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  restart) stop; start ;;
  *) echo "usage: $0 start|stop|restart" >&2; exit 2 ;;
esac
