# Stand-in for a web search API (a hosted search service, which can't be had here): answers
# POST {webSearchUrl}/search the way the plug-in's WebSearchService reads it, from a local folder
# of text files instead of the web.
#
#   POST /search      body {"q": "...", "num": 5}  ->  {"organic": [{"title", "link", "snippet"}]}
#                     files ranked by how many times the query's words occur in them; files with
#                     no match are left out
#   GET  /doc/<path>  the text of a file, so each result's link opens
#
# With --api-key set, /search asks for that key in X-API-KEY or "Authorization: Bearer <key>".
#
# Usage: python3 stubs/web-search/server.py --root /path/to/text/files [--host 127.0.0.1] [--port 18090]

import argparse
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import quote, unquote

WORD = re.compile(r"\w+", re.UNICODE)
MAX_FILE_BYTES = 1_000_000


def words_of(text):
    return [w.lower() for w in WORD.findall(text)]


def read_text(path):
    try:
        if os.path.getsize(path) > MAX_FILE_BYTES:
            return None
        with open(path, "rb") as f:
            data = f.read()
    except OSError:
        return None
    if b"\0" in data[:8000]:
        return None
    return data.decode("utf-8", errors="replace")


def text_files(root):
    for folder, dirs, files in os.walk(root):
        dirs[:] = sorted(d for d in dirs if not d.startswith("."))
        for name in sorted(files):
            path = os.path.join(folder, name)
            text = read_text(path)
            if text is not None:
                yield os.path.relpath(path, root), text


def snippet(text, query_words, limit=200):
    """The line with the most query words, cut to `limit` characters."""
    best, best_hits = "", -1
    for line in text.splitlines():
        hits = sum(1 for w in words_of(line) if w in query_words)
        if hits > best_hits and line.strip():
            best, best_hits = line.strip(), hits
    return best[:limit]


def title(rel, text):
    for line in text.splitlines():
        line = line.strip().lstrip("#").strip()
        if line:
            return line[:80]
    return rel


def search(root, base_url, query, num):
    query_words = set(words_of(query))
    ranked = []
    for rel, text in text_files(root):
        counts = words_of(text)
        score = sum(1 for w in counts if w in query_words)
        distinct = len(query_words & set(counts))
        if score:
            ranked.append((-distinct, -score, rel, text))
    ranked.sort()
    return [{
        "title": title(rel, text),
        "link": "%s/doc/%s" % (base_url, quote(rel.replace(os.sep, "/"))),
        "snippet": snippet(text, query_words),
    } for _, _, rel, text in ranked[:num]]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    root = "."
    api_key = ""

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))

    def base_url(self):
        return "http://%s" % (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])

    def send_json(self, code, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        if not self.api_key:
            return True
        bearer = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
        return self.api_key in (self.headers.get("X-API-KEY"), bearer)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        if self.path.split("?", 1)[0].rstrip("/") != "/search":
            self.send_json(404, {"error": "no route for POST %s" % self.path})
            return
        if not self.authorized():
            self.send_json(401, {"error": "missing or wrong API key"})
            return
        try:
            request = json.loads(body or b"{}")
            query = str(request.get("q") or "")
            num = int(request.get("num") or 10)
        except (ValueError, TypeError, AttributeError):
            self.send_json(400, {"error": "body must be JSON {\"q\": ..., \"num\": ...}"})
            return
        self.send_json(200, {"organic": search(self.root, self.base_url(), query, max(num, 0))})

    def do_GET(self):
        path = unquote(self.path.split("?", 1)[0])
        if path.startswith("/doc/"):
            root = os.path.realpath(self.root)
            target = os.path.realpath(os.path.join(root, path[len("/doc/"):]))
            text = read_text(target) if target.startswith(root + os.sep) and os.path.isfile(target) else None
            if text is not None:
                data = text.encode("utf-8")
                self.send_response(200)
                self.send_header("Content-Type", "text/plain; charset=utf-8")
                self.send_header("Content-Length", str(len(data)))
                self.end_headers()
                self.wfile.write(data)
                return
        self.send_json(404, {"error": "no route for GET %s" % path})


def main():
    parser = argparse.ArgumentParser(description="Web search stand-in over a folder of text files")
    parser.add_argument("--root", default=".", help="folder of text files to search")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=18090)
    parser.add_argument("--api-key", default="", help="key /search asks for (none by default)")
    args = parser.parse_args()
    Handler.root = os.path.abspath(args.root)
    Handler.api_key = args.api_key
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    sys.stderr.write("web search stand-in on http://%s:%d/ over %s\n" % (args.host, args.port, Handler.root))
    sys.stderr.flush()
    server.serve_forever()


if __name__ == "__main__":
    main()
