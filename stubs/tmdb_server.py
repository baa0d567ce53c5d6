#!/usr/bin/env python3
"""Stand-in for the movie database metadata API (v3 paths) used by TmdbService, for local tests.

Not the real service: a small server, Python 3 standard library only, that answers the calls made by
TmdbService, TmdbServiceConfigure, TmdbServiceCast, TmdbServiceFilterLookup, TmdbEnrichment and
PersonLoader from a data folder (default: tmdb-data/ next to this file; tmdb.json is read on every
request). The app forms its URLs as <base>/3/<path>, so every API path here starts with /3/.

  python3 stubs/tmdb_server.py --data stubs/tmdb-data --port 8081 --certfile target/tmdb-cert.pem --keyfile target/tmdb-key.pem

Key check as the app sends it: a 32-hex-digit key as ?api_key=..., anything else as
"Authorization: Bearer ...". A missing or unknown key gets 401 (status_code 7), an unknown id 404.
  /3/configuration                         image base URLs (secure_base_url is https, as the app requires)
  /3/search/movie|tv?query=&year=|first_air_date_year=&language=&include_adult=
  /3/genre/movie|tv/list?language=
  /3/movie|tv/<id>?language=               details
  /3/movie/<id>/credits, /3/tv/<id>/aggregate_credits
  /3/person/<id>[?language=], /3/person/<id>/translations
  /t/p/<size>/<file>.png                   solid-colour PNG images (no key, like an image host)
It serves HTTPS only, with the certificate for 127.0.0.1 that --certfile/--keyfile name (README).
"""
import argparse
import json
import os
import re
import ssl
import struct
import unicodedata
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "tmdb-data")
SIZES = {"w45": 45, "w92": 92, "w154": 154, "w185": 185, "w342": 342, "w500": 500, "h632": 421, "original": 500}


def load():
    with open(os.path.join(DATA_DIR, "tmdb.json"), encoding="utf-8") as f:
        return json.load(f)


def normalize(text):
    """Lowercase, accents removed, runs of other characters as one space."""
    text = unicodedata.normalize("NFKD", text or "")
    text = "".join(c for c in text if not unicodedata.combining(c)).lower()
    return " ".join(re.split(r"[^0-9a-z]+", text)).strip()


def localized(value, language):
    """A plain value, or the entry of a {language: text} object for language, its prefix, or English."""
    if not isinstance(value, dict):
        return value
    prefix = language.split("-")[0]
    for key in (language, prefix, "en", "en-US"):
        if key in value:
            return value[key]
    return next((text for key, text in value.items() if key.split("-")[0] == prefix), None)


def png(width, height, color):
    rgb = bytes.fromhex(color.lstrip("#"))
    raw = b"".join(b"\x00" + rgb * width for _ in range(height))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


