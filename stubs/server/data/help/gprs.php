GPRS Network

Protocol: Automatic, HTTP or Socket, the kind of connection to the server.
Method: Automatic, POST or GET, the way requests are sent.
Proxy: "Use Proxy" with its Address and PortNr (8080 when left empty), for networks that reach the internet only through a proxy.

Each choice is kept with your settings.
