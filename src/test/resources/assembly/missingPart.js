// a later config replaces the assembly of the same URL; this one names a part that isn't there
var fileAssembly = {
    "/test/greeting.js": {
        components: [
            {type: "file", fileName: "js/hello.js", jsStripping: "none"},
            {type: "file", fileName: "js/nothing.js", jsStripping: "none"}
        ]
    }
};