class Tmdb(BaseHTTPRequestHandler):
    server_version = "TmdbStub/1"

    def send(self, code, body, content_type="application/json;charset=utf-8"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def missing(self):
        self.send(404, {"success": False, "status_code": 34, "status_message": "The resource you requested could not be found."})

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        data = load()
        match = re.fullmatch(r"/t/p/([a-z0-9]+)(/[^/]+)", url.path)
        if match:
            spec = data.get("images", {}).get(match.group(2))
            if spec is None or match.group(1) not in SIZES:
                return self.missing()
            width = SIZES[match.group(1)]
            return self.send(200, png(width, int(width * spec.get("ratio", 1.5)), spec["color"]), "image/png")
        if not url.path.startswith("/3/"):
            return self.missing()
        bearer = (self.headers.get("Authorization") or "")
        known = (query.get("api_key") in data["api_keys"]) or (
            bearer.startswith("Bearer ") and bearer[7:].strip() in data["read_access_tokens"])
        if not known:
            return self.send(401, {"success": False, "status_code": 7,
                                   "status_message": "Invalid API key: You must be granted a valid key."})
        language = query.get("language") or "en-US"
        parts = url.path[3:].strip("/").split("/")
        if parts == ["configuration"]:
            return self.configuration()
        if len(parts) == 2 and parts[0] == "search" and parts[1] in ("movie", "tv"):
            return self.search(data, parts[1], query, language)
        if len(parts) == 3 and parts[0] == "genre" and parts[1] in ("movie", "tv") and parts[2] == "list":
            return self.send(200, {"genres": [{"id": g["id"], "name": localized(g["name"], language)}
                                              for g in data["genres"][parts[1]]]})
        if len(parts) in (2, 3) and parts[0] in ("movie", "tv", "person") and parts[1].isdigit():
            kind, number = parts[0], int(parts[1])
            item = next((i for i in data[kind] if i["id"] == number), None)
            if item is None:
                return self.missing()
            if len(parts) == 2:
                if kind == "person":
                    return self.send(200, self.person(item, language))
                return self.send(200, self.details(data, kind, item, language))
            if (kind, parts[2]) in (("movie", "credits"), ("tv", "aggregate_credits")):
                return self.send(200, {"id": number, "cast": self.cast(data, kind, item), "crew": []})
            if (kind, parts[2]) == ("person", "translations"):
                return self.send(200, self.translations(item))
        self.missing()

    def configuration(self):
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        return self.send(200, {"images": {
            "base_url": "https://%s/t/p/" % host,
            # The app accepts only an https image base (TmdbServiceConfigure).
            "secure_base_url": "https://%s/t/p/" % host,
            "poster_sizes": ["w92", "w154", "w185", "w342", "w500", "original"],
            "profile_sizes": ["w45", "w185", "h632", "original"],
        }, "change_keys": []})

    def summary(self, data, kind, item, language):
        title, original, date = ("name", "original_name", "first_air_date") if kind == "tv" else (
            "title", "original_title", "release_date")
        return {"id": item["id"], title: localized(item[title], language), original: item[original],
                date: item.get(date, ""), "overview": localized(item.get("overview", ""), language) or "",
                "poster_path": item.get("poster_path"), "genre_ids": item.get("genre_ids", []),
                "vote_average": item.get("vote_average", 0), "adult": item.get("adult", False),
                "original_language": item.get("original_language", "")}

    def search(self, data, kind, query, language):
        words = normalize(query.get("query", "")).split()
        year = query.get("first_air_date_year" if kind == "tv" else "year")
        date = "first_air_date" if kind == "tv" else "release_date"
        title, original = ("name", "original_name") if kind == "tv" else ("title", "original_title")
        adult = query.get("include_adult", "false") == "true"
        results = []
        for item in data[kind] if words else []:
            names = list(item[title].values()) if isinstance(item[title], dict) else [item[title]]
            text = " ".join(normalize(name) for name in names + [item[original]]).split()
            if all(word in text for word in words) and (not year or item.get(date, "")[:4] == year) \
                    and (adult or not item.get("adult", False)):
                results.append(self.summary(data, kind, item, language))
        self.send(200, {"page": 1, "results": results, "total_pages": 1, "total_results": len(results)})

    def details(self, data, kind, item, language):
        body = self.summary(data, kind, item, language)
        del body["genre_ids"]
        body["genres"] = [{"id": g["id"], "name": localized(g["name"], language)}
                          for g in data["genres"][kind] if g["id"] in item.get("genre_ids", [])]
        for key in ("runtime", "number_of_seasons"):
            if key in item:
                body[key] = item[key]
        return body

    def cast(self, data, kind, item):
        people = {p["id"]: p for p in data["person"]}
        rows = []
        for order, role in enumerate(item.get("cast", [])):
            person = people.get(role["person"], {"name": "", "profile_path": None})
            row = {"id": role["person"], "name": person["name"], "profile_path": person.get("profile_path"),
                   "order": order}
            if kind == "tv":
                row["roles"] = [{"character": role.get("character", ""), "episode_count": role.get("episodes", 1)}]
                row["total_episode_count"] = role.get("episodes", 1)
            else:
                row["character"] = role.get("character", "")
            rows.append(row)
        return rows

    def person(self, item, language):
        # A biography missing in the asked language comes back empty, as the app expects.
        biographies = item.get("biography") or {}
        prefix = language.split("-")[0]
        biography = biographies.get(language) or biographies.get(prefix) or ""
        return {"id": item["id"], "name": item["name"], "biography": biography, "birthday": item.get("birthday"),
                "place_of_birth": item.get("place_of_birth"), "profile_path": item.get("profile_path")}

    def translations(self, item):
        rows = []
        for key, text in (item.get("biography") or {}).items():
            language, _, region = key.partition("-")
            rows.append({"iso_639_1": language, "iso_3166_1": region, "name": language, "english_name": language,
                         "data": {"biography": text, "name": item["name"]}})
        return {"id": item["id"], "translations": rows}


def main():
    global DATA_DIR
    parser = argparse.ArgumentParser(description="Stand-in metadata API for local tests (127.0.0.1 only).")
    parser.add_argument("--data", default=DATA_DIR, help="data folder with tmdb.json")
    parser.add_argument("--port", type=int, default=8081)
    parser.add_argument("--certfile", required=True, help="PEM certificate for 127.0.0.1")
    parser.add_argument("--keyfile", required=True, help="PEM private key for --certfile")
    args = parser.parse_args()
    DATA_DIR = os.path.abspath(args.data)
    load()  # fail early on a broken data folder
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Tmdb)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.certfile, args.keyfile)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("metadata stub on https://127.0.0.1:%d/3/ (data %s)" % (args.port, DATA_DIR), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
