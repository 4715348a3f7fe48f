// Greets the user: the first of the two parts of the shipped assembly.
var greeting = "Hello";
function greet(name) {
    //>DEBUG
    if (window.console) console.log("greet(" + name + ")");
    //<DEBUG
    return greeting + ", " + name + "!";
}
