-- Configuration for Debian's prosody, the XMPP chat server the SDK's chat rooms and clan timeline
-- use in runs and tests: VirtualHost localhost on 127.0.0.1:5222, in-band registration, plain
-- authentication without TLS (Smack 4.0.7 has no SCRAM), and the multi-user chat services the SDK
-- names for the client id 1234abcd: conference.localhost, 1234.localhost and 1234-channel.localhost.
-- Start: prosody -F --config stubs/prosody/prosody.cfg.lua (data and pid in /tmp/evraren-prosody,
-- which starts as a copy of stubs/prosody/data: the persistent public rooms by country).
run_as_root = true
pidfile = "/tmp/evraren-prosody/prosody.pid"
data_path = "/tmp/evraren-prosody"
log = { info = "/tmp/evraren-prosody/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "register", "ping", "time", "version" }
modules_disabled = { "s2s", "tls" }
allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

muc_room_locking = false
muc_room_default_persistent = true
muc_room_default_public = true

VirtualHost "localhost"

Component "conference.localhost" "muc"
Component "1234.localhost" "muc"
Component "1234-channel.localhost" "muc"
