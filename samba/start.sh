#!/usr/bin/env bash
# 启动测试用的 Samba 服务 (Debian 的 smbd, 只监听 127.0.0.1:445, 允许 SMB1, jcifs 1.3.17 只支持 SMB1)
# 共享 src: 只读, 访客和用户 gallaza 可读; 含几个文件(一个中文名, 一个带只读属性), 一个子目录和一个点文件(隐藏)
# 共享 dst: 可写, 仅用户 gallaza
# 所有状态保存在 /tmp/gallaza-samba; 再次运行时先停止上次启动的 smbd
set -e
DIR=/tmp/gallaza-samba
SMB_USER=gallaza
SMB_PASS=gallaza123

if ! command -v smbd >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends samba
fi
id "$SMB_USER" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$SMB_USER"

if [ -f "$DIR/run/smbd.pid" ]; then
    kill "$(cat "$DIR/run/smbd.pid")" 2>/dev/null || true
    sleep 1
fi
rm -rf "$DIR"
mkdir -p "$DIR"/{run,lock,state,cache,private,log} "$DIR/src/sub" "$DIR/dst/sub"
echo "第一个文件" > "$DIR/src/a.txt"
echo "second file" > "$DIR/src/b.log"
echo "third file" > "$DIR/src/notes.txt"
echo "中文名的文件" > "$DIR/src/说明.txt"
echo "in sub" > "$DIR/src/sub/c.txt"
echo "hidden" > "$DIR/src/.hidden"
chmod -R a+rX "$DIR"
chown -R "$SMB_USER" "$DIR/dst"
# map readonly = yes: 没有写权限的 notes.txt 带只读属性
chmod a-w "$DIR/src/notes.txt"

cat > "$DIR/smb.conf" <<CONF
[global]
    interfaces = lo
    bind interfaces only = yes
    smb ports = 445
    disable netbios = yes
    server min protocol = NT1
    ntlm auth = yes
    map to guest = bad user
    server role = standalone server
    passdb backend = tdbsam:$DIR/private/passdb.tdb
    private dir = $DIR/private
    pid directory = $DIR/run
    lock directory = $DIR/lock
    state directory = $DIR/state
    cache directory = $DIR/cache
    ncalrpc dir = $DIR/run/ncalrpc
    log file = $DIR/log/smbd.log
    load printers = no
    printing = bsd
    printcap name = /dev/null
    disable spoolss = yes

[src]
    path = $DIR/src
    read only = yes
    guest ok = yes
    store dos attributes = no
    map readonly = yes

[dst]
    path = $DIR/dst
    read only = no
    valid users = $SMB_USER
CONF

printf '%s\n%s\n' "$SMB_PASS" "$SMB_PASS" | smbpasswd -c "$DIR/smb.conf" -s -a "$SMB_USER" >/dev/null
smbd -D -s "$DIR/smb.conf"
for i in $(seq 1 50); do
    [ -f "$DIR/run/smbd.pid" ] && (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && break
    sleep 0.2
done
echo "smbd 已启动: //127.0.0.1/src, //127.0.0.1/dst (用户 $SMB_USER)"
