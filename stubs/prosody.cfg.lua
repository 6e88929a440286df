-- Prosody for runs and tests on this machine: the host xmpp.test with plain client logins,
-- in-band registration and the rooms of conference.xmpp.test. Start it with
--     prosody --config stubs/prosody.cfg.lua
-- from the repository's top folder.
run_as_root = true
pidfile = "/tmp/prosody-test/prosody.pid"
data_path = "/tmp/prosody-test"
certificates = "/tmp/prosody-test"
log = { { levels = { min = "info" }, to = "console" } }
modules_enabled = { "roster", "saslauth", "disco", "vcard", "ping", "register", "blocklist" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_plain"
storage = "internal"
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }

component_ports = { 5347 }
component_interfaces = { "127.0.0.1" }

VirtualHost "xmpp.test"

VirtualHost "plain.test"

Component "conference.xmpp.test" "muc"
    muc_room_locking = false

Component "gw.xmpp.test"
    component_secret = "gateway"
