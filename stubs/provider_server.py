#!/usr/bin/env python3
"""Stand-in IPTV provider (Xtream-style API, M3U playlist, XMLTV guide) for local tests of the app.

Not a real provider: a small server, Python 3 standard library only, that answers the requests the
app makes (ProviderAccess, importCatalog, ProviderService.details/refreshGuide, domain/XtreamParser,
XmltvParser, PlaylistParser, ProviderUrls) from a data folder (default: provider-data/ next to this
file). Every answer is computed from provider.json on each request, so edits apply at once.

  python3 stubs/provider_server.py --data stubs/provider-data --port 8080

Routes (user/password are checked against the accounts in the data folder):
  /player_api.php?username=U&password=P[&action=A][&category_id=C][&vod_id=V|&series_id=S]
  /live|movie|series/U/P/<id>.<ext>         media from data/media, with Range; live .m3u8 = HLS window
  /xmltv.php?username=U&password=P          guide from the schedule, around the current time
  /get.php?username=U&password=P[&type=m3u_plus|m3u][&output=ts|m3u8]
  /images/<name>.png                        solid-colour PNG painted from data "images"
"""
import argparse
import json
import os
import re
import struct
import threading
import time
import zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit
from xml.sax.saxutils import escape, quoteattr

DATA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "provider-data")
ACTIVE = {}  # username -> media responses being sent right now (reported as active_cons)
ACTIVE_LOCK = threading.Lock()
TYPES = {"ts": "video/mp2t", "mp4": "video/mp4", "mkv": "video/x-matroska", "m3u8": "application/vnd.apple.mpegurl"}


def load():
    with open(os.path.join(DATA_DIR, "provider.json"), encoding="utf-8") as f:
        return json.load(f)


def midnight(now):
    return int(now) - int(now) % 86400


def expiry(account, now):
    """Epoch seconds of the account's end, or None for no end."""
    if "expires_in_days" in account:
        return midnight(now) + int(account["expires_in_days"]) * 86400
    value = int(account.get("exp_date") or 0)
    return value or None


def status(account, now):
    end = expiry(account, now)
    return "Expired" if end is not None and end <= now else account.get("status", "Active")


def find_account(data, username, password):
    for account in data["accounts"]:
        if account["username"] == username and account["password"] == password:
            return account
    return None


def png(width, height, color):
    """A solid-colour RGB PNG; color is '#rrggbb'."""
    rgb = bytes.fromhex(color.lstrip("#"))
    raw = b"".join(b"\x00" + rgb * width for _ in range(height))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def rating5(value):
    return str(round(float(value) / 2, 1)) if value else "0"


