// AuthenticationFilter's rules (the first that matches a path applies; paths no rule matches need a login):
// the login pages and the RPC endpoint are public.
var rules = [
    "ignore:#^/isomorphic/login/#",
    "ignore:#^/isomorphic/IDACall#"
];
