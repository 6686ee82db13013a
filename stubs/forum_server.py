#!/usr/bin/env python3
"""Stand-in for a forum's mobiquo XML-RPC endpoint (two forums, state in memory).
Forum A: http://127.0.0.1/mobiquo/mobiquo.php, Forum B: http://127.0.0.2/board/mobiquo/mobiquo.php.
Data: forum_data.json beside this file. Each method the app calls is a function below, registered with @m."""
import json, os, re, secrets, struct, threading, zlib, html
import xmlrpc.client as X
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.RLock()
NOLOGIN, NOPERM = "You are not logged in.", "You do not have permission to do this."
OK = {"result": True, "result_text": ""}


class Fail(Exception):
    pass


def tm(s):
    return datetime.strptime(s, "%Y%m%dT%H:%M:%S")


def now():
    return datetime.now(timezone.utc).replace(tzinfo=None, microsecond=0)


def png(w, h, seed):
    r, g, b = seed % 200 + 30, seed * 7 % 200 + 30, seed * 13 % 200 + 30
    raw = b"".join(b"\0" + bytes((r, g, b)) * w for _ in range(h))
    ch = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + ch(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + ch(b"IDAT", zlib.compress(raw)) + ch(b"IEND", b""))


def file_bytes(name):
    seed = sum(name.encode())
    if name.lower().endswith((".png", ".jpg", ".gif")):
        return png(64, 48, seed)
    return ("Stub file %s\n" % name).encode() * 8


def txt(v):
    if isinstance(v, X.Binary):
        return v.data.decode("utf-8", "replace")
    if isinstance(v, bytes):
        return v.decode("utf-8", "replace")
    return "" if v is None else str(v)


def short(c):
    return re.sub(r"\s+", " ", re.sub(r"\[/?[^\]]*\]", "", c)).strip()[:100]


def render(c, as_html):
    if not as_html:
        return c
    c = html.escape(c)
    c = re.sub(r"\[quote(=[^\]]*)?\]", "<blockquote>", c).replace("[/quote]", "</blockquote>")
    return c.replace("\n", "<br />")


