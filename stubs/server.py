#!/usr/bin/env python3
"""Stand-in for the identification server and the feedback server, which can't be had here.

    python3 stubs/server.py RESULTS.json [PORT]

It listens on 127.0.0.1 (PORT 0 or none: any free port) and prints "port N" first. It identifies
nothing: every upload it keeps is scored with the results list in RESULTS.json, a JSON array of
results as the identification server gives them. Each feedback form it gets is printed as a line
of JSON. Start the app with -DidServer=http://127.0.0.1:N and
-DfeedbackServer=http://127.0.0.1:N/review.
"""
import email.parser
import email.policy
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

UPLOADS = "/computer_vision_demo_uploads"
results = json.load(open(sys.argv[1]))
uploads = {}


def form(handler):
    """The parts of a multipart form, by name."""
    body = handler.rfile.read(int(handler.headers.get("Content-Length", 0)))
    head = b"Content-Type: " + handler.headers.get("Content-Type", "").encode() + b"\r\n\r\n"
    message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + body)
    if not message.is_multipart():
        return {}
    return {part.get_param("name", header="content-disposition"): part.get_payload(decode=True)
            for part in message.iter_parts()}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, value):
        data = json.dumps(value).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        fields = form(self)
        if self.path == UPLOADS:
            if "file" not in fields:
                return self.answer(400, {"error": "no file"})
            key = str(uuid.uuid4())
            uploads[key] = fields["file"]
            return self.answer(200, {"uuid": key})
        print(json.dumps({name: value.decode() for name, value in fields.items()}), flush=True)
        self.answer(200, {"ok": True})

    def do_GET(self):
        parts = self.path.split("/")
        if len(parts) == 4 and "/".join(parts[:2]) == UPLOADS and parts[3] == "score" and parts[2] in uploads:
            return self.answer(200, {"results": results})
        self.answer(404, {"error": "not found"})

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
print("port", server.server_address[1], flush=True)
server.serve_forever()
