// Settings of the srmd daemon (com.elranix.sog.srmd.Srmd), read as a script at start:
//   java com.elranix.sog.srmd.Srmd -c srmd.js -d hibernate-sog-glam.cfg.xml [-t off]
// (without -c: the system property srmd.config, else srmd.js in the working folder).

// Our own glam web service and the user srmd logs in with. The user needs the GLAM_SRM role:
// srmd confirms or rolls back, on this server, what it has sent to the stakeholders.
var service = {
    url: "http://127.0.0.1:8080/glamservice",
    username: "srmd",
    password: "srmd"
};

var general = {
    port: 7777,
    timeout: 12000,
    // Every stakeholderTimeout rounds (of about a second) each stakeholder is pinged.
    stakeholderTimeout: 30
};

// Called once after this file is read, before srmd connects to the service.
function onInitialized() {
}
