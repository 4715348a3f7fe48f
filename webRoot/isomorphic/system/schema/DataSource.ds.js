// The schema of a data source definition (.ds.xml): the properties that hold several values.
var DataSourceDS = {
    ID: "DataSource",
    fields: [
        {name: "fields", type: "DataSourceField", multiple: true},
        {name: "operationBindings", type: "OperationBinding", multiple: true}
    ]
};