class Provider(BaseHTTPRequestHandler):
    server_version = "ProviderStub/1"

    # ---- helpers -------------------------------------------------------------------------
    def base(self):
        return "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])

    def image(self, name):
        return "%s/images/%s.png" % (self.base(), quote(name)) if name else ""

    def send(self, code, body, content_type="application/json; charset=utf-8", extra=None):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False)
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for key, value in (extra or {}).items():
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(body)

    def credentials(self, data, query, now):
        """Returns (account, None) when usable, else (None, (status code, user_info))."""
        account = find_account(data, query.get("username", ""), query.get("password", ""))
        if account is None:
            return None, (401, {"auth": 0})
        state = status(account, now)
        if state != "Active":
            return None, (403, self.user_info(account, now))
        return account, None

    def user_info(self, account, now):
        end = expiry(account, now)
        with ACTIVE_LOCK:
            active = ACTIVE.get(account["username"], 0)
        return {
            "username": account["username"],
            "auth": 1,
            "status": status(account, now),
            "exp_date": str(end) if end else None,
            "active_cons": str(active),
            "max_connections": str(account.get("max_connections", 1)),
        }

    # ---- routing -------------------------------------------------------------------------
    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        data, now = load(), time.time()
        path = url.path
        if path == "/player_api.php":
            return self.player_api(data, query, now)
        if path == "/xmltv.php":
            return self.xmltv(data, query, now)
        if path == "/get.php":
            return self.playlist(data, query, now)
        match = re.fullmatch(r"/images/([^/]+)\.png", path)
        if match:
            spec = data.get("images", {}).get(unquote(match.group(1)))
            if spec is None:
                return self.send(404, {"error": "no such image"})
            return self.send(200, png(int(spec.get("width", 64)), int(spec.get("height", 64)), spec["color"]), "image/png")
        match = re.fullmatch(r"/(live|movie|series)/([^/]+)/([^/]+)/([^/]+)\.([A-Za-z0-9]{1,8})", path)
        if match:
            return self.media(data, now, query, *[unquote(part) for part in match.groups()])
        self.send(404, {"error": "unknown path"})

    # ---- player_api.php ------------------------------------------------------------------
    def player_api(self, data, query, now):
        action = query.get("action")
        account = find_account(data, query.get("username", ""), query.get("password", ""))
        if action is None:
            # The account call answers 200 even when refused; XtreamParser.account reads auth/status/exp_date.
            info = {"auth": 0} if account is None else self.user_info(account, now)
            return self.send(200, {"user_info": info})
        account, refusal = self.credentials(data, query, now)
        if refusal:
            return self.send(refusal[0], {"user_info": refusal[1]})
        kinds = {"get_live_categories": "live", "get_vod_categories": "vod", "get_series_categories": "series"}
        if action in kinds:
            return self.send(200, [{"category_id": c["category_id"], "category_name": c["category_name"], "parent_id": 0}
                                   for c in data["categories"][kinds[action]]])
        rows = {"get_live_streams": ("channels", self.channel_row), "get_vod_streams": ("movies", self.movie_row),
                "get_series": ("series", self.series_row)}
        if action in rows:
            key, build = rows[action]
            wanted = query.get("category_id")
            items = [item for item in data[key] if not wanted or wanted in item.get("category_ids", [])]
            return self.send(200, [build(item, data[key].index(item)) for item in items])
        if action == "get_vod_info":
            return self.vod_info(data, query.get("vod_id"))
        if action == "get_series_info":
            return self.series_info(data, query.get("series_id"))
        self.send(400, {"error": "unknown action"})

    def common(self, item):
        return {
            "name": item["name"],
            "category_id": item["category_ids"][0] if item.get("category_ids") else None,
            "category_ids": [int(c) for c in item.get("category_ids", [])],
            "is_adult": item.get("is_adult", 0),
        }

    def channel_row(self, item, index):
        return dict(self.common(item), num=item.get("num", index + 1), stream_type="live", stream_id=item["stream_id"],
                    stream_icon=self.image(item.get("icon")), epg_channel_id=item.get("epg_channel_id"),
                    added=str(item.get("added", "")))

    def movie_row(self, item, index):
        return dict(self.common(item), num=index + 1, stream_type="movie", stream_id=item["stream_id"],
                    stream_icon=self.image(item.get("icon")), rating=item.get("rating", ""),
                    rating_5based=rating5(item.get("rating")), year=item.get("year", ""), genre=item.get("genre", ""),
                    plot=item.get("plot", ""), tmdb=item.get("tmdb_id", ""), added=str(item.get("added", "")),
                    container_extension=item.get("container_extension", "mp4"))

    def series_row(self, item, index):
        return dict(self.common(item), num=index + 1, series_id=item["series_id"], cover=self.image(item.get("icon")),
                    plot=item.get("plot", ""), cast=item.get("cast", ""), genre=item.get("genre", ""),
                    releaseDate="%s-01-01" % item["year"] if item.get("year") else "", year=item.get("year", ""),
                    rating=item.get("rating", ""), rating_5based=rating5(item.get("rating")),
                    tmdb=item.get("tmdb_id", ""), last_modified=str(item.get("last_modified", "")))

    @staticmethod
    def clock(seconds):
        return "%02d:%02d:%02d" % (seconds // 3600, seconds // 60 % 60, seconds % 60)

    def vod_info(self, data, vod_id):
        if not vod_id:
            return self.send(400, {"error": "vod_id missing"})
        item = next((m for m in data["movies"] if str(m["stream_id"]) == vod_id), None)
        if item is None:
            return self.send(404, {"info": [], "movie_data": []})
        seconds = int(item.get("duration_secs", 0))
        info = {"name": item["name"], "movie_image": self.image(item.get("icon")), "plot": item.get("plot", ""),
                "releasedate": "%s-01-01" % item["year"] if item.get("year") else "", "rating": item.get("rating", ""),
                "genre": item.get("genre", ""), "cast": item.get("cast", ""), "duration_secs": seconds,
                "duration": self.clock(seconds), "tmdb_id": item.get("tmdb_id", "")}
        movie = {"stream_id": item["stream_id"], "name": item["name"], "added": str(item.get("added", "")),
                 "category_id": item["category_ids"][0] if item.get("category_ids") else None,
                 "container_extension": item.get("container_extension", "mp4")}
        self.send(200, {"info": info, "movie_data": movie})

    def series_info(self, data, series_id):
        if not series_id:
            return self.send(400, {"error": "series_id missing"})
        item = next((s for s in data["series"] if str(s["series_id"]) == series_id), None)
        if item is None:
            return self.send(404, {"seasons": [], "info": [], "episodes": []})
        episodes, seasons = {}, []
        for season in item.get("seasons", []):
            number = season["season"]
            seasons.append({"season_number": number, "name": "Temporada %d" % number,
                            "episode_count": len(season["episodes"])})
            episodes[str(number)] = [{
                "id": str(e["id"]), "episode_num": e["episode_num"], "title": e["title"], "season": number,
                "container_extension": e.get("container_extension", "mp4"),
                "info": {"duration_secs": int(e.get("duration_secs", 0)),
                         "duration": self.clock(int(e.get("duration_secs", 0))),
                         "movie_image": self.image(e.get("icon"))},
            } for e in season["episodes"]]
        info = {"name": item["name"], "cover": self.image(item.get("icon")), "plot": item.get("plot", ""),
                "cast": item.get("cast", ""), "genre": item.get("genre", ""),
                "releaseDate": "%s-01-01" % item["year"] if item.get("year") else "",
                "rating": item.get("rating", ""), "tmdb_id": item.get("tmdb_id", "")}
        self.send(200, {"seasons": seasons, "info": info, "episodes": episodes})

    # ---- media ---------------------------------------------------------------------------
    def media(self, data, now, query, route, username, password, stream_id, extension):
        account, refusal = self.credentials(data, {"username": username, "password": password}, now)
        if refusal:
            return self.send(refusal[0], {"error": "access denied"})
        if route == "live":
            items = data["channels"]
        elif route == "movie":
            items = data["movies"]
        else:
            items = [e for s in data["series"] for season in s.get("seasons", []) for e in season["episodes"]]
        item = next((i for i in items if str(i.get("stream_id", i.get("id"))) == stream_id), None)
        if item is None or not item.get("media"):
            return self.send(404, {"error": "no such stream"})
        if route == "live" and extension.lower() == "m3u8":
            return self.live_playlist(item, username, password, now)
        self.send_file(os.path.join(DATA_DIR, "media", os.path.basename(item["media"])), username,
                       TYPES.get(extension.lower(), "application/octet-stream"))

    def live_playlist(self, item, username, password, now):
        """A sliding live HLS window that repeats the channel's segment file."""
        length = int(item.get("segment_secs", 2))
        sequence = int(now) // length
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % length,
                 "#EXT-X-MEDIA-SEQUENCE:%d" % sequence]
        for number in range(sequence, sequence + 3):
            lines += ["#EXT-X-DISCONTINUITY", "#EXTINF:%d.0," % length,
                      "%s/live/%s/%s/%s.ts?seg=%d" % (self.base(), quote(username), quote(password), item["stream_id"], number)]
        self.send(200, "\n".join(lines) + "\n", TYPES["m3u8"], {"Cache-Control": "no-cache"})

    def send_file(self, path, username, content_type):
        try:
            with open(path, "rb") as f:
                body = f.read()
        except OSError:
            return self.send(404, {"error": "media file missing"})
        size, start, end = len(body), 0, len(body) - 1
        header = self.headers.get("Range")
        code = 200
        if header:
            match = re.fullmatch(r"bytes=(\d*)-(\d*)", header.strip())
            if not match or match.groups() == ("", ""):
                return self.send(416, b"", "text/plain", {"Content-Range": "bytes */%d" % size})
            first, last = match.groups()
            if first:
                start, end = int(first), min(int(last), size - 1) if last else size - 1
            else:
                start, end = max(size - int(last), 0), size - 1
            if start >= size or start > end:
                return self.send(416, b"", "text/plain", {"Content-Range": "bytes */%d" % size})
            code = 206
        extra = {"Accept-Ranges": "bytes"}
        if code == 206:
            extra["Content-Range"] = "bytes %d-%d/%d" % (start, end, size)
        with ACTIVE_LOCK:
            ACTIVE[username] = ACTIVE.get(username, 0) + 1
        try:
            self.send(code, body[start:end + 1], content_type, extra)
        finally:
            with ACTIVE_LOCK:
                ACTIVE[username] -= 1

    # ---- xmltv.php -----------------------------------------------------------------------
    def xmltv(self, data, query, now):
        account, refusal = self.credentials(data, query, now)
        if refusal:
            return self.send(refusal[0], b"", "text/plain")
        stamp = lambda t: datetime.fromtimestamp(t, timezone.utc).strftime("%Y%m%d%H%M%S +0000")
        out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="provider-stub">']
        channels = [c for c in data["channels"] if c.get("epg_channel_id")]
        for channel in channels:
            out.append('  <channel id=%s><display-name>%s</display-name><icon src=%s/></channel>' % (
                quoteattr(channel["epg_channel_id"]), escape(channel["name"]), quoteattr(self.image(channel.get("icon")))))
        # Each day's schedule repeats its cycle from 00:00 UTC; the guide covers 6 h back to 24 h ahead.
        window_start, window_end = now - 6 * 3600, now + 24 * 3600
        for channel in channels:
            cycle = data.get("schedule", {}).get(channel["epg_channel_id"], [])
            total = sum(int(p["minutes"]) * 60 for p in cycle)
            if not total:
                continue
            day = midnight(window_start)
            while day < window_end:
                start = day
                while start < min(day + 86400, window_end):
                    for programme in cycle:
                        stop = min(start + int(programme["minutes"]) * 60, day + 86400)
                        if stop > window_start and start < window_end and start < stop:
                            out.append('  <programme start="%s" stop="%s" channel=%s>' % (
                                stamp(start), stamp(stop), quoteattr(channel["epg_channel_id"])))
                            out.append('    <title>%s</title>' % escape(programme["title"]))
                            if programme.get("desc"):
                                out.append('    <desc>%s</desc>' % escape(programme["desc"]))
                            if programme.get("category"):
                                out.append('    <category>%s</category>' % escape(programme["category"]))
                            out.append('  </programme>')
                        start = stop
                        if start >= day + 86400:
                            break
                day += 86400
        out.append("</tv>")
        self.send(200, "\n".join(out) + "\n", "application/xml; charset=utf-8")

    # ---- get.php (M3U) -------------------------------------------------------------------
    def playlist(self, data, query, now):
        account, refusal = self.credentials(data, query, now)
        if refusal:
            return self.send(refusal[0], b"", "text/plain")
        user, password = quote(account["username"]), quote(account["password"])
        extension = "m3u8" if query.get("output") in ("m3u8", "hls") else "ts"
        names = {c["category_id"]: c["category_name"] for c in data["categories"]["live"]}
        guide = "%s/xmltv.php?username=%s&password=%s" % (self.base(), user, password)
        lines = ['#EXTM3U x-tvg-url="%s"' % guide]
        for channel in data["channels"]:
            if query.get("type", "m3u_plus") == "m3u":
                lines.append("#EXTINF:-1,%s" % channel["name"])
            else:
                group = names.get(channel["category_ids"][0], "") if channel.get("category_ids") else ""
                lines.append('#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="%s" group-title="%s",%s' % (
                    channel.get("epg_channel_id", ""), channel["name"].replace('"', "'"),
                    self.image(channel.get("icon")), group.replace('"', "'"), channel["name"]))
            lines.append("%s/live/%s/%s/%s.%s" % (self.base(), user, password, channel["stream_id"], extension))
        self.send(200, "\n".join(lines) + "\n", "audio/x-mpegurl; charset=utf-8")


def main():
    global DATA_DIR
    parser = argparse.ArgumentParser(description="Stand-in IPTV provider for local tests (127.0.0.1 only).")
    parser.add_argument("--data", default=DATA_DIR, help="data folder with provider.json and media/")
    parser.add_argument("--port", type=int, default=8080)
    args = parser.parse_args()
    DATA_DIR = os.path.abspath(args.data)
    load()  # fail early on a broken data folder
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Provider)
    print("provider stub on http://127.0.0.1:%d (data %s)" % (args.port, DATA_DIR), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
