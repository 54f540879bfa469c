"""Stand-in for the app's backend (not the real service): a small HTTP server, Python 3 standard
library only, serving the five endpoints the app calls from data.json beside it.

    python3 stubs/server.py [port]        # listens on 127.0.0.1, port 8000 unless given
"""
import hashlib
import json
import os
import sys
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PAGE_SIZE = 4
REPORT_THRESHOLD = 3
ACTIONS = {"DANGER": "BLOCK", "SUSPICIOUS": "WARN", "UNKNOWN": "WARN"}

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
blocklist = {entry["number"]: entry for entry in DATA["numbers"]}
reports = {}
lock = threading.Lock()


def now():
    return datetime.now(timezone.utc).isoformat()


def normalize(number):
    """Same rule as the app: digits and '+' kept, 00… and 0X… (France) put in +E.164 form."""
    cleaned = "".join(c for c in number if c.isdigit() or c == "+")
    if cleaned.startswith("+"):
        return cleaned
    if cleaned.startswith("00"):
        return "+" + cleaned[2:]
    if cleaned.startswith("0"):
        return "+33" + cleaned[1:]
    return "+" + cleaned


def check_number(body):
    caller_hash = body.get("caller_hash")
    if not caller_hash:
        return 400, {"error": "caller_hash is required"}
    with lock:
        entry = next((e for e in blocklist.values()
                      if hashlib.sha256(e["number"].encode()).hexdigest() == caller_hash), None)
    if entry is None:
        entry = {"status": "UNKNOWN", "label": "Numéro inconnu", "source": "NONE", "trust_score": 0.0}
    return 200, {"status": entry["status"], "label": entry["label"], "source": entry["source"],
                 "trust_score": entry["trust_score"], "action_required": ACTIONS.get(entry["status"], "NONE")}


def report(body):
    if not body.get("number"):
        return 400, {"error": "number is required"}
    number = normalize(body["number"])
    with lock:
        reports.setdefault(number, []).append(body)
        count = len(reports[number])
        added = count >= REPORT_THRESHOLD and number not in blocklist
        if added:
            blocklist[number] = {"id": max((e["id"] for e in blocklist.values()), default=0) + 1,
                                 "number": number, "status": "SUSPICIOUS",
                                 "label": "Signalé par les utilisateurs", "source": "USER_REPORTS",
                                 "trust_score": 0.6, "created_at": now()}
        status = blocklist[number]["status"] if number in blocklist else "UNKNOWN"
        report_id = sum(len(r) for r in reports.values())
    return 200, {"id": report_id, "number": number, "report_count": count, "threshold": REPORT_THRESHOLD,
                 "number_added_to_blocklist": added, "current_status": status}


def sync(query):
    try:
        page = int(query.get("page", ["1"])[0])
    except ValueError:
        return 400, {"error": "page must be a number"}
    if page < 1:
        return 400, {"error": "page starts at 1"}
    with lock:
        numbers = sorted(blocklist.values(), key=lambda e: e["id"])
    chunk = numbers[(page - 1) * PAGE_SIZE:page * PAGE_SIZE]
    answer = {"generated_at": now(), "count": len(chunk), "total": len(numbers), "page": page,
              "page_size": PAGE_SIZE, "has_more": page * PAGE_SIZE < len(numbers), "numbers": chunk}
    if page == 1:
        answer["prefixes"] = DATA["prefixes"]
    return 200, answer


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/v1/sync":
            self.answer(*sync(parse_qs(url.query)))
        elif url.path in ("/v1/tips", "/v1/lessons"):
            self.answer(200, sorted(DATA[url.path[4:]], key=lambda item: item["sort_order"]))
        else:
            self.answer(404, {"error": "not found"})

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.answer(400, {"error": "invalid JSON"})
        if not isinstance(body, dict):
            return self.answer(400, {"error": "a JSON object is expected"})
        routes = {"/v1/check-number": check_number, "/v1/report": report}
        route = routes.get(urlparse(self.path).path)
        if route:
            self.answer(*route(body))
        else:
            self.answer(404, {"error": "not found"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"Backend stand-in listening on http://127.0.0.1:{port}/", flush=True)
    server.serve_forever()
