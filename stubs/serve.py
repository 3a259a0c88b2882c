#!/usr/bin/env python3
"""Local stand-ins for every server the Zallerex TV player (eu.zallerex.tvplayer) talks to.

One process on 127.0.0.1 (default port 8780), routed by path:
  /api             account/API server, ApiConfig.ACCOUNT_ENDPOINT            -> account_api.py
  /iptv/<server>/  IPTV stream servers named in IPTV_SERVER_URL             -> account_api.py
  /files/          static files the account data or a user points to        -> this file, guide.py
                   playlist.m3u, epg.xml.gz (gzip XMLTV), media/*.wav, vod/..., img/*.png, update/*
  /tvmaze/         TVmaze API (api.tvmaze.com)                               -> tvmaze.py
  /translate       LibreTranslate                                            -> libretranslate.py
  /youtube/        YouTube Data API v3 (googleapis) and the iframe_api script -> youtube.py
Python 3 standard library only; data in stubs/data. Start: python3 stubs/serve.py [--port N]
`--print-props` prints the -D options that point the app at this server, then exits.
`--state FILE` keeps the devices that logins add in FILE across a restart; `--until-stdin-closes` ends
the server when its parent (the test JVM) is gone.
"""
import argparse, json, math, os, re, struct, sys, threading, traceback, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
sys.dont_write_bytecode = True
import account_api, guide, libretranslate, mediathek, tvmaze, youtube  # noqa: E402

DATA = os.path.join(HERE, 'data')


def make_wav(seconds=2, rate=8000, freq=440):
    """A short 8-bit mono tone: the 'stream' behind every media URL."""
    n = rate * seconds
    pcm = bytes(int(128 + 50 * math.sin(2 * math.pi * freq * i / rate)) for i in range(n))
    fmt = struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
    return b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + fmt + b'data' + struct.pack('<I', n) + pcm


def make_png(key, w=32, h=48):
    """A one-colour PNG whose colour comes from its path: posters, logos, thumbnails."""
    c = zlib.crc32(key.encode())
    row = b'\0' + bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255)) * w

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def props(base):
    host = urlsplit(base).hostname
    return [f'-Dzallerex.account_endpoint={base}/api', f'-Dzallerex.tvmaze_api_base={base}/tvmaze',
            f'-Dzallerex.youtube_api_base={base}', f'-Dzallerex.youtube_embed_host={base}',
            f'-Dzallerex.youtube_iframe_api_url={base}/youtube/iframe_api',
            f'-Dzallerex.libretranslate_url={base}', f'-Dzallerex.update_http_host={host}']


class Ctx:
    """What every stand-in shares: base URL, data loading ({BASE} is replaced), log, media."""
    def __init__(self, base, state=None):
        self.base = base.rstrip('/')
        self.state = state
        self.wav = make_wav()

    def load(self, name):
        with open(os.path.join(DATA, name), encoding='utf-8') as f:
            text = f.read().replace('{BASE}', self.base)
        return json.loads(text) if name.endswith('.json') else text

    def log(self, msg):
        print(msg, flush=True)


class Req:
    def __init__(self, method, path, query, body, headers):
        self.method, self.path, self.query, self.body, self.headers = method, path, query, body, headers

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body.decode('utf-8', 'replace'), keep_blank_values=True).items()}

    def json(self):
        try:
            return json.loads(self.body or b'null')
        except ValueError:
            return None


class Files:  # plain web space: the user's M3U list, the gzip XMLTV guide, media, images, update file
    def __init__(self, ctx):
        self.ctx = ctx

    def m3u(self):
        b, iptv = self.ctx.base, self.ctx.iptv
        out = [f'#EXTM3U url-tvg="{b}/files/epg.xml.gz" x-tvg-url="{b}/files/epg.xml.gz"']
        for key, country in iptv['countries'].items():
            for c in country['channels']:
                attrs = f'tvg-id="{c["tvg_id"]}" tvg-name="{c["channel_name"]}" tvg-logo="{b}/files/img/logo/{c["logo"]}"'
                days = int(c.get('catchup_days') or 0)
                if days:
                    attrs += f' catchup="append" catchup-days="{days}" catchup-source="?utc=${{start}}&duration=${{duration}}"'
                group = iptv['groups_translate']['de'].get(c['group'], c['group'])
                out += [f'#EXTINF:-1 {attrs} group-title="{group}",{c["channel_name"]}',
                        f'{b}/files/media/{c["channel_id"]}.wav']
        return '\n'.join(out) + '\n'

    def handle(self, req):
        p = req.path[len('/files'):]
        if p == '/playlist.m3u':
            return 200, self.m3u(), 'audio/x-mpegurl; charset=utf-8'
        if p == '/epg.xml.gz':  # a plain gzip body, no Content-Encoding (EpgDownloader checks 1F 8B)
            return 200, self.ctx.guide.xmltv_gz(), 'application/gzip'
        if p == '/epg.xml':
            return 200, self.ctx.guide.xmltv(), 'application/xml'
        if re.fullmatch(r'/media/[\w.-]+\.wav', p):
            return 200, self.ctx.wav, 'audio/wav'
        m = re.fullmatch(r'/vod/(\d+)/[\w/-]+/(\d+)\.wav', p)
        if m:
            ok = self.ctx.catalogue.has_stream(int(m[1]), int(m[2]))
            return (200, self.ctx.wav, 'audio/wav') if ok else (404, 'no such video or quality')
        if re.fullmatch(r'/img/[\w./-]+\.png', p) and '..' not in p:
            return 200, make_png(p), 'image/png'
        m = re.fullmatch(r'/update/([\w.-]+)', p)
        if m and os.path.isfile(os.path.join(DATA, 'update', m[1])):
            with open(os.path.join(DATA, 'update', m[1]), 'rb') as f:
                return 200, f.read(), 'application/octet-stream'
        return None


