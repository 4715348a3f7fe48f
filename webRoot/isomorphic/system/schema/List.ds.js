// Reads a list of records.
var ListDS = {
    ID: "List",
    serverConstructor: "com.belvenix.datasource.ListType"
};