class Forum:
    def __init__(self, d, users):
        self.url = "http://%s%s" % (d["host"], d["base"])
        self.host, self.base, self.cfg = d["host"], d["base"], d["config"]
        self.users = {u["id"]: dict(u) for u in users}
        self.forums, self.topics, self.posts = {}, {}, {}
        self.sessions, self.reports, self.ids = {}, [], {"t": 9000, "p": 900000, "m": 100}

        def walk(lst, parent):
            for f in lst:
                self.forums[f["id"]] = dict(f, parent=parent, sub_only=f.get("sub_only", False))
                walk(f.get("child", []), f["id"])
        walk(d["tree"], "-1")
        tops = list(d["topics"])
        s = d.get("series")
        if s:
            for i in range(1, s["count"] + 1):
                tops.append({"id": str(s["first"] + i - 1), "forum": s["forum"], "title": s["title"] % i,
                             "author": "23"[i % 2], "views": i * 3,
                             "time": (tm(s["time"]) + timedelta(hours=i)).strftime("%Y%m%dT%H:%M:%S"),
                             "posts": [{"author": "23"[i % 2], "content": s["text"] % i}]})
        for t in tops:
            plist = list(t["posts"])
            for i in range(t.get("more", 0)):
                plist.append({"author": "123"[i % 3], "content": "Reply %d in %s." % (len(plist) + 1, t["title"])})
            tid, t0 = t["id"], tm(t["time"])
            self.topics[tid] = {"id": tid, "forum": t["forum"], "title": t["title"], "views": t.get("views", 0),
                                "mode": t.get("mode", ""), "closed": t.get("closed", False),
                                "approved": t.get("approved", True), "deleted": False, "posts": []}
            for n, p in enumerate(plist, 1):
                pid = str(int(tid) * 100 + n)
                self.posts[pid] = {"id": pid, "topic": tid, "author": p["author"], "content": p["content"],
                                   "title": p.get("title", "" if n > 1 else t["title"]),
                                   "time": t0 + timedelta(minutes=30 * (n - 1)), "approved": t.get("approved", True),
                                   "deleted": False, "attachments": p.get("attachments", [])}
                self.topics[tid]["posts"].append(pid)
        new = set(d.get("new", []))
        self.read = {u: {p for t in self.topics.values() if t["id"] not in new for p in t["posts"]} for u in self.users}
        self.subs = {u: set(d.get("subs", {}).get(u, [])) for u in self.users}
        self.online, self.guests = d.get("online", []), d.get("guests", 0)
        self.pms = {}
        for m in d.get("pms", []):
            self.pms[m["id"]] = dict(m, time=tm(m["time"]), unread=set(m["unread"]), replied=set(), reported=False)

    def nid(self, k):
        self.ids[k] += 1
        return str(self.ids[k])

    def is_mod(self, uid):
        return bool(uid) and self.users[uid]["type"] in ("mod", "admin")

    def avatar(self, uid):
        return self.url + "avatars/" + self.users[uid]["name"] + ".png"

    def user_by_name(self, name):
        for u in self.users.values():
            if u["name"].lower() == name.lower():
                return u
        raise Fail("User not found.")

    def vis(self, o, uid):
        return self.is_mod(uid) or (o["approved"] and not o["deleted"])

    def topic(self, tid, uid):
        t = self.topics.get(txt(tid))
        if not t or not self.vis(t, uid):
            raise Fail("Topic not found.")
        return t

    def post(self, pid, uid):
        p = self.posts.get(txt(pid))
        if not p or not self.vis(p, uid) or not self.vis(self.topics[p["topic"]], uid):
            raise Fail("Post not found.")
        return p

    def tposts(self, t, uid):
        return [self.posts[p] for p in t["posts"] if self.vis(self.posts[p], uid)]

    def is_new(self, t, uid):
        return bool(uid) and any(p["id"] not in self.read[uid] for p in self.tposts(t, uid))

    def topic_s(self, t, uid):
        ps = self.tposts(t, uid)
        a, mod = self.users[ps[0]["author"]], self.is_mod(uid)
        return {"topic_id": t["id"], "forum_id": t["forum"], "forum_name": self.forums[t["forum"]]["name"],
                "topic_title": t["title"], "topic_author_id": a["id"], "topic_author_name": a["name"],
                "topic_author_display_name": a["name"], "icon_url": self.avatar(a["id"]),
                "last_reply_time": ps[-1]["time"], "reply_number": len(ps) - 1, "view_number": t["views"],
                "new_post": self.is_new(t, uid), "is_subscribed": bool(uid) and t["id"] in self.subs[uid],
                "can_subscribe": bool(uid), "is_closed": t["closed"], "can_delete": mod, "can_close": mod,
                "can_stick": mod, "can_move": mod, "can_approve": mod, "is_approved": t["approved"],
                "is_sticky": t["mode"] == "TOP", "is_deleted": t["deleted"], "short_content": short(ps[0]["content"]),
                "post_author_name": self.users[ps[-1]["author"]]["name"]}

    def att_s(self, a):
        return {"filename": a["filename"], "filesize": len(file_bytes(a["filename"])),
                "content_type": a["content_type"], "url": self.url + "files/" + a["filename"]}

    def post_s(self, p, uid, as_html=False):
        t, a, mod = self.topics[p["topic"]], self.users[p["author"]], self.is_mod(uid)
        return {"post_id": p["id"], "topic_id": t["id"], "forum_id": t["forum"], "topic_title": t["title"],
                "forum_name": self.forums[t["forum"]]["name"],
                "post_title": p["title"], "post_content": render(p["content"], as_html), "post_author_id": a["id"],
                "post_author_name": a["name"], "icon_url": self.avatar(a["id"]), "post_time": p["time"],
                "can_edit": mod or uid == a["id"], "can_delete": mod, "can_approve": mod,
                "can_ban": mod and not self.is_mod(a["id"]), "is_approved": p["approved"], "is_deleted": p["deleted"],
                "is_online": a["id"] in self.online, "short_content": short(p["content"]),
                "attachments": [self.att_s(x) for x in p["attachments"]]}

    def thread(self, t, uid, start, last, as_html):
        ps, mod = self.tposts(t, uid), self.is_mod(uid)
        page = ps[start:last + 1]
        if uid:
            self.read[uid].update(p["id"] for p in page)
        t["views"] += 1
        return {"total_post_num": len(ps), "topic_id": t["id"], "topic_title": t["title"], "forum_id": t["forum"],
                "forum_name": self.forums[t["forum"]]["name"], "can_reply": bool(uid) and (mod or not t["closed"]),
                "can_upload": False, "can_subscribe": bool(uid), "is_subscribed": bool(uid) and t["id"] in self.subs[uid],
                "is_closed": t["closed"], "is_approved": t["approved"], "is_sticky": t["mode"] == "TOP",
                "can_delete": mod, "can_close": mod, "can_stick": mod, "can_move": mod, "can_approve": mod, "can_report": bool(uid),
                "view_number": t["views"], "posts": [self.post_s(p, uid, as_html) for p in page]}

    def add_post(self, t, uid, title, body):
        pid = self.nid("p")
        self.posts[pid] = {"id": pid, "topic": t["id"], "author": uid, "content": body, "title": title,
                           "time": now(), "approved": True, "deleted": False,
                           "attachments": []}
        t["posts"].append(pid)
        self.read[uid].add(pid)
        return pid


