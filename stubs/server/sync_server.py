#!/usr/bin/env python3
# Stand-in for the app's cloud sync server, which can't be had. It answers the six JSON POSTs that
# data/db/sync/Synchronizer.java sends and keeps everything in memory while it runs.
# Start: python3 stubs/server/sync_server.py [--port 8765] [--secret-key KEY]
# The app's api server URL is http://127.0.0.1:PORT (any path prefix; the last path segment names the call).
import argparse, gzip, hashlib, hmac, json, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

TABLES = ("Patients", "EventLogs", "ECGSnapshots", "ECGAnnotations", "ECGWaveforms", "ECGWaveformFragments")
PAGE_ROWS = {"ECGWaveformFragments": 1}  # rows per download reply (whole generations only); others 100, as the app uploads

secret = b""
lock = threading.Lock()
rows = {t: {} for t in TABLES}  # table -> SYNC_UUID -> last uploaded row, with its SYNC_GENERATION
users = {}  # tabletId -> [{"name", "email", "passwordHash"}]
generation = 0  # last generation given to an upload request


class Fail(Exception):
	pass


def token(tablet_id):
	# Derived from the secret, so it never expires and re-registering gives the same token.
	return hmac.new(secret, tablet_id.encode(), hashlib.sha256).hexdigest()[:32]


def authorise(req):
	tablet_id, auth_token = req.get("tabletId"), req.get("authToken")
	if not isinstance(tablet_id, str) or not isinstance(auth_token, str) or not hmac.compare_digest(auth_token, token(tablet_id)):
		raise Fail(403, "Unknown tablet or bad authToken")
	return tablet_id


def table_of(req):
	if req.get("tableName") not in TABLES:
		raise Fail(400, "Unknown tableName")
	return req["tableName"]


def register_tablet(req):
	tablet_id = req.get("tabletId")
	if not isinstance(tablet_id, str) or not tablet_id.isdigit():
		raise Fail(400, "tabletId must be a decimal string")
	if not hmac.compare_digest(str(req.get("secretKey")).encode(), secret):
		raise Fail(403, "Bad secretKey")
	return {"authToken": token(tablet_id)}


def upload(req, tablet_id):
	global generation
	table, batch = table_of(req), req.get("rows")
	# A row left out of "uuids" would be sent again forever, so a batch is taken whole or refused.
	if not isinstance(batch, list) or not all(isinstance(r, dict) and isinstance(r.get("SYNC_UUID"), str) for r in batch):
		raise Fail(400, "rows must be objects that each have a SYNC_UUID")
	with lock:
		generation += 1
		for r in batch:
			rows[table][r["SYNC_UUID"]] = dict(r, SYNC_GENERATION=generation)
		return {"generation": generation, "uuids": [r["SYNC_UUID"] for r in batch]}


def download(req, tablet_id):
	# Range (start, end) is open at both ends, end -1 meaning no upper bound: the app resumes after
	# the last generation it receives, and rows at the end are the caller's own last upload.
	table, start, end = table_of(req), req.get("startGeneration"), req.get("endGeneration")
	if type(start) is not int or type(end) is not int:
		raise Fail(400, "startGeneration and endGeneration must be integers")
	with lock:
		found = sorted((r for r in rows[table].values() if start < r["SYNC_GENERATION"] and (end == -1 or r["SYNC_GENERATION"] < end)),
				key=lambda r: r["SYNC_GENERATION"])
	page = []
	for r in found:
		if len(page) >= PAGE_ROWS.get(table, 100) and r["SYNC_GENERATION"] != page[-1]["SYNC_GENERATION"]:
			break
		page.append(r)
	return {"tableName": table, "rows": page}


def create_short_url(req, tablet_id):
	snapshot_id = req.get("snapshotId")
	with lock:
		held = type(snapshot_id) is int and any(r.get("snapshotID") == snapshot_id for r in rows["ECGSnapshots"].values())
	if not held:
		raise Fail(404, "Snapshot not found on the server")
	return {"shortURL": hashlib.sha256(b"%d" % snapshot_id).hexdigest()[:10]}


def register_user(req, tablet_id):
	name, email, password = (req.get(k) for k in ("name", "email", "password"))
	if not all(isinstance(v, str) and v for v in (name, email, password)):
		raise Fail(400, "Name, email and password are required")
	with lock:
		tablet_users = users.setdefault(tablet_id, [])
		if any(u["email"].lower() == email.lower() for u in tablet_users):
			raise Fail(409, "A user with the email %s already exists" % email)
		tablet_users.append({"name": name, "email": email, "passwordHash": hashlib.sha256(password.encode()).hexdigest()})
	return {}


def get_users(req, tablet_id):
	with lock:
		return {"users": [{"name": u["name"], "email": u["email"]} for u in users.get(tablet_id, [])]}


CALLS = {"register-tablet": register_tablet, "upload": upload, "download": download,
		"create-short-url-for-snapshot": create_short_url, "register-user": register_user, "get-users": get_users}


class Handler(BaseHTTPRequestHandler):
	def log_request(self, code="-", size="-"):  # access log line names the body's encoding
		self.log_message('"%s" %s %s', self.requestline, code, self.headers.get("Content-Encoding", "plain"))

	def do_POST(self):
		status, reply = 200, {"success": True}
		try:
			call = CALLS.get(urlsplit(self.path).path.rstrip("/").rsplit("/", 1)[-1])
			if call is None:
				raise Fail(404, "Unknown call")
			try:
				body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
				if self.headers.get("Content-Encoding", "").strip().lower() == "gzip":
					body = gzip.decompress(body)
				req = json.loads(body.decode("utf-8"))
			except Exception as e:
				raise Fail(400, "Unreadable body: %s" % e)
			if not isinstance(req, dict):
				raise Fail(400, "Body must be a JSON object")
			reply.update(call(req) if call is register_tablet else call(req, authorise(req)))
		except Fail as f:
			status, reply = f.args[0], {"success": False, "message": f.args[1]}
		data = json.dumps(reply).encode()
		self.send_response(status)
		self.send_header("Content-Type", "application/json; charset=utf-8")
		self.send_header("Content-Length", str(len(data)))
		self.end_headers()
		self.wfile.write(data)


if __name__ == "__main__":
	parser = argparse.ArgumentParser(description="Stand-in for the app's cloud sync server")
	parser.add_argument("--port", type=int, default=8765)
	parser.add_argument("--secret-key", default="meldetec-ecg-tablet-secret", help="the app's AuthHelper.getSecretKey() value")
	args = parser.parse_args()
	secret = args.secret_key.encode()
	server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
	print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
	try:
		server.serve_forever()
	except KeyboardInterrupt:
		pass
