# Stand-in for the ne0 sign-in service (the device sign-in and account API, which isn't rebuilt).
#
# Python 3 standard library only; state is kept in memory. One process serves both sides:
#   landing (ne0LandingBase)  GET  /login?code=<device code>[&email=<email>]
#                             signs that device code in: approves it for an account
#   API (ne0ApiBase)          POST /auth/device/token  {"deviceCode": "..."}
#                             approved code -> 200 {"token","expiresAt","tier","linked","id","user","usage"}
#                             otherwise     -> 403 {"error","message"}
#                             GET  /account/limits  (Authorization: Bearer <token>)
#                             -> 200 {"id","user","usage"}; missing/unknown/expired token -> 401
# Remaining = the account's limit minus what it has used in the current period (the month).
#
# Usage: python3 stubs/ne0-server/server.py [--host 127.0.0.1] [--port 3002] [--landing-port 3000]
#        [--max 1000] [--tier free] [--ttl-seconds 3600]
# Both ports serve every route; the plug-in's defaults are http://localhost:3002 (API) and
# http://localhost:3000 (landing). --landing-port 0 serves on one port only.

import argparse
import hashlib
import html
import json
import re
import secrets
import sys
import threading
import time
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ARGS = None
LOCK = threading.Lock()
APPROVED = {}  # device code -> account id
ACCOUNTS = {}  # account id -> {"id", "email", "label", "used": {period: n}}
TOKENS = {}    # token -> {"code", "account", "expires"}


def normalize_code(raw):
    # Same cleaning as the plug-in: upper case, letters and digits only.
    return re.sub(r"[^A-Z0-9]", "", (raw or "").upper())


def period():
    return datetime.now(timezone.utc).strftime("%Y-%m")


def user_json(account):
    first, _, last = account["label"].partition(" ")
    return {"id": account["id"], "email": account["email"], "firstName": first,
            "lastName": last, "label": account["label"]}


def usage_json(account):
    p = period()
    used = account["used"].get(p, 0)
    return {"remaining": max(ARGS.max - used, 0), "max": ARGS.max, "period": p}


class Handler(BaseHTTPRequestHandler):
    def send_json(self, status, payload):
        body = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def error(self, status, code, message):
        self.send_json(status, {"error": code, "message": message})

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            data = json.loads(self.rfile.read(length) or b"{}")
            return data if isinstance(data, dict) else {}
        except ValueError:
            return {}

    def bearer_session(self):
        auth = self.headers.get("Authorization", "")
        token = auth[7:].strip() if auth.startswith("Bearer ") else ""
        session = TOKENS.get(token)
        if session is None or session["expires"] <= time.time():
            return None
        return session

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/login":
            query = parse_qs(url.query)
            code = normalize_code((query.get("code") or [""])[0])
            if len(code) < 8:
                return self.error(400, "invalid_code", "The device code is missing or too short.")
            account_id = "acct-" + hashlib.sha256(code.encode()).hexdigest()[:12]
            email = (query.get("email") or [account_id + "@ne0.localhost"])[0]
            with LOCK:
                APPROVED[code] = account_id
                ACCOUNTS.setdefault(account_id, {"id": account_id, "email": email,
                                                 "label": email.split("@")[0], "used": {}})
            page = ("<html><body><h1>Device signed in</h1><p>Device code %s is linked to %s. "
                    "Return to the IDE and press Refresh Status.</p></body></html>"
                    % (html.escape(code), html.escape(email))).encode()
            self.send_response(200)
            self.send_header("Content-Type", "text/html; charset=utf-8")
            self.send_header("Content-Length", str(len(page)))
            self.end_headers()
            return self.wfile.write(page)
        if url.path == "/account/limits":
            with LOCK:
                session = self.bearer_session()
                if session is None:
                    return self.error(401, "invalid_token", "The token is missing, unknown or expired.")
                account = ACCOUNTS[session["account"]]
                return self.send_json(200, {"id": "device-" + session["code"].lower()[:12],
                                            "user": user_json(account), "usage": usage_json(account)})
        self.error(404, "not_found", "No route for GET " + url.path)

    def do_POST(self):
        url = urlparse(self.path)
        data = self.read_json()
        if url.path == "/auth/device/token":
            code = normalize_code(str(data.get("deviceCode", "")))
            with LOCK:
                account_id = APPROVED.get(code)
                if account_id is None:
                    return self.error(403, "device_not_linked",
                                      "This device code has not been signed in on the landing page.")
                token = secrets.token_urlsafe(32)
                expires = time.time() + ARGS.ttl_seconds
                TOKENS[token] = {"code": code, "account": account_id, "expires": expires}
                account = ACCOUNTS[account_id]
                expires_at = datetime.fromtimestamp(expires, timezone.utc).isoformat().replace("+00:00", "Z")
                return self.send_json(200, {"token": token, "expiresAt": expires_at, "tier": ARGS.tier,
                                            "linked": True, "id": "device-" + code.lower()[:12],
                                            "user": user_json(account), "usage": usage_json(account)})
        self.error(404, "not_found", "No route for POST " + url.path)

    def log_message(self, fmt, *args):
        sys.stderr.write("ne0-server %s\n" % (fmt % args))


def main():
    global ARGS
    parser = argparse.ArgumentParser()
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=3002)
    parser.add_argument("--landing-port", type=int, default=3000)
    parser.add_argument("--max", type=int, default=1000)
    parser.add_argument("--tier", default="free")
    parser.add_argument("--ttl-seconds", type=int, default=3600)
    ARGS = parser.parse_args()
    servers = [ThreadingHTTPServer((ARGS.host, ARGS.port), Handler)]
    if ARGS.landing_port and ARGS.landing_port != ARGS.port:
        servers.append(ThreadingHTTPServer((ARGS.host, ARGS.landing_port), Handler))
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    sys.stderr.write("ne0-server listening on %s\n" % ", ".join(
        "http://%s:%d" % (ARGS.host, s.server_address[1]) for s in servers))
    servers[0].serve_forever()


if __name__ == "__main__":
    main()