M = {}


def m(f):
    M[f.__name__] = f
    return f


def arg(p, i, d=None):
    return txt(p[i]) if len(p) > i and p[i] is not None else d


def num(p, i, d):
    try:
        return int(arg(p, i, d))
    except (TypeError, ValueError):
        return d


def user(c):
    if not c.uid:
        raise Fail(NOLOGIN)
    return c.uid


def mod(c):
    if not c.F.is_mod(user(c)):
        raise Fail(NOPERM)
    return c.uid


def paged(items, p, i=0, per=20):
    s = num(p, i, 0)
    return items[s:num(p, i + 1, s + per - 1) + 1]


@m
def get_config(c, p):
    return dict(c.F.cfg)


def do_login(c, p, need_mod):
    name, pw = arg(p, 0, ""), arg(p, 1, "")
    u = next((u for u in c.F.users.values() if u["name"].lower() == name.lower() and u["password"] == pw), None)
    if not u:
        raise Fail("Incorrect username or password.")
    if u.get("banned"):
        raise Fail("You are banned.")
    if need_mod and not c.F.is_mod(u["id"]):
        raise Fail(NOPERM)
    sid = secrets.token_hex(16)
    c.F.sessions[sid] = u["id"]
    c.cookie = "mobiquo_sid=%s; Path=/" % sid
    pm = not c.F.cfg.get("disable_pm")
    return {"result": True, "result_text": "", "user_id": u["id"], "username": u["name"], "login_name": u["name"],
            "user_type": u["type"], "can_pm": pm, "can_send_pm": pm, "can_moderate": c.F.is_mod(u["id"]),
            "can_search": True, "can_whosonline": True, "can_upload_avatar": False,
            "post_count": u["post_count"], "icon_url": c.F.avatar(u["id"])}


@m
def login(c, p):
    return do_login(c, p, False)


@m
def login_mod(c, p):
    return do_login(c, p, True)


@m
def logout_user(c, p):
    c.F.sessions.pop(c.sid, None)
    return OK


@m
def get_forum(c, p):
    F, uid = c.F, c.uid

    def kids(pid):
        out = []
        for f in F.forums.values():
            if f["parent"] != pid:
                continue
            s = {"forum_id": f["id"], "forum_name": f["name"], "description": f["desc"], "parent_id": pid,
                 "logo_url": "", "url": "", "is_protected": False, "sub_only": f["sub_only"], "can_subscribe": bool(uid),
                 "is_subscribed": False, "new_post": any(F.is_new(t, uid) for t in F.topics.values()
                                                         if t["forum"] == f["id"] and F.vis(t, uid))}
            ch = kids(f["id"])
            if ch:
                s["child"] = ch
            out.append(s)
        return out
    fid = arg(p, 1)
    if fid and fid not in F.forums:
        raise Fail("Forum not found.")
    return kids(fid or "-1")


@m
def get_topic(c, p):
    F, uid = c.F, c.uid
    fid, mode = arg(p, 0), (arg(p, 3, "") or "").upper()
    f = F.forums.get(fid)
    if not f:
        raise Fail("Forum not found.")
    ts = [t for t in F.topics.values() if t["forum"] == fid and F.vis(t, uid) and t["mode"] == mode]
    ts.sort(key=lambda t: F.tposts(t, uid)[-1]["time"], reverse=True)
    cnt = lambda md: sum(1 for t in F.topics.values() if t["forum"] == fid and t["mode"] == md and F.is_new(t, uid))
    return {"total_topic_num": len(ts), "forum_id": fid, "forum_name": f["name"],
            "can_post": bool(uid) and not f["sub_only"], "can_upload": False, "unread_sticky_count": cnt("TOP"),
            "unread_announce_count": cnt("ANN"), "topics": [F.topic_s(t, uid) for t in paged(ts, p, 1, 10)]}


