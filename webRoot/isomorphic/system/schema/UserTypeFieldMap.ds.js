// Reads a list of values by user type (an operation's constraints or outputs).
var UserTypeFieldMapDS = {
    ID: "UserTypeFieldMap",
    serverConstructor: "com.belvenix.datasource.UserTypeFieldMap"
};
