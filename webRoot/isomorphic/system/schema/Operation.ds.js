// The schema of an application's operation: the constraints and outputs that apply to each user type.
var OperationDS = {
    ID: "Operation",
    fields: [
        {name: "constraints", type: "UserTypeFieldMap"},
        {name: "outputs", type: "UserTypeFieldMap"}
    ]
};
