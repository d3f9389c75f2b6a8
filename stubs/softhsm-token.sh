#!/bin/sh
# Stand-in for the hardware token (not a real token): makes a SoftHSM2 token with a PIN, holding
# an RSA key and its self-signed certificate under an alias, for the app's TOKEN sign mode.
# Usage: stubs/softhsm-token.sh [folder]      (default ~/.moadian/softhsm; PIN and ALIAS may be
# set in the environment). The folder's token is made anew on each run.
set -e
DIR=${1:-$HOME/.moadian/softhsm}
mkdir -p "$DIR"
DIR=$(cd "$DIR" && pwd)
PIN=${PIN:-1234}
ALIAS=${ALIAS:-moadian}
LIB=$(dpkg -L libsofthsm2 | grep '/softhsm/libsofthsm2\.so$' | head -n 1)

rm -rf "$DIR/tokens"
mkdir -p "$DIR/tokens"
printf 'directories.tokendir = %s\nobjectstore.backend = file\n' "$DIR/tokens" > "$DIR/softhsm2.conf"
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
softhsm2-util --init-token --free --label moadian --pin "$PIN" --so-pin "$PIN" > /dev/null

# The JDK's keytool makes the key pair on the token and stores its certificate under the alias.
printf 'name = softhsm\nlibrary = %s\n' "$LIB" > "$DIR/pkcs11.cfg"
keytool -genkeypair -keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerArg "$DIR/pkcs11.cfg" \
    -storepass "$PIN" -alias "$ALIAS" -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
    -dname "CN=Test shop, C=IR" > /dev/null

echo "Before starting the app: export SOFTHSM2_CONF=$SOFTHSM2_CONF"
echo "PKCS#11 library: $LIB"
echo "Alias: $ALIAS"
echo "PIN: $PIN"
