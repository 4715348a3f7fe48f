// The files that FileAssembler builds, by the URL that FileAssembly serves them at: each is its
// components' contents, in order, with //>DEBUG ... //<DEBUG blocks removed unless the "debug" setting is on.
var fileAssembly = {
    "/assembled/greeting.js": {
        components: [
            {type: "file", fileName: "js/hello.js", jsStripping: "none"},
            {type: "file", fileName: "js/world.js", jsStripping: "none"}
        ]
    }
};
