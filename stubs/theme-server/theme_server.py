#!/usr/bin/env python3
"""Stand-in for the app's theme server (Python 3 standard library only).

The app's ThemeLoader POSTs a form field `category` to the theme-list URL and reads
    {"success": 1, "theme": [{"T_path": URL, "T_thumb_path": URL}, ...]}
and BackgroundDownloader then GETs one T_path. This server answers a POST to any path, for any
category, with that list built from the image files (.jpg .jpeg .png .webp) in FOLDER, and
serves those files under /files/NAME (T_thumb_path is the same file). The URLs it returns use
the host the client asked for (its Host header).

    python3 stubs/theme-server/theme_server.py FOLDER [--host 127.0.0.1] [--port 8765]

Point the app at it with the default SharedPreferences string "themeListUrl", e.g.
"http://127.0.0.1:8765/cal_get_themelist.php".
Without that preference the app keeps the address written in ThemeLoader.
"""
import argparse
import json
import mimetypes
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

IMAGE_EXTENSIONS = ('.jpg', '.jpeg', '.png', '.webp')


def make_handler(folder):
    class ThemeHandler(BaseHTTPRequestHandler):
        def send_body(self, status, body, content_type):
            self.send_response(status)
            self.send_header('Content-Type', content_type)
            self.send_header('Content-Length', str(len(body)))
            self.end_headers()
            if self.command != 'HEAD':
                self.wfile.write(body)

        def image_names(self):
            return sorted(n for n in os.listdir(folder)
                          if n.lower().endswith(IMAGE_EXTENSIONS) and os.path.isfile(os.path.join(folder, n)))

        def do_POST(self):
            length = int(self.headers.get('Content-Length') or 0)
            form = parse_qs(self.rfile.read(length).decode('utf-8', 'replace'))
            category = form.get('category', [''])[0]
            base = 'http://' + (self.headers.get('Host') or '%s:%d' % self.server.server_address[:2])
            themes = [{'T_path': base + '/files/' + quote(n), 'T_thumb_path': base + '/files/' + quote(n)}
                      for n in self.image_names()]
            self.log_message('theme list for category %r: %d themes', category, len(themes))
            body = json.dumps({'success': 1, 'theme': themes}).encode('utf-8')
            self.send_body(200, body, 'application/json; charset=utf-8')

        def do_GET(self):
            path = unquote(urlsplit(self.path).path)
            name = path[len('/files/'):] if path.startswith('/files/') else ''
            if not name or '/' in name or name not in self.image_names():
                self.send_body(404, b'not found\n', 'text/plain; charset=utf-8')
                return
            with open(os.path.join(folder, name), 'rb') as f:
                body = f.read()
            self.send_body(200, body, mimetypes.guess_type(name)[0] or 'application/octet-stream')

        do_HEAD = do_GET

    return ThemeHandler


def main():
    parser = argparse.ArgumentParser(description='Theme server stand-in for the calculator vault app.')
    parser.add_argument('folder', help='folder whose image files are the themes')
    parser.add_argument('--host', default='127.0.0.1', help='address to listen on (default 127.0.0.1)')
    parser.add_argument('--port', type=int, default=8765, help='port to listen on (default 8765)')
    args = parser.parse_args()
    folder = os.path.abspath(args.folder)
    if not os.path.isdir(folder):
        sys.exit('not a folder: ' + folder)
    server = ThreadingHTTPServer((args.host, args.port), make_handler(folder))
    print('theme server on http://%s:%d/ serving %s' % (args.host, args.port, folder), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
