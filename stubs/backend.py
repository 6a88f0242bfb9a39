#!/usr/bin/env python3
"""Stand-in for the app's REST backend, used by the tests and the start command.

The real backend commands remote machines over SSH; this one commands none and runs nothing.
All state (users, tokens, 45 fake servers, services, notifications) lives in memory and every
answer is computed from the request and that state. IP addresses are plain strings only.

Usage: python3 stubs/backend.py PORT [--version V] [--force] [--notes TEXT]
"""
import argparse
import json
import re
import secrets
import threading
import time
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LOCK = threading.Lock()
OPTS = {}
USERS = {1: {"id": 1, "username": "admin", "email": "admin@example.com", "role": "admin",
             "password": "admin123", "notifications_enabled": True, "fcm": None, "notes": []}}
TOKENS = {}
SERVERS = {}
SERVICES = {}
NEXT = {"note": 1}
GROUPS = [("web", "Web", "nginx", "Web server"), ("db", "Database", "mysql", "MySQL database"),
          ("cache", "Cache", "redis", "Redis store"), ("app", "Backend", "docker", "Container engine"),
          ("mail", "Mail", "postfix", "Mail transfer agent")]
PAST = {"start": "started", "stop": "stopped", "restart": "restarted"}
APK = b"PK\x03\x04" + b"belberio-stand-in-apk" * 8


def base(i):
    return float((i * 37) % 80 + 5), float((i * 53) % 70 + 15), float((i * 29) % 60 + 20)


def seed():
    for i in range(1, 46):
        key, group, svc, desc = GROUPS[(i - 1) % 5]
        online = i % 7 != 0
        cpu, ram, disk = base(i)
        SERVERS[i] = {"id": i, "name": f"{key}-{(i - 1) // 5 + 1:02d}", "ip_address": f"10.0.{(i - 1) // 5}.{i + 10}",
                      "ssh_port": 22, "status": "online" if online else "offline", "group_name": group,
                      "description": f"{group} node {i}", "cpu_usage": cpu if online else None,
                      "ram_usage": ram if online else None, "disk_usage": disk if online else None,
                      "load_average": f"{cpu / 50:.2f}, {cpu / 60:.2f}, {cpu / 70:.2f}" if online else None,
                      "uptime": f"{i % 30 + 1} days" if online else None,
                      "created_at": f"2024-01-{i % 28 + 1:02d}T09:00:00Z", "created_by_name": "admin"}
        SERVICES[i] = [{"name": n, "load": "loaded", "description": d,
                        "status": "active" if online and not (n == "cron" and i % 4 == 0) else "inactive"}
                       for n, d in ((svc, desc), ("ssh", "OpenSSH server"), ("cron", "Job scheduler"))]


def iso(dt=None):
    return (dt or datetime.now(timezone.utc)).strftime("%Y-%m-%dT%H:%M:%SZ")


def ok(data):
    return {"success": True, "data": data}


def err(msg):
    return {"success": False, "error": msg}


def num(q, key, default, lo=1, hi=1000):
    try:
        return max(lo, min(hi, int(q.get(key, [default])[0])))
    except ValueError:
        return default


def text(body, key):
    v = body.get(key)
    return v.strip() if isinstance(v, str) else ""


def notify(user, title, message):
    notes = user["notes"]
    at = int(time.time() * 1000)
    if notes:
        at = max(at, notes[-1]["created_at"] + 1)
    notes.append({"id": NEXT["note"], "title": title, "message": message, "is_read": False, "created_at": at})
    NEXT["note"] += 1


def signed_in(user):
    token = secrets.token_hex(24)
    TOKENS[token] = user["id"]
    return ok({"token": token, "user": {k: user[k] for k in ("id", "username", "email", "role")}})


def login(user, body, q):
    name, pw = text(body, "username"), body.get("password")
    u = next((u for u in USERS.values() if u["username"] == name), None)
    return signed_in(u) if u and u["password"] == pw else err("Invalid username or password")


def register(user, body, q):
    name, email, pw = text(body, "username"), text(body, "email"), body.get("password") or ""
    if not name or not pw:
        return err("Username and password are required")
    if "@" not in email:
        return err("Invalid email address")
    if len(pw) < 6:
        return err("Password must be at least 6 characters")
    if pw != body.get("confirm_password"):
        return err("Passwords do not match")
    if any(u["username"].lower() == name.lower() for u in USERS.values()):
        return err("Username already exists")
    uid = max(USERS) + 1
    USERS[uid] = {"id": uid, "username": name, "email": email, "role": "user", "password": pw,
                  "notifications_enabled": True, "fcm": None, "notes": []}
    return signed_in(USERS[uid])