@m
def get_thread(c, p):
    t = c.F.topic(arg(p, 0), c.uid)
    s = num(p, 1, 0)
    return c.F.thread(t, c.uid, s, num(p, 2, s + 19), p[3] if len(p) > 3 else False)


def thread_at(c, t, pos, p):
    per = num(p, 1, 20) or 20
    s = (pos - 1) // per * per
    r = c.F.thread(t, c.uid, s, s + per - 1, p[2] if len(p) > 2 else False)
    r["position"] = pos
    return r


@m
def get_thread_by_unread(c, p):
    F, uid = c.F, c.uid
    t = F.topic(arg(p, 0), uid)
    ps = F.tposts(t, uid)
    pos = next((i for i, x in enumerate(ps, 1) if uid and x["id"] not in F.read[uid]), len(ps))
    return thread_at(c, t, pos, p)


@m
def get_thread_by_post(c, p):
    pst = c.F.post(arg(p, 0), c.uid)
    t = c.F.topics[pst["topic"]]
    return thread_at(c, t, [x["id"] for x in c.F.tposts(t, c.uid)].index(pst["id"]) + 1, p)


@m
def new_topic(c, p):
    F, uid = c.F, user(c)
    f = F.forums.get(arg(p, 0))
    if not f or f["sub_only"]:
        raise Fail("Forum not found.")
    tid = F.nid("t")
    F.topics[tid] = {"id": tid, "forum": f["id"], "title": arg(p, 1, ""), "views": 0, "mode": "", "closed": False,
                     "approved": True, "deleted": False, "posts": []}
    F.add_post(F.topics[tid], uid, arg(p, 1, ""), arg(p, 2, ""))
    return dict(OK, topic_id=tid, state=0)


@m
def reply_post(c, p):
    F, uid = c.F, user(c)
    t = F.topic(arg(p, 1), uid)
    if t["closed"] and not F.is_mod(uid):
        raise Fail("This topic is closed.")
    return dict(OK, post_id=F.add_post(t, uid, arg(p, 2, "") or "Re: " + t["title"], arg(p, 3, "")), state=0)


@m
def get_quote_post(c, p):
    ids = arg(p, 0, "").split("-")
    ps = [c.F.post(i, c.uid) for i in ids]
    return {"post_id": arg(p, 0), "post_title": "Re: " + c.F.topics[ps[0]["topic"]]["title"],
            "post_content": "".join('[quote="%s"]%s[/quote]\n' % (c.F.users[x["author"]]["name"], x["content"])
                                    for x in ps)}


def editable(c, pid):
    uid = user(c)
    x = c.F.post(pid, uid)
    if not (c.F.is_mod(uid) or x["author"] == uid):
        raise Fail(NOPERM)
    return x


@m
def get_raw_post(c, p):
    x = editable(c, arg(p, 0))
    return {"post_id": x["id"], "post_title": x["title"], "post_content": x["content"]}


@m
def save_raw_post(c, p):
    x = editable(c, arg(p, 0))
    x["title"], x["content"] = arg(p, 1, ""), arg(p, 2, "")
    return dict(OK, post_content=render(x["content"], p[3] if len(p) > 3 else False))


@m
def subscribe_topic(c, p):
    c.F.subs[user(c)].add(c.F.topic(arg(p, 0), c.uid)["id"])
    return OK


@m
def unsubscribe_topic(c, p):
    c.F.subs[user(c)].discard(c.F.topic(arg(p, 0), c.uid)["id"])
    return OK


def topic_list(c, p, ts):
    return {"result": True, "total_topic_num": len(ts), "topics": [c.F.topic_s(t, c.uid) for t in paged(ts, p)]}


def post_list(c, p, ps):
    return {"result": True, "total_post_num": len(ps), "posts": [c.F.post_s(x, c.uid) for x in paged(ps, p)]}


