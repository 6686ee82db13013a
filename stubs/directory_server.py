#!/usr/bin/env python3
"""Stand-in for the forum directory service (JSON over HTTP) on 127.0.0.1:8470, data in directory_data.json.
Also serves the icons (/icons/), the sponsored-post service (/ads), an external-IP page (/ip) and the
link-check service (/viglink). GET /_calls lists the recorded requests (?clear=1 empties the record)."""
import json, os, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
BASE = "http://127.0.0.1:8470/"
DATA = json.load(open(os.path.join(HERE, "directory_data.json"), encoding="utf-8"))
FORUMS = DATA["forums"]
CALLS, LOCK = [], threading.Lock()


def forum(f):
    return {"id": f["id"], "name": f["name"], "url": f.get("url", DATA["default_url"]),
            "icon": BASE + "icons/" + f.get("icon", "f1") + ".png", "description": f.get("description", "")}


def by_id(i):
    return next((f for f in FORUMS if f["id"] == i), None)


def tree(c):
    kids = [tree(k) for k in (c[2] if len(c) > 2 else [])]
    own = sum(1 for f in FORUMS if f["cat"] == c[0])
    return {"id": c[0], "name": c[1], "count": own + sum(k["count"] for k in kids), "child": kids}


def cat_ids(cid):  # the category and its descendants
    def walk(c, inside):
        inside = inside or c[0] == cid
        return ([c[0]] if inside else []) + [i for k in (c[2] if len(c) > 2 else []) for i in walk(k, inside)]
    return [i for c in DATA["categories"] for i in walk(c, False)]


def paged(items, q):
    if "per_page" not in q:
        return items
    per, page = int(q["per_page"]), int(q.get("page", "1"))
    return items[(page - 1) * per:page * per]


def ids(v):
    return [i for i in (v or "").split(",") if i]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def send(self, code, body=b"", ctype="application/json; charset=utf-8", headers=()):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body)).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for h in headers:
            self.send_header(*h)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urlsplit(self.path)
        path = u.path.lstrip("/")
        q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        with LOCK:
            if path == "_calls":
                out = list(CALLS)
                if "clear" in q:
                    CALLS.clear()
                return self.send(200, out)
            CALLS.append(self.path)
            del CALLS[:-300]
        if path.startswith("icons/"):
            f = os.path.join(HERE, "icons", os.path.basename(path))
            if os.path.isfile(f):
                return self.send(200, open(f, "rb").read(), "image/png")
            return self.send(404, {"error": "no icon"})
        if path == "nested_category.php":
            return self.send(200, {"count": str(len(FORUMS)), "list": [tree(c) for c in DATA["categories"]]})
        if path == "forums_category.php":
            cats = cat_ids(q.get("cat_id", ""))
            return self.send(200, paged([forum(f) for f in FORUMS if f["cat"] in cats], q))
        if path == "search.php":
            s = q.get("search", "").lower()
            hits = [forum(f) for f in FORUMS]
            return self.send(200, paged([f for f in hits if s in f["name"].lower() or s in f["url"].lower()], q))
        if path == "recommended.php":
            skip = ids(q.get("id")) + ids(q.get("ignore_id"))
            return self.send(200, [forum(by_id(i)) for i in DATA["recommended"] if i not in skip])
        if path == "get_forums.php":
            return self.send(200, {"list": [forum(by_id(i)) for i in ids(q.get("id")) if by_id(i)]})
        if path == "get_forums_by_device_id.php":
            accounts = {k.lower(): v for k, v in DATA["cloud"].items()}.get(q.get("id", "").lower(), [])
            return self.send(200, [dict(forum(by_id(a["id"])), cloud=a["cloud"]) for a in accounts])
        if path in ("delete_forum.php", "register.php", "common.php"):
            return self.send(200, {"result": True})
        if path == "ads":
            return self.send(200, DATA["ad"])
        if path == "ip":
            return self.send(200, "<html><body>Current IP Address: %s</body></html>" % DATA["ip"], "text/html")
        if path == "viglink":
            out = q.get("out", "")
            if urlsplit(out).hostname in DATA["unsupported_link_hosts"]:
                return self.send(302, "", "text/plain", [("Location", out)])
            return self.send(200, "ok", "text/plain")
        if path == "":
            return self.send(200, "directory stub", "text/plain")
        self.send(404, {"error": "unknown " + path})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", 8470), Handler)
    server.daemon_threads = True
    print("directory stub ready on " + BASE, flush=True)
    server.serve_forever()
