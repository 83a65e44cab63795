#!/usr/bin/env python3
"""Stand-in for the IAM sign-in service and the DMC file service, which can't be had here.

IAM: POST /api/iam/v2/identity/login signs in an account of iam-accounts.json by its secret key
(identityType secretKey) or by userId and passwordHash (identityType token); POST
/api/iam/v2/identity/token/analyze accepts the tokens that login issued. Only the apps the file
names may call it (header digi-middleware-auth-app).
DMC: POST /api/dmc/v1/files/<tenantId>/<uuid> with {"key", "content", "timeout" (ms)} keeps the
content until the timeout; GET on the same path returns it, or 404.

Usage: python3 stubs.py [port], port 80 by default (the http port that the processor assumes).
"""
import json
import os
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "iam-accounts.json")) as f:
    DATA = json.load(f)
TOKENS = {}  # token -> account
FILES = {}  # (tenantId, uuid) -> (content, expiry)
LOCK = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, content_type="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body)).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return {}

    def do_POST(self):
        if self.path.startswith("/api/dmc/v1/files/"):
            return self.dmc_upload()
        if self.path.startswith("/api/iam/"):
            if self.headers.get("digi-middleware-auth-app") not in DATA["apps"]:
                return self.answer(403, {"message": "App is not allowed"})
            if self.path == "/api/iam/v2/identity/login":
                return self.login(self.read_json())
            if self.path == "/api/iam/v2/identity/token/analyze":
                account = TOKENS.get(self.headers.get("digi-middleware-auth-user"))
                if account is None:
                    return self.answer(401, {"message": "Token is invalid"})
                return self.answer(200, {"tenantId": account["tenantId"], "userId": account["userId"]})
        self.answer(404, {"message": "Not found"})

    def login(self, body):
        kind = body.get("identityType")
        for account in DATA["accounts"]:
            if kind == "secretKey" and body.get("secretKey") == account["secretKey"]:
                token = secrets.token_hex(16)
                TOKENS[token] = account
                return self.answer(200, {"tenantId": account["tenantId"], "tenantSid": account["tenantSid"],
                                         "token": token})
            if (kind == "token" and body.get("userId") == account["userId"]
                    and body.get("passwordHash") == account["passwordHash"]):
                return self.answer(200, {"tenantId": account["tenantId"]})
        self.answer(401, {"message": "Identity %s is not valid" % kind})

    def file_key(self):
        parts = self.path.split("?")[0].split("/")[5:]
        return tuple(parts) if len(parts) == 2 else None

    def dmc_upload(self):
        key, body = self.file_key(), self.read_json()
        if key is None or "content" not in body:
            return self.answer(400, {"message": "Bad file"})
        with LOCK:
            FILES[key] = (body["content"], time.time() + float(body.get("timeout", 0)) / 1000)
        self.answer(200, {"name": body.get("key")})

    def do_GET(self):
        key = self.file_key() if self.path.startswith("/api/dmc/v1/files/") else None
        with LOCK:
            content, expiry = FILES.get(key, (None, 0))
            if content is None or expiry < time.time():
                FILES.pop(key, None)
                return self.answer(404, {"message": "File not found"})
        self.answer(200, content, "text/plain")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