def vis_topics(c):
    return sorted((t for t in c.F.topics.values() if c.F.vis(t, c.uid)),
                  key=lambda t: c.F.tposts(t, c.uid)[-1]["time"], reverse=True)


@m
def mark_all_as_read(c, p):
    uid, fid = user(c), arg(p, 0)
    for t in c.F.topics.values():
        if not fid or t["forum"] == fid:
            c.F.read[uid].update(t["posts"])
    return OK


def inbox(c):
    return sorted((x for x in c.F.pms.values() if c.uid in x["to"]), key=lambda x: x["time"], reverse=True)


def sent(c):
    return sorted((x for x in c.F.pms.values() if x["from"] == c.uid), key=lambda x: x["time"], reverse=True)


@m
def get_inbox_stat(c, p):
    if not c.uid:
        return {"result": False, "result_text": NOLOGIN, "inbox_unread_count": 0, "subscribed_topic_unread_count": 0}
    n = sum(1 for t in c.F.topics.values() if t["id"] in c.F.subs[c.uid] and c.F.is_new(t, c.uid))
    return {"result": True, "inbox_unread_count": sum(1 for x in inbox(c) if c.uid in x["unread"]),
            "subscribed_topic_unread_count": n}


def to_s(c, x):
    return [{"user_id": u, "username": c.F.users[u]["name"]} for u in x["to"]]


@m
def get_box(c, p):
    user(c)
    lst = sent(c) if arg(p, 0) == "sent" else inbox(c)
    out = []
    for x in paged(lst, p, 1):
        st = 1 if c.uid in x["unread"] else 3 if c.uid in x["replied"] else 2
        out.append({"msg_id": x["id"], "msg_state": st, "sent_date": x["time"], "msg_from_id": x["from"],
                    "msg_from": c.F.users[x["from"]]["name"], "icon_url": c.F.avatar(x["from"]), "msg_to": to_s(c, x),
                    "msg_subject": x["subject"], "short_content": short(x["body"]),
                    "is_online": x["from"] in c.F.online})
    return {"result": True, "total_message_count": len(lst),
            "total_unread_count": sum(1 for x in lst if c.uid in x["unread"]), "list": out}


def msg(c, mid):
    x = c.F.pms.get(mid)
    if not x or not (c.uid in x["to"] or c.uid == x["from"]):
        raise Fail("Message not found.")
    return x


@m
def get_message(c, p):
    user(c)
    x = msg(c, arg(p, 0))
    x["unread"].discard(c.uid)
    return dict(OK, msg_id=x["id"], msg_from=c.F.users[x["from"]]["name"], msg_from_id=x["from"], msg_to=to_s(c, x),
                sent_date=x["time"], msg_subject=x["subject"], icon_url=c.F.avatar(x["from"]),
                text_body=render(x["body"], p[2] if len(p) > 2 else False),
                is_online=x["from"] in c.F.online, allow_smilies=True, attachments=[])


@m
def create_message(c, p):
    uid = user(c)
    names = [txt(n) for n in (p[0] if p and isinstance(p[0], list) else p[:1])]
    to, bad = [], []
    for n in names:
        try:
            to.append(c.F.user_by_name(n)["id"])
        except Fail:
            bad.append(n)
    if bad or not to:
        raise Fail("The following users were not found: " + ", ".join(bad))
    if num(p, 3, 0) == 1 and arg(p, 4) in c.F.pms:
        c.F.pms[arg(p, 4)]["replied"].add(uid)
    mid = c.F.nid("m")
    c.F.pms[mid] = {"id": mid, "from": uid, "to": to, "subject": arg(p, 1, ""), "body": arg(p, 2, ""),
                    "time": now(), "unread": set(to), "replied": set(),
                    "reported": False}
    return dict(OK, msg_id=mid)


@m
def report_pm(c, p):
    user(c)
    x = msg(c, arg(p, 0))
    if c.uid not in x["to"]:
        raise Fail("Message not found.")
    x["reported"] = True
    return OK