def servers(user, body, q):
    page, per = num(q, "page", 1, hi=10 ** 6), num(q, "per_page", 20, hi=100)
    s = q.get("search", [""])[0].strip().lower()
    rows = [v for v in SERVERS.values()
            if not s or any(s in (v[k] or "").lower() for k in ("name", "ip_address", "group_name"))]
    res = ok(rows[(page - 1) * per:page * per])
    res["pagination"] = {"page": page, "per_page": per, "total": len(rows),
                         "total_pages": max(1, -(-len(rows) // per))}
    return res


def detail(user, body, q, s):
    keys = ("cpu_usage", "ram_usage", "disk_usage", "load_average", "uptime")
    return ok({"server": s, "metrics": {k: s[k] for k in keys}})


def history(user, body, q, s):
    n = num(q, "hours", 24, hi=720)
    now = datetime.now(timezone.utc).replace(minute=0, second=0, microsecond=0)
    points = []
    for k in range(n):
        cpu, ram, disk = (max(0.0, min(100.0, v + ((s["id"] * 7 + k * (13 + j)) % 21) - 10))
                          for j, v in enumerate(base(s["id"])))
        points.append({"cpu_usage": cpu, "ram_usage": ram, "disk_usage": disk, "load_average": f"{cpu / 50:.2f}",
                       "recorded_at": iso(now - timedelta(hours=n - 1 - k))})
    return ok(points)


def services(user, body, q, s):
    return ok(SERVICES[s["id"]])


def service_action(user, body, q, s):
    name, action = text(body, "service"), text(body, "action")
    svc = next((v for v in SERVICES[s["id"]] if v["name"] == name), None)
    if s["status"] != "online":
        return err("Server is offline")
    if svc is None:
        return err(f"Unknown service: {name}")
    if action not in PAST:
        return err(f"Unknown action: {action}")
    svc["status"] = "inactive" if action == "stop" else "active"
    notify(user, f"Service {PAST[action]}", f"{name} {PAST[action]} on {s['name']}")
    return ok({"message": f"Service {name} {PAST[action]}", "output": f"systemctl {action} {name}: done"})


def execute(user, body, q, s):
    cmd = text(body, "command")
    if s["status"] != "online":
        return err("Server is offline")
    if not cmd:
        return err("Command is required")
    word, _, rest = cmd.partition(" ")
    disk, ram = s["disk_usage"], s["ram_usage"]
    out = {"hostname": s["name"], "whoami": "root", "pwd": "/root", "echo": rest.strip(),
           "uptime": f" up {s['uptime']},  load average: {s['load_average']}",
           "date": datetime.now(timezone.utc).strftime("%a %b %d %H:%M:%S UTC %Y"),
           "df": f"Filesystem  Size  Used  Use% Mounted on\n/dev/sda1   100G  {disk:.0f}G  {disk:.0f}%  /",
           "free": f"       total   used   free\nMem:   8192   {ram * 81.92:.0f}   {(100 - ram) * 81.92:.0f}"}
    return ok({"output": out.get(word, f"{word}: command not found")})


def power(user, body, q, s, off):
    if s["status"] != "online":
        return err("Server is offline")
    if off:
        s.update(status="offline", cpu_usage=None, ram_usage=None, disk_usage=None, load_average=None, uptime=None)
        for v in SERVICES[s["id"]]:
            v["status"] = "inactive"
        notify(user, "Server shut down", f"{s['name']} was shut down")
        return ok({"message": f"Shutdown command sent to {s['name']}"})
    notify(user, "Server rebooting", f"{s['name']} is rebooting")
    return ok({"message": f"Reboot command sent to {s['name']}"})


def test_connection(user, body, q, s):
    up = s["status"] == "online"
    if not up:
        notify(user, "Connection failed", f"{s['name']} ({s['ip_address']}) is unreachable")
    return ok({"connected": up, "error": None if up else "Host unreachable"})


def status(user, body, q):
    on = [s for s in SERVERS.values() if s["status"] == "online"]
    avg = lambda k: round(sum(s[k] for s in on) / len(on), 1) if on else 0.0
    return ok({"application": "Server Manager (stand-in)", "version": OPTS["version"],
               "stats": {"total_servers": len(SERVERS), "online_servers": len(on),
                         "offline_servers": len(SERVERS) - len(on), "avg_cpu": avg("cpu_usage"),
                         "avg_ram": avg("ram_usage"), "avg_disk": avg("disk_usage")}})


def refresh(user, body, q):
    on = [s for s in SERVERS.values() if s["status"] == "online"]
    for s in on:
        for k in ("cpu_usage", "ram_usage", "disk_usage"):
            s[k] = float((s[k] + 1) % 100)
    return ok({"updated": len(on), "refreshed_at": iso()})


def app_version(user, body, q):
    return ok({"version": OPTS["version"], "apk_url": f"http://127.0.0.1:{OPTS['port']}/app.apk",
               "force_update": OPTS["force"], "release_notes": OPTS["notes"]})


def notifications(user, body, q):
    page, per = num(q, "page", 1, hi=10 ** 6), num(q, "per_page", 20, hi=100)
    return ok(user["notes"][::-1][(page - 1) * per:page * per])


def unread(user, body, q):
    return {"success": True, "unread_count": sum(not n["is_read"] for n in user["notes"])}


def read_one(user, body, q, nid):
    n = next((n for n in user["notes"] if n["id"] == int(nid)), None)
    if n is None:
        return err("Notification not found")
    n["is_read"] = True
    return ok({"read": True})


def read_all(user, body, q):
    for n in user["notes"]:
        n["is_read"] = True
    return ok({"read": True})


def fcm(user, body, q):
    token = text(body, "token")
    if not token:
        return err("Token is required")
    user["fcm"] = token
    return ok({"registered": True})


def profile(user, body, q):
    return ok({k: user[k] for k in ("id", "username", "email", "role", "notifications_enabled")})


def update_profile(user, body, q):
    email, new = text(body, "email"), body.get("new_password") or ""
    if "@" not in email:
        return err("Invalid email address")
    if new:
        if body.get("current_password") != user["password"]:
            return err("Current password is incorrect")
        if len(new) < 6:
            return err("Password must be at least 6 characters")
        if new != body.get("confirm_password"):
            return err("Passwords do not match")
        user["password"] = new
    user["email"] = email
    if isinstance(body.get("notifications_enabled"), bool):
        user["notifications_enabled"] = body["notifications_enabled"]
    return ok({"message": "Profile updated"})


def server_route(fn, *extra):
    def run(user, body, q, sid):
        s = SERVERS.get(int(sid))
        return fn(user, body, q, s, *extra) if s else err("Server not found")
    return run


SID = r"/api/servers/(\d+)"
ROUTES = [  # method, path pattern, handler, needs auth
    ("POST", r"/api/auth/login", login, False),
    ("POST", r"/api/auth/register", register, False),
    ("GET", r"/api/app-version", app_version, False),
    ("GET", r"/api/servers", servers, True),
    ("GET", SID, server_route(detail), True),
    ("GET", SID + "/metrics", server_route(history), True),
    ("GET", SID + "/services", server_route(services), True),
    ("POST", SID + "/service-action", server_route(service_action), True),
    ("POST", SID + "/execute", server_route(execute), True),
    ("POST", SID + "/reboot", server_route(power, False), True),
    ("POST", SID + "/shutdown", server_route(power, True), True),
    ("POST", SID + "/test-connection", server_route(test_connection), True),
    ("GET", r"/api/status", status, True),
    ("GET", r"/api/refresh-metrics", refresh, True),
    ("GET", r"/api/notifications", notifications, True),
    ("GET", r"/api/notifications/unread-count", unread, True),
    ("POST", r"/api/notifications/(\d+)/read", read_one, True),
    ("POST", r"/api/notifications/read-all", read_all, True),
    ("POST", r"/api/fcm/register", fcm, True),
    ("GET", r"/api/profile", profile, True),
    ("PUT", r"/api/profile", update_profile, True),
]


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, code, payload, ctype="application/json"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        url = urlsplit(self.path)
        size = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(size) if size else b""
        if self.command == "GET" and url.path == "/app.apk":
            return self.send(200, APK, "application/vnd.android.package-archive")
        for method, pattern, fn, auth in ROUTES:
            m = re.fullmatch(pattern, url.path)
            if m and method == self.command:
                break
        else:
            return self.send(404, err("Not found"))
        with LOCK:
            header = self.headers.get("Authorization") or ""
            user = USERS.get(TOKENS.get(header[7:])) if header.startswith("Bearer ") else None
            if auth and user is None:
                return self.send(401, err("Unauthorized"))
            try:
                body = json.loads(raw) if raw.strip() else {}
                if not isinstance(body, dict):
                    raise ValueError
            except ValueError:
                return self.send(400, err("Invalid JSON"))
            result = fn(user, body, parse_qs(url.query), *m.groups())
        self.send(200, result)

    do_GET = do_POST = do_PUT = handle_any


def main():
    p = argparse.ArgumentParser()
    p.add_argument("port", type=int)
    p.add_argument("--version", default="1.0.0")
    p.add_argument("--force", action="store_true")
    p.add_argument("--notes", default="Bug fixes and improvements.")
    a = p.parse_args()
    OPTS.update(port=a.port, version=a.version, force=a.force, notes=a.notes)
    seed()
    try:
        ThreadingHTTPServer(("127.0.0.1", a.port), Handler).serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
