#!/usr/bin/env python3
"""Stand-in for the app's content server (Python 3 standard library only).

The real server cannot be had, so this small one serves the same requests on this machine, from
content kept as text in content/ (schema.sql, content.sql, version.json):

  GET /GetDbDate.ashx?os=android&v=<ver>   one line: a hash of the content (changes when it does)
  GET /GetDbNoImages.ashx                   the SQLite database (journal_mode DELETE)
  GET /GetBinary.ashx?binaryid=<Image.Id>   that image's PNG (404 if there is no such image)
  GET <Map.MbtilesUrl> / <Map.ZipUrl>       MBTiles file (TMS rows) / zip of z/x/y.png tiles
  GET /versions/android/dk_oblarel_sydfyn.json   {"version":"x.y.z"}, the lowest version allowed

Start:  python3 stubs/contentserver/server.py [--port 8642] [--content DIR]
It listens on 127.0.0.1 (port 0 picks a free one) and prints "listening on 127.0.0.1:PORT" when
ready. Repeated slashes in a path are folded, so a server URL ending in "/" works.

Build: at start (and again whenever a source file changes) it runs schema.sql, then every other
*.sql in name order, into a fresh database in a temp folder. Files in --content DIR replace the
default ones of the same name (content.sql, version.json, images/<id>.png) or add to them
(e.g. DIR/extra.sql runs after content.sql). In Map URLs "{SERVER}" becomes http://127.0.0.1:PORT;
a Map URL on this server ending in .mbtiles or .zip gets a generated file whose 256x256 solid tiles
cover the map's NE/SW box at zoom 10-12. Every Image row gets a solid-colour PNG, distinct by id,
unless images/<id>.png exists (the app fetches an image again only when Image.Modified is newer).
Zip tiles: y counted from the north (XYZ), entries z/x/y.png (UnZipper puts them in
<MapId>/newmap/, read by CombineTileProvider with FlipY false, UseZXYInsteadOfZYX true).
"""
import argparse, atexit, colorsys, hashlib, io, json, math, os, re, shutil, signal, sqlite3
import struct, sys, tempfile, threading, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
ZOOMS = (10, 11, 12)


