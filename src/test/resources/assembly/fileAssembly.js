// the tests' assembly of the shipped parts
var fileAssembly = {
    "/test/greeting.js": {
        components: [
            {type: "file", fileName: "js/hello.js", jsStripping: "none"},
            {type: "file", fileName: "js/world.js", jsStripping: "none"}
        ]
    }
};
