// Application settings read by Context. Leave platform unset to detect the host's platform
// ('mac', 'linux' or 'windows').
// platform = 'linux'
