// The schema of an operation binding of a data source definition.
var OperationBindingDS = {
    ID: "OperationBinding",
    fields: []
};
