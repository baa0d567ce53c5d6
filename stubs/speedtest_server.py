#!/usr/bin/env python3
"""Stand-in download endpoint for the app's connection test (ConnectionProbe), for local tests.

Not a real speed-test service: a small server, Python 3 standard library only. ConnectionProbe asks
GET <base>/__down?bytes=N (N = 0 for the latency probes, then 512 KiB, 2, 8 and 32 MiB) and counts the
bytes it receives; this server sends exactly N bytes, streamed in chunks.

  python3 stubs/speedtest_server.py --port 8082      # then http://127.0.0.1:8082/__down?bytes=N
"""
import argparse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

CHUNK = bytes(64 * 1024)


class Download(BaseHTTPRequestHandler):
    server_version = "SpeedStub/1"

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/__down":
            return self.reply(404, b"not found\n")
        value = parse_qs(url.query).get("bytes", ["0"])[0]
        if not value.isdigit():
            return self.reply(400, b"bytes must be a whole number\n")
        size = int(value)
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(size))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        while size > 0:
            part = min(size, len(CHUNK))
            self.wfile.write(CHUNK[:part])
            size -= part

    def reply(self, code, body):
        self.send_response(code)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description="Stand-in download endpoint for the connection test (127.0.0.1 only).")
    parser.add_argument("--port", type=int, default=8082)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Download)
    print("speed-test stub on http://127.0.0.1:%d/__down?bytes=N" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
