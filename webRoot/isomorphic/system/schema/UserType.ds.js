// The schema of an application's user type: the requirements a user of that type meets.
var UserTypeDS = {
    ID: "UserType",
    fields: [
        {name: "requirements", type: "Object", multiple: true}
    ]
};
