#!/usr/bin/env python3
"""Replacement for the ConTimer data center (ConTimerDataCenter), which can't be had here.

A small REST server on 127.0.0.1 that does the data center's work on the data file it loads:
conventions, their events, guests, data packages and RSS news, as JSON in the shape the app reads.
Days in the data file count from today, so its conventions stay in the future.

    python3 stubs/datacenter/datacenter.py --port 8080 [--data stubs/datacenter/data.json]

Point the app's `data_center_url` setting at http://127.0.0.1:PORT/ConTimerDataCenter/resources/
"""
import argparse
import base64
import datetime
import json
import os
import struct
import urllib.parse
import zlib
from email.utils import format_datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

PREFIX = "/ConTimerDataCenter/resources/"


def png(rgb, size=32):
    """A small solid-colour PNG: the placeholder for every image the data center hands out."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    row = b"\x00" + bytes(int(rgb[i:i + 2], 16) for i in (0, 2, 4)) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


def b64png(rgb):
    return base64.b64encode(png(rgb)).decode("ascii")


def stamp(moment):
    """The data center's date form, yyyy-MM-dd'T'HH:mm:ss+02:00."""
    return moment.strftime("%Y-%m-%dT%H:%M:%S+02:00")


def day_at(days, clock="00:00"):
    hour, minute = (int(part) for part in clock.split(":"))
    today = datetime.datetime.now().replace(hour=0, minute=0, second=0, microsecond=0)
    return today + datetime.timedelta(days=days, hours=hour, minutes=minute)


class DataCenter:
    def __init__(self, data, base_url):
        self.base_url = base_url
        self.conventions = data["conventions"]

    def convention_json(self, c):
        begin = day_at(c["beginDays"])
        result = {
            "id": c["id"], "title": c["title"], "description": c["description"], "url": c["url"],
            "beginDate": stamp(begin), "endDate": stamp(day_at(c["beginDays"] + c["days"] - 1, "23:59")),
            "changeDate": stamp(day_at(c["changedDays"], "12:00")), "newsType": c["newsType"],
            "logo": b64png(c["colour"]), "listLogo": b64png(c["colour"]), "backgroundImage": b64png("ECEFF1"),
        }
        if c.get("news"):
            result["newsUrl"] = self.base_url + "News/%d" % c["id"]
        return result

    def event_json(self, c, e):
        start = day_at(c["beginDays"] + e["day"], e["start"])
        description = e["description"].replace("{images}", self.base_url + "Image/")
        return {"id": e["id"], "title": e["title"], "description": description, "floor": e.get("floor", ""),
                "room": e["room"], "type": e["type"], "highlight": e.get("highlight", False),
                "startDate": stamp(start), "endDate": stamp(start + datetime.timedelta(minutes=e["minutes"]))}

    def find(self, convention_id):
        return next((c for c in self.conventions if c["id"] == convention_id), None)

    def package_of(self, package_id):
        return next((c for c in self.conventions if c["package"]["id"] == package_id), None)

    def answer(self, path):
        """Returns (status, content type, body) for a path below the resources prefix."""
        parts = path.split("/")
        if parts[:3] == ["Convention", "Future", "Filter"]:
            text = urllib.parse.unquote(parts[3] if len(parts) > 3 else "").lower()
            now = datetime.datetime.now()
            found = [self.convention_json(c) for c in self.conventions
                     if day_at(c["beginDays"] + c["days"]) > now and text in c["title"].lower()]
            return self.listing("convention", found)
        if parts[:2] == ["Convention", "Changed"] and len(parts) == 3:
            since = datetime.datetime.fromtimestamp(int(parts[2]) / 1000.0)
            return self.listing("convention", [self.convention_json(c) for c in self.conventions
                                               if day_at(c["changedDays"], "12:00") > since])
        if parts[0] == "Event" and len(parts) == 2 and self.find(int(parts[1])):
            c = self.find(int(parts[1]))
            return self.listing("conventionEvent", [self.event_json(c, e) for e in c["events"]])
        if parts[0] == "Guest" and len(parts) == 2 and self.find(int(parts[1])):
            guests = [{"id": g["id"], "name": g["name"], "description": g["description"], "photo": b64png(g["colour"])}
                      for g in self.find(int(parts[1]))["guests"]]
            return self.listing("guest", guests)
        if parts[0] == "GoogleStore" and len(parts) == 2 and self.find(int(parts[1])):
            return 200, "application/json", json.dumps(self.find(int(parts[1]))["package"], separators=(",", ":"))
        if parts[0] == "GoogleStore" and len(parts) == 3 and parts[1] in ("EventsCount", "GuestsCount"):
            c = self.package_of(int(parts[2]))
            if c:
                count = len(c["events"] if parts[1] == "EventsCount" else c["guests"])
                return 200, "application/json", json.dumps({"count": count})
        if parts[0] == "News" and len(parts) == 2 and self.find(int(parts[1])):
            return 200, "application/rss+xml", self.feed(self.find(int(parts[1])))
        if parts[0] == "Image" and len(parts) == 2 and parts[1].endswith(".png"):
            return 200, "image/png", png("FF7043")
        return 404, "text/plain", "not found"

    @staticmethod
    def listing(name, items):
        """One result as an object, several as an array, as the app's readers expect."""
        value = items[0] if len(items) == 1 else items
        return 200, "application/json", json.dumps({name: value}, separators=(",", ":"))

    def feed(self, c):
        items = []
        for n in c["news"]:
            published = day_at(n["days"], "10:00").astimezone()
            items.append("<item><title>%s</title><link>%s</link><description>%s</description><pubDate>%s</pubDate></item>"
                         % (escape(n["title"]), escape(n["link"]), escape(n["text"]), format_datetime(published)))
        return ('<?xml version="1.0" encoding="UTF-8"?><rss version="2.0"><channel><title>%s</title><link>%s</link>'
                '<description>News</description>%s</channel></rss>' % (escape(c["title"]), escape(c["url"]), "".join(items)))


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        center = DataCenter(json.load(f), "http://127.0.0.1:%d%s" % (args.port, PREFIX))

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            path = urllib.parse.urlsplit(self.path).path
            if path.startswith(PREFIX):
                status, kind, body = center.answer(path[len(PREFIX):])
            else:
                status, kind, body = 404, "text/plain", "not found"
            data = body if isinstance(body, bytes) else body.encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", kind + ("; charset=utf-8" if not isinstance(body, bytes) else ""))
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    print("data center replacement on http://127.0.0.1:%d%s" % (args.port, PREFIX), flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
