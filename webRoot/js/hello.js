// Greets the user: the first of the two parts of the shipped assembly.
var greeting = "Hello";
function greet(name) {
    return greeting + ", " + name + "!";
}
