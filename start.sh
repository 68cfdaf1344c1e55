#!/bin/bash
# Builds the program and starts it in MicroEmulator with its stand-ins (README, "Start").
# Settings (environment, all optional): WORK, WEB_PORT, BT_PORT, PLATFORM, CONTACTS, NMEA, SOUND_OUT, JAVA_OPTS.
cd "$(dirname "$0")" || exit 1
free_port() { local p=$1; while (exec 3<>/dev/tcp/127.0.0.1/$p) 2>/dev/null; do p=$((p+1)); done; echo $p; }
wait_port() { for i in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null && return; sleep 0.5; done; echo "port $1 not up" >&2; }
WORK=${WORK:-target/run}
WEB_PORT=${WEB_PORT:-$(free_port 8080)}
BT_PORT=${BT_PORT:-$(free_port 8090)}
PLATFORM=${PLATFORM:-NokiaN95}
CONTACTS=${CONTACTS:-stubs/contacts.vcf}
NMEA=${NMEA:-stubs/gps-sample.nmea}
# No sound card: Java Sound plays through stubs/asound.conf into the file $SOUND_OUT.
[ -e /dev/snd ] || export ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/asound.conf

BUILD="compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt"
mvn -q -o $BUILD || mvn -q $BUILD || exit 1
CP=target/classes:$(cat target/cp.txt)

# The work folder: the web server's data (kept between starts), the phone's home (record
# stores, config2.xml), its file system root and its device descriptor.
D=org/microemu/device/default/phone.xml
mkdir -p "$WORK/webdata" "$WORK/device/${D%/*}" "$WORK/fs/c" "$WORK/home/.microemulator" && WORK=$(cd "$WORK" && pwd)
cp -rn stubs/server/data/. "$WORK/webdata/"
sed "s|^AppServerUrl:.*|AppServerUrl: http://127.0.0.1:$WEB_PORT|" src/main/resources/game.jad > "$WORK/game.jad"
# The phone: MicroEmulator's default device under a platform name the program knows.
cat > "$WORK/device/$D" <<EOF
<device extends="device.xml">
  <system-properties>
    <system-property name="microedition.platform" value="$PLATFORM"/>
    <system-property name="microedition.configuration" value="CLDC-1.1"/>
  </system-properties>
</device>
EOF
cat > "$WORK/home/.microemulator/config2.xml" <<EOF
<config><extensions><extension>
  <className>org.microemu.cldc.file.FileSystem</className>
  <properties><property name="fsRoot" value="$WORK/fs"/></properties>
</extension></extensions></config>
EOF

BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=127.0.0.1 -Dbluecove.emu.rmiRegistryPort=$BT_PORT"
PIDS=  # stopped last-started first: the GPS device leaves EmuServer before it goes
trap 'for p in $PIDS; do kill $p; wait $p; done 2>/dev/null' EXIT
java stubs/server/java/server/WebServer.java $WEB_PORT "$WORK/webdata" > "$WORK/web.log" 2>&1 &
PIDS="$! $PIDS"
java -cp "$CP" -Dbluecove.debug=true -Djava.rmi.server.hostname=127.0.0.1 -Dbluecove.emulator.properties=stubs/bluecove.emulator.properties \
  com.intel.bluetooth.emu.EmuServer --port $BT_PORT > "$WORK/emuserver.log" 2>&1 &
PIDS="$! $PIDS"
wait_port $BT_PORT
java -cp "$CP" $BT -Dbluecove.debug=true -Dbluecove.deviceAddress=0B10000000F1 emu.BtGpsDevice "$NMEA" > "$WORK/gps.log" 2>&1 &
PIDS="$! $PIDS"
wait_port $WEB_PORT
export SOUND_OUT=${SOUND_OUT:-$WORK/sound.raw}
echo "web server 127.0.0.1:$WEB_PORT, EmuServer 127.0.0.1:$BT_PORT, logs and files in $WORK"

X=()
[ -z "$DISPLAY" ] && X=(xvfb-run -a -s "-screen 0 800x700x24")
"${X[@]}" java $JAVA_OPTS -cp "$WORK/device:$CP" -Duser.home="$WORK/home" \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$WEB_PORT \
  -Dmicroedition.pim.version=1.0 -Dpim.contacts="$CONTACTS" \
  -Dwireless.messaging.sms.smsc=+0000 -Dmessaging.outbox="$WORK/outbox.txt" \
  -Dmicroedition.location.version=1.0 -Dlocation.nmea="$NMEA" \
  -Dmicroedition.commports=COM1 -Dcomm.COM1="$NMEA" $BT \
  org.microemu.app.Main --device $D --impl org.microemu.cldc.file.FileSystem \
  --propertiesjad "$WORK/game.jad" game.CMidlet 2>&1 | tee "$WORK/phone.log"
