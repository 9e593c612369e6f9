#!/usr/bin/env bash
# Starts the test hosts on this machine (idempotent): an OpenSSH server on 127.0.0.1:${SSH_PORT:-2222}
# (its own config and host key under target/hosts; password, keyboard-interactive and key logins; sftp;
# TCP forwarding) and inetutils telnetd (through inetutils-inetd; it takes the user name over NEW-ENVIRON)
# on 127.0.0.1:${TELNET_PORT:-2323}, both for the user ${TEST_USER:-sshtest} with password ${TEST_PASSWORD:-sshtest}.
# Needs root and Debian's openssh-server and inetutils-telnetd.
set -euo pipefail
cd "$(dirname "$0")/.."
SSH_PORT=${SSH_PORT:-2222}; SSH_PASSWORD_PORT=${SSH_PASSWORD_PORT:-2224}; TELNET_PORT=${TELNET_PORT:-2323}
USER_NAME=${TEST_USER:-sshtest}; USER_PASSWORD=${TEST_PASSWORD:-sshtest}
H=$PWD/target/hosts; mkdir -p "$H"

id "$USER_NAME" >/dev/null 2>&1 || useradd -m -s /bin/bash "$USER_NAME"
echo "$USER_NAME:$USER_PASSWORD" | chpasswd
mkdir -p /run/sshd

if ! (exec 3<>/dev/tcp/127.0.0.1/$SSH_PORT) 2>/dev/null; then
  [ -f "$H/ssh_host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$H/ssh_host_ed25519_key"
  [ -f "$H/ssh_host_rsa_key" ] || ssh-keygen -q -t rsa -b 2048 -N '' -f "$H/ssh_host_rsa_key"
  cat > "$H/sshd_config" <<CONF
Port $SSH_PORT
ListenAddress 127.0.0.1
HostKey $H/ssh_host_ed25519_key
HostKey $H/ssh_host_rsa_key
PidFile $H/sshd.pid
PasswordAuthentication yes
KbdInteractiveAuthentication yes
PubkeyAuthentication yes
UsePAM yes
AllowTcpForwarding yes
GatewayPorts no
MaxStartups 100
LoginGraceTime 30
Subsystem sftp internal-sftp
CONF
  /usr/sbin/sshd -f "$H/sshd_config" -E "$H/sshd.log"
fi

# A second sshd that offers no keyboard-interactive login: JSch then asks for the password itself
if ! (exec 3<>/dev/tcp/127.0.0.1/$SSH_PASSWORD_PORT) 2>/dev/null; then
  sed -e "s/^Port .*/Port $SSH_PASSWORD_PORT/" -e "s/^KbdInteractiveAuthentication yes/KbdInteractiveAuthentication no/" \
    -e "s|sshd.pid|sshd-password.pid|" "$H/sshd_config" > "$H/sshd_password_config"
  /usr/sbin/sshd -f "$H/sshd_password_config" -E "$H/sshd-password.log"
fi

if ! (exec 3<>/dev/tcp/127.0.0.1/$TELNET_PORT) 2>/dev/null; then
  echo "127.0.0.1:$TELNET_PORT stream tcp nowait root /usr/sbin/telnetd telnetd --accept-env=USER" > "$H/inetd.conf"
  /usr/sbin/inetutils-inetd --pidfile="$H/inetd.pid" "$H/inetd.conf"
fi
# The app's BinaryInstaller makes the bundled shell executable with Android's /system/bin/chmod.
[ -e /system/bin/chmod ] || { mkdir -p /system/bin && ln -s "$(command -v chmod)" /system/bin/chmod; }
echo "test hosts: ssh 127.0.0.1:$SSH_PORT (password only: $SSH_PASSWORD_PORT), telnet 127.0.0.1:$TELNET_PORT, user $USER_NAME"