def search_core(c, words, uname=None, fid=None, tid=None, title_only=False):
    words = words.lower().split()
    if len("".join(words)) < c.F.cfg["min_search_length"]:
        raise Fail("The search term must be at least %d characters." % c.F.cfg["min_search_length"])
    ps = []
    for t in vis_topics(c):
        if (fid and t["forum"] != fid) or (tid and t["id"] != tid):
            continue
        for x in c.F.tposts(t, c.uid):
            hay = (t["title"] + " " + x["title"] + ("" if title_only else " " + x["content"])).lower()
            if all(w in hay for w in words) and (not uname or c.F.users[x["author"]]["name"].lower() == uname.lower()):
                ps.append(x)
    return ps


def topics_of(c, ps):
    seen = []
    for x in ps:
        if x["topic"] not in seen:
            seen.append(x["topic"])
    return [c.F.topics[t] for t in seen]


@m
def search_topic(c, p):
    return dict(topic_list(c, p[1:], topics_of(c, search_core(c, arg(p, 0, "")))), search_id=arg(p, 0, ""))


@m
def search_post(c, p):
    ps = sorted(search_core(c, arg(p, 0, "")), key=lambda x: x["time"], reverse=True)
    return dict(post_list(c, p[1:], ps), search_id=arg(p, 0, ""))


@m
def search(c, p):
    f = {k: txt(v) for k, v in (p[0] if p and isinstance(p[0], dict) else {}).items()}
    ps = search_core(c, f.get("keywords", ""), f.get("searchuser"), f.get("forumid"), f.get("threadid"),
                     f.get("titleonly") == "1")
    per = int(f.get("perpage") or 20)
    s = (int(f.get("page") or 1) - 1) * per
    pg = [s, s + per - 1]
    if f.get("showposts") == "1" or f.get("threadid"):
        return dict(post_list(c, pg, ps), search_id=f.get("keywords", ""))
    return dict(topic_list(c, pg, topics_of(c, ps)), search_id=f.get("keywords", ""))


@m
def get_online_users(c, p):
    us = [c.F.users[u] for u in c.F.online]
    return {"member_count": len(us), "guest_count": c.F.guests,
            "list": [{"user_id": u["id"], "username": u["name"], "user_name": u["name"], "display_name": u["name"],
                      "icon_url": c.F.avatar(u["id"]), "display_text": u["display_text"], "user_type": u["type"]}
                     for u in us]}


@m
def get_user_info(c, p):
    uid = arg(p, 1)
    u = c.F.users[uid] if uid in c.F.users else c.F.user_by_name(arg(p, 0, ""))
    return {"result": True, "user_id": u["id"], "username": u["name"], "display_name": u["name"],
            "user_type": u["type"], "post_count": u["post_count"], "reg_time": tm(u["reg_time"]),
            "last_activity_time": tm(u["last_activity"]), "is_online": u["id"] in c.F.online, "accept_pm": True,
            "icon_url": c.F.avatar(u["id"]), "display_text": u["display_text"],
            "current_activity": "Viewing the forum index" if u["id"] in c.F.online else "",
            "custom_fields_list": [{"name": "Location", "value": u["location"]}]}


MOK = dict(OK, is_login_mod=True)


def mod_topic(c, p):
    mod(c)
    return c.F.topic(arg(p, 0), c.uid)


def mod_post(c, p):
    mod(c)
    return c.F.post(arg(p, 0), c.uid)


@m
def m_stick_topic(c, p):
    t = mod_topic(c, p)
    t["mode"] = "TOP" if num(p, 1, 1) == 1 else ""
    return MOK


@m
def m_close_topic(c, p):
    mod_topic(c, p)["closed"] = num(p, 1, 2) == 2
    return MOK


@m
def m_delete_topic(c, p):
    t = mod_topic(c, p)
    t["deleted"] = True
    if num(p, 1, 1) == 2:
        del c.F.topics[t["id"]]
        for i in t["posts"]:
            del c.F.posts[i]
    return MOK


@m
def m_move_topic(c, p):
    t, f = mod_topic(c, p), c.F.forums.get(arg(p, 1))
    if not f or f["sub_only"]:
        raise Fail("Forum not found.")
    t["forum"] = f["id"]
    return MOK


@m
def m_approve_topic(c, p):
    mod_topic(c, p)["approved"] = num(p, 1, 1) == 1
    return MOK


@m
def m_delete_post(c, p):
    x = mod_post(c, p)
    t = c.F.topics[x["topic"]]
    if t["posts"][0] == x["id"]:
        return m_delete_topic(c, [t["id"]] + p[1:2])
    x["deleted"] = True
    if num(p, 1, 1) == 2:
        t["posts"].remove(x["id"])
        del c.F.posts[x["id"]]
    return MOK


