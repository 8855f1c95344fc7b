# Stand-in for the analytics server: answers a POST to /eventv5 "ok" and prints its events, or "err".
import json, os, ssl
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

os.chdir(os.path.dirname(os.path.abspath(__file__)))
if not os.path.exists("trust.p12"):
    os.system("openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=analytics.example"
              " -keyout key.pem -out cert.pem && keytool -importcert -noprompt -file cert.pem -keystore trust.p12"
              " -storepass changeit")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/eventv5":
            return self.send_error(404)
        try:
            events = json.loads(parse_qs(self.rfile.read(int(self.headers["Content-Length"])).decode())["datas"][0])
        except (KeyError, ValueError):
            events = None
        body = b'"err"'
        if isinstance(events, list):
            body = b'"ok"'
            for event in events:
                print(json.dumps(event), flush=True)
        self.send_response(200)
        self.end_headers()
        self.wfile.write(body)


server = HTTPServer(("127.0.0.1", 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain("cert.pem", "key.pem")
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
