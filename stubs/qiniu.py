"""Stand-in for Qiniu's storage service (upload, delete, download) in tests. Args: PORT (0: any) AK SK"""
import base64, hmac, json, sys, threading, time
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, HTTPServer

AK, SK, files = sys.argv[2], sys.argv[3].encode(), {}

def sign(data):
  return AK + ":" + base64.urlsafe_b64encode(hmac.digest(SK, data.encode(), "sha1")).decode()

class Handler(BaseHTTPRequestHandler):
  def answer(self, body):
    self.send_response(200)
    self.send_header("Content-Type", "application/json")
    self.end_headers()
    self.wfile.write(body)

  def do_GET(self):
    url, _, token = ("http://" + self.headers["Host"] + self.path).partition("&token=")
    name = url.split("/", 3)[3].split("?")[0]
    if "?" in url and token != sign(url) or name not in files:
      return self.send_error(404)
    self.answer(files[name])

  def do_POST(self):
    if self.path.startswith("/delete/"):
      if self.headers["Authorization"] != "QBox " + sign(self.path + "\n"):
        return self.send_error(401)
      files.pop(base64.urlsafe_b64decode(self.path[8:]).decode().replace(":", "/", 1), None)
      return self.answer(b"{}")
    body = self.rfile.read(int(self.headers["Content-Length"]))
    form = BytesParser().parsebytes(b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + body)
    f = {p.get_param("name", header="content-disposition"): p.get_payload(decode=True) for p in form.get_payload()}
    ak, sig, encoded = f["token"].decode().split(":")
    policy = json.loads(base64.urlsafe_b64decode(encoded))
    name = policy["scope"].replace(":", "/", 1)
    if ak + ":" + sig != sign(encoded) or policy["deadline"] < time.time():
      return self.send_error(401)
    if policy["insertOnly"] and name in files:
      return self.send_error(614, "file exists")
    files[name] = f["file"]
    self.answer(b'{"key": "%s"}' % f["key"])

server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print(server.server_port, flush=True)
threading.Thread(target=server.serve_forever, daemon=True).start()
sys.stdin.read()