def delete_by(c, u):
    for t in c.F.topics.values():
        for pid in t["posts"][1:]:
            if c.F.posts[pid]["author"] == u["id"]:
                c.F.posts[pid]["deleted"] = True


@m
def m_ban_user(c, p):
    mod(c)
    u = c.F.user_by_name(arg(p, 0, ""))
    u["banned"] = True
    for s in [s for s, v in c.F.sessions.items() if v == u["id"]]:
        del c.F.sessions[s]
    if num(p, 1, 1) == 2:
        delete_by(c, u)
    return MOK


@m
def m_delete_post_by_user(c, p):
    mod(c)
    delete_by(c, c.F.user_by_name(arg(p, 0, "")))
    return MOK


@m
def m_get_moderate_topic(c, p):
    mod(c)
    return topic_list(c, p, [t for t in vis_topics(c) if not t["approved"]])


@m
def m_get_delete_topic(c, p):
    mod(c)
    return topic_list(c, p, [t for t in vis_topics(c) if t["deleted"]])


def all_posts(c, key, val):
    return [c.F.posts[i] for t in vis_topics(c) for i in t["posts"] if c.F.posts[i][key] == val]


@m
def m_get_moderate_post(c, p):
    mod(c)
    return post_list(c, p, all_posts(c, "approved", False))


@m
def m_get_delete_post(c, p):
    mod(c)
    return post_list(c, p, all_posts(c, "deleted", True))


@m
def m_get_report_post(c, p):
    mod(c)
    out = []
    for pid, by, why in paged(c.F.reports, p):
        if pid in c.F.posts:
            out.append(dict(c.F.post_s(c.F.posts[pid], c.uid), report_by_name=c.F.users[by]["name"],
                            report_reason=why))
    return {"result": True, "total_report_num": len(c.F.reports), "reports": out}


class Ctx:
    pass


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def reply(self, code, body, ctype="text/xml", cookie=None):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        if cookie:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        F, path = self.server.forum, self.path.split("?")[0]
        rel = path[len(F.base):] if path.startswith(F.base) else None
        if rel == "mobiquo/mobiquo.php":
            return self.reply(200, b"mobiquo ok", "text/plain")
        if rel and rel.startswith("avatars/") and rel.endswith(".png"):
            return self.reply(200, png(40, 40, sum(rel.encode())), "image/png")
        if rel and rel.startswith("files/") and len(rel) > 6:
            n = rel[6:]
            return self.reply(200, file_bytes(n), "image/png" if file_bytes(n)[:4] == b"\x89PNG" else "text/plain")
        self.reply(404, b"Not found", "text/plain")

    def do_POST(self):
        F = self.server.forum
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path.split("?")[0] != F.base + "mobiquo/mobiquo.php":
            return self.reply(404, b"Not found", "text/plain")
        c = Ctx()
        c.F, c.cookie = F, None
        ck = re.search(r"mobiquo_sid=([0-9a-f]+)", self.headers.get("Cookie") or "")
        c.sid = ck.group(1) if ck else None
        try:
            params, name = X.loads(body)
        except Exception:
            return self.reply(200, X.dumps(X.Fault(2, "Bad request"), methodresponse=True).encode())
        with LOCK:
            c.uid = F.sessions.get(c.sid)
            if name not in M:
                out = X.dumps(X.Fault(1, "Method not found: %s" % name), methodresponse=True)
            else:
                try:
                    r = M[name](c, list(params))
                except Fail as e:
                    r = {"result": False, "result_text": str(e)}
                out = X.dumps((r,), methodresponse=True)
        self.reply(200, out.encode("utf-8"), cookie=c.cookie)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    with open(os.path.join(here, "forum_data.json")) as f:
        d = json.load(f)
    for key in ("A", "B"):
        fd = d["forums"][key]
        srv = ThreadingHTTPServer((fd["host"], 80), Handler)
        srv.daemon_threads = True
        srv.forum = Forum(fd, d["users"])
        threading.Thread(target=srv.serve_forever, daemon=True).start()
    print("forum_server ready: http://127.0.0.1/mobiquo/mobiquo.php http://127.0.0.2/board/mobiquo/mobiquo.php",
          flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
