// The second part of the shipped assembly: greets the world.
var world = greet("world");
