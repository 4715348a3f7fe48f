// The schema of a field of a data source definition.
var DataSourceFieldDS = {
    ID: "DataSourceField",
    fields: [
        {name: "primaryKey", type: "boolean"},
        {name: "required", type: "boolean"},
        {name: "hidden", type: "boolean"},
        {name: "multiple", type: "boolean"},
        {name: "length", type: "integer"},
        {name: "validators", type: "Object", multiple: true}
    ]
};