def png(w, h, rgb):
    """A solid-colour RGB PNG."""
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    raw = (b"\x00" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def colour(n, s=0.55, v=0.9):
    r, g, b = colorsys.hsv_to_rgb((n * 0.618034) % 1.0, s, v)
    return (int(r * 255), int(g * 255), int(b * 255))


def tiles(ne_lat, ne_lon, sw_lat, sw_lon):
    """(z, x, y) of XYZ tiles covering the box."""
    def xy(lat, lon, z):
        n, r = 2 ** z, math.radians(lat)
        return (int((lon + 180) / 360 * n), int((1 - math.asinh(math.tan(r)) / math.pi) / 2 * n))
    for z in ZOOMS:
        x0, y0 = xy(ne_lat, sw_lon, z)
        x1, y1 = xy(sw_lat, ne_lon, z)
        for x in range(x0, x1 + 1):
            for y in range(y0, y1 + 1):
                yield z, x, y


def tile_png(z, x, y):
    return png(256, 256, colour(z, 0.35, 0.95 if (x + y) % 2 else 0.85))


class Content:
    def __init__(self, override, base):
        self.dirs = [os.path.join(HERE, "content")] + ([override] if override else [])
        self.base = base
        self.lock = threading.Lock()
        self.tmp = tempfile.mkdtemp(prefix="contentserver-")
        atexit.register(shutil.rmtree, self.tmp, True)
        self.stamp = None
        self.refresh()

    def sources(self):
        """Effective source files {relative name: path}; later dirs override earlier ones."""
        found = {}
        for d in self.dirs:
            for name in os.listdir(d) if os.path.isdir(d) else []:
                if name.endswith(".sql") or name == "version.json":
                    found[name] = os.path.join(d, name)
            img = os.path.join(d, "images")
            for name in os.listdir(img) if os.path.isdir(img) else []:
                if name.endswith(".png"):
                    found["images/" + name] = os.path.join(img, name)
        return found

    def refresh(self):
        """Rebuild if any source changed; returns the content hash."""
        with self.lock:
            src = self.sources()
            h = hashlib.sha1(self.base.encode())
            for name in sorted(src):
                with open(src[name], "rb") as f:
                    h.update(name.encode() + b"\0" + f.read() + b"\0")
            stamp = h.hexdigest()[:20]
            if stamp != self.stamp:
                try:
                    self.build(src, stamp)
                except (RuntimeError, sqlite3.Error, OSError) as e:
                    if self.stamp is None:
                        raise SystemExit("content build failed: %s" % e)
                    print("content build failed, serving the last build: %s" % e, file=sys.stderr, flush=True)
            return self.stamp

    def build(self, src, stamp):
        out = os.path.join(self.tmp, stamp)
        shutil.rmtree(out, True)
        os.makedirs(out)
        dbpath = os.path.join(out, "content.sqlite")
        db = sqlite3.connect(dbpath)
        sqls = sorted(n for n in src if n.endswith(".sql") and n != "schema.sql")
        for name in (["schema.sql"] if "schema.sql" in src else []) + sqls:
            with open(src[name], encoding="utf-8") as f:
                try:
                    db.executescript(f.read())
                except sqlite3.Error as e:
                    db.close()
                    raise RuntimeError("%s: %s" % (src[name], e))
        for col in ("MbtilesUrl", "ZipUrl", "OnlineUrl"):
            db.execute("UPDATE Map SET %s = replace(%s, '{SERVER}', ?)" % (col, col), (self.base,))
        db.commit()
        db.execute("PRAGMA journal_mode=DELETE")
        db.execute("VACUUM")
        images, files = {}, {}
        for (iid,) in db.execute("SELECT Id FROM Image"):
            p = src.get("images/%d.png" % iid)
            images[iid] = open(p, "rb").read() if p else png(96, 96, colour(iid))
        for row in db.execute("SELECT Id, MbtilesUrl, ZipUrl, LatitudeNE, LongitudeNE, LatitudeSW,"
                              " LongitudeSW FROM Map").fetchall():
            for url in row[1:3]:
                if url and url.startswith(self.base + "/"):
                    path = re.sub("/+", "/", urlsplit(url).path)
                    files[path] = self.map_file(row[0], row[3:], path, out)
        db.close()
        with open(dbpath, "rb") as f:
            self.db = f.read()
        with open(src.get("version.json", os.devnull), "rb") as f:
            self.version = f.read() or b'{"version":"1.0.0"}'
        self.images, self.files, self.stamp = images, files, stamp
        print("built content %s in %s" % (stamp, out), file=sys.stderr, flush=True)

    def map_file(self, map_id, box, path, out):
        target = os.path.join(out, "map%s_%s" % (map_id, os.path.basename(path)))
        if path.endswith(".zip"):
            with zipfile.ZipFile(target, "w", zipfile.ZIP_DEFLATED) as z:
                for tz, x, y in tiles(*box):
                    z.writestr("%d/%d/%d.png" % (tz, x, y), tile_png(tz, x, y))
        elif path.endswith(".mbtiles"):
            m = sqlite3.connect(target)
            m.executescript("CREATE TABLE metadata (name TEXT, value TEXT);"
                            "CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER,"
                            " tile_row INTEGER, tile_data BLOB);"
                            "CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row);")
            ne_lat, ne_lon, sw_lat, sw_lon = box
            meta = {"name": "map %s" % map_id, "type": "baselayer", "version": "1.0", "format": "png",
                    "description": "placeholder tiles", "minzoom": ZOOMS[0], "maxzoom": ZOOMS[-1],
                    "bounds": "%s,%s,%s,%s" % (sw_lon, sw_lat, ne_lon, ne_lat),
                    "center": "%s,%s,%d" % ((sw_lon + ne_lon) / 2, (sw_lat + ne_lat) / 2, ZOOMS[1])}
            m.executemany("INSERT INTO metadata VALUES (?,?)", [(k, str(v)) for k, v in meta.items()])
            m.executemany("INSERT INTO tiles VALUES (?,?,?,?)",  # TMS: row 0 is the southernmost
                          [(z, x, 2 ** z - 1 - y, tile_png(z, x, y)) for z, x, y in tiles(*box)])
            m.commit()
            m.close()
        else:
            return None
        return target


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"
    content = None

    def send(self, code, body, ctype="application/octet-stream"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_GET(self):
        c = self.content
        parts = urlsplit("/" + self.path.lstrip("/"))
        path, query = re.sub("/+", "/", parts.path), parse_qs(parts.query)
        low = path.lower()
        if low == "/getdbdate.ashx":
            return self.send(200, (c.refresh() + "\n").encode(), "text/plain; charset=utf-8")
        if low == "/getdbnoimages.ashx":
            c.refresh()
            return self.send(200, c.db)
        if low == "/getbinary.ashx":
            try:
                body = c.images.get(int(query.get("binaryid", [""])[0]))
            except ValueError:
                body = None
            return self.send(200, body, "image/png") if body else self.send(404, b"no such image\n")
        if path == "/versions/android/dk_oblarel_sydfyn.json":
            c.refresh()
            return self.send(200, c.version, "application/json")
        f = c.files.get(path)
        if f:
            with open(f, "rb") as fh:
                return self.send(200, fh.read(),
                                 "application/zip" if f.endswith(".zip") else "application/octet-stream")
        self.send(404, b"not found\n", "text/plain")

    do_HEAD = do_GET


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's content server.")
    ap.add_argument("--port", type=int, default=8642)
    ap.add_argument("--content", help="folder whose files replace or add to content/")
    a = ap.parse_args()
    if a.content and not os.path.isdir(a.content):
        ap.error("no such folder: " + a.content)
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    server.daemon_threads = True
    port = server.server_address[1]
    Handler.content = Content(a.content and os.path.abspath(a.content), "http://127.0.0.1:%d" % port)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("listening on 127.0.0.1:%d" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
