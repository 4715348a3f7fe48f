// The schema of an application definition (.app.xml): the properties that hold several values.
var ApplicationDS = {
    ID: "Application",
    fields: [
        {name: "rpcBindings", type: "ServerObject", multiple: true},
        {name: "operations", type: "Operation", multiple: true},
        {name: "userTypes", type: "UserType", multiple: true}
    ]
};