def build(base, state=None):
    ctx = Ctx(base, state)
    ctx.iptv = ctx.load('iptv.json')
    ctx.guide = guide.Guide(ctx)
    ctx.catalogue = mediathek.Catalogue(ctx)
    api = account_api.AccountApi(ctx)
    routes = [('/api', api.handle), ('/iptv', api.stream), ('/files', Files(ctx).handle),
              ('/tvmaze', tvmaze.TvMaze(ctx).handle), ('/translate', libretranslate.LibreTranslate(ctx).handle),
              ('/youtube', youtube.YouTube(ctx).handle)]

    class Handler(BaseHTTPRequestHandler):
        protocol_version = 'HTTP/1.1'
        server_version = 'zallerex-stubs'

        def do_GET(self):
            self.route('GET')

        def do_POST(self):
            self.route('POST')

        def route(self, method):
            u = urlsplit(self.path)
            query = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
            body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
            req = Req(method, u.path, query, body, self.headers)
            res = None
            try:
                for prefix, fn in routes:
                    if u.path == prefix or u.path.startswith(prefix + '/'):
                        res = fn(req)
                        break
                if u.path == '/':
                    res = 200, 'zallerex stubs: ' + ' '.join(p for p, _ in routes)
            except Exception:
                traceback.print_exc()
                res = 500, {'state': 'err', 'otp': 'server_error'}
            self.reply(*(res or (404, 'not found')))

        def reply(self, status, body, ctype=None):
            if isinstance(body, (dict, list)):
                body, ctype = json.dumps(body, ensure_ascii=False).encode(), 'application/json; charset=utf-8'
            elif isinstance(body, str):
                body, ctype = body.encode(), ctype or 'text/plain; charset=utf-8'
            extra = {}
            m = re.fullmatch(r'bytes=(\d*)-(\d*)', self.headers.get('Range', ''))
            if status == 200 and (ctype or '').startswith('audio/'):
                extra['Accept-Ranges'] = 'bytes'
                if m and (m[1] or m[2]):
                    n = len(body)
                    a, z = (int(m[1]), int(m[2] or n - 1)) if m[1] else (max(0, n - int(m[2])), n - 1)
                    z = min(z, n - 1)
                    if a >= n:
                        status, body, extra = 416, b'', {'Content-Range': f'bytes */{n}'}
                    else:
                        status, body, extra['Content-Range'] = 206, body[a:z + 1], f'bytes {a}-{z}/{n}'
            self.send_response(status)
            self.send_header('Content-Type', ctype or 'application/octet-stream')
            self.send_header('Content-Length', str(len(body)))
            for k, v in extra.items():
                self.send_header(k, v)
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, fmt, *args):
            ctx.log('[http] ' + fmt % args)

    return ctx, Handler


def make_server(port=8780, public_url=None, state=None):
    """Binds 127.0.0.1 only. public_url is the base written into URLs (default http://127.0.0.1:PORT)."""
    server = ThreadingHTTPServer(('127.0.0.1', port), BaseHTTPRequestHandler)
    ctx, handler = build(public_url or f'http://127.0.0.1:{server.server_address[1]}', state)
    server.RequestHandlerClass = handler
    server.daemon_threads = True
    return server, ctx


def main():
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    ap.add_argument('--port', type=int, default=8780)
    ap.add_argument('--public-url', help='base URL put into answers (default http://127.0.0.1:PORT)')
    ap.add_argument('--print-props', action='store_true', help='print the -D options and exit')
    ap.add_argument('--state', help='file that keeps the added devices across a restart')
    ap.add_argument('--until-stdin-closes', action='store_true', help='exit when stdin closes (the parent ended)')
    a = ap.parse_args()
    if a.print_props:
        print(' '.join(props(a.public_url or f'http://127.0.0.1:{a.port}')))
        return
    server, ctx = make_server(a.port, a.public_url, a.state)
    if a.until_stdin_closes:
        threading.Thread(target=lambda: (sys.stdin.buffer.read(), os._exit(0)), daemon=True).start()
    ctx.log(f'zallerex stubs on {ctx.base} (bound to 127.0.0.1:{server.server_address[1]})')
    ctx.log('app settings: ' + ' '.join(props(ctx.base)))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
