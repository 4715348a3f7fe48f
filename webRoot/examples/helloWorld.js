// An example for FeatureExplorerRPC: the file it loads and shows.
isc.say(greet("world"));
