// The schema of a server object: the Java class (or script) that serves a DMI.
var ServerObjectDS = {
    ID: "ServerObject",
    fields: [
        {name: "visibleMethods", type: "Object", multiple: true}
    ]
};
