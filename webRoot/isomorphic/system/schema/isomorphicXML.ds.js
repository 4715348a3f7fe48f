// The element that the XML and jsString tags wrap around XML written in a page: its children are written as JS.
var isomorphicXMLDS = {
    ID: "isomorphicXML",
    serverConstructor: "com.belvenix.datasource.IsomorphicXML"
};
