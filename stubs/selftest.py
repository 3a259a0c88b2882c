#!/usr/bin/env python3
"""Self-test (not a stand-in): runs serve.py's server on a free 127.0.0.1 port and makes the app's calls."""
import gzip, json, os, re, sys, threading, time, urllib.error, urllib.parse, urllib.request

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import serve  # noqa: E402

server, ctx = serve.make_server(0)
mails = []
ctx.log = mails.append  # the server's log, where the "mail" with the code goes
threading.Thread(target=server.serve_forever, daemon=True).start()
B = ctx.base


def call(url, data=None, headers=None, raw=False):
    body = urllib.parse.urlencode(data).encode() if isinstance(data, dict) else data
    req = urllib.request.Request(url if url[0] == 'h' else B + url, body, headers or {})
    try:
        with urllib.request.urlopen(req, timeout=10) as r:
            status, out, hdrs = r.status, r.read(), r.headers
    except urllib.error.HTTPError as e:
        status, out, hdrs = e.code, e.read(), e.headers
    assert hdrs['Content-Length'] == str(len(out)), url
    return (status, out) if raw else (status, json.loads(out) if out[:1] in b'{[' else out.decode())


def api(**form):
    status, out = call('/api', dict(form, lang='de'))
    assert isinstance(out, dict) and 'state' in out, out
    return out


def check(cond, what):
    print(('ok   ' if cond else 'FAIL ') + what)
    if not cond:
        sys.exit(1)


check(call('/api') == (200, 'alive'), 'alive check')
check(api(action='request_otp', email='nobody@example.com')['otp'] == 'USER_NOT_FOUND', 'unknown e-mail')
check(api(action='request_otp', email='active@example.com')['state'] == 'ok', 'request_otp')
code = [re.search(r'code is (\d{6})', m)[1] for m in mails if '[mail]' in m][-1]
check(api(action='verify_otp', email='active@example.com', otp='x')['otp'] == 'WRONG_OTP', 'wrong code')
token = api(action='verify_otp', email='active@example.com', otp=code)['token']
me = dict(token=token, email='active@example.com')
dev = lambda t, e: api(action='check_user_device', token=t, email=e)  # noqa: E731
u, ex = dev(token, 'active@example.com'), dev('dev-expired-0002', 'expired@example.com')
check(u['otp'] == 'exist' and u['mediathek_state'] == 'true' and u['pay_until'] > '2090', 'check_user_device')
check(dev('nope', 'x@y')['otp'] == 'not_exist', 'unknown device')
check(ex['pay_until'] < '2021' and ex['mediathek_state'] == 'false', 'expired account')
check(dev('dev-family-0003', 'family@example.com')['dev_u18'] == 'HIDEN', 'u18')
iptv = api(action='check_iptv_lists', **me)
check(iptv['otp'] == 'exist' and len(iptv['IPTV_SERVER_URL']) == 2 and 'XXX' in iptv['iptv_channels'], 'iptv lists')
live = iptv['iptv_live_url_logik'].replace('{CHANNEL-ID}', 'stub1').replace('{IPTV-KEY}', iptv['iptv_key'])
s1, s2 = (live.replace('{IPTV_SERVER_URL}', s) for s in iptv['IPTV_SERVER_URL'])
check(call(s1, raw=True)[0] == 503 and call(s2, raw=True)[1][:4] == b'RIFF', 'first server fails, second plays')
check(call(s2.replace(iptv['iptv_key'], 'key-expired-2b9c'), raw=True)[0] == 403, 'expired key refused')
arch = iptv['iptv_archiv_url_logik'].replace('{IPTV_SERVER_URL}', iptv['IPTV_SERVER_URL'][1])
arch = arch.replace('{CHANNELID}', 'stub1').replace('{TOKEN}', iptv['iptv_key']).replace('{DURATION}', '3600')
check(call(arch.replace('{STARTTIMETIME}', str(int(time.time()) - 7200)), raw=True)[0] == 200, 'archive')
check(call(arch.replace('{STARTTIMETIME}', str(int(time.time()) - 9 * 86400)), raw=True)[0] == 404, 'too old')
check(call(s2, headers={'Range': 'bytes=0-99'}, raw=True) [0] == 206, 'range request')
epg, now = api(action='getEPGData', channel_id='stub1', token=token), time.time()
check(epg['epg_id'] == 'stub1.de' and any(p['start'] <= now < p['stop'] for p in epg['programmes']), 'getEPGData')
gz = call('/files/epg.xml.gz', raw=True)[1]
check(gz[:2] == b'\x1f\x8b' and b'<programme' in gzip.decompress(gz), 'gzip XMLTV')
m3u = call('/files/playlist.m3u')[1]
check(m3u.startswith('#EXTM3U url-tvg=') and 'catchup-source="?utc=${start}' in m3u, 'M3U')
check(len(api(action='check_mediathek_lists', **me)['items']) == 50 and len(api(action='check_mediathek_lists', page='2', **me)['items']) == 3, 'paging')
check(api(action='get_mediathek_search', value='sintel', **me)['items'][0]['title'] == 'Sintel', 'search')
flt = api(action='get_mediathek_filter', **me)['items']
check(flt['sections']['2'] == 'Serien' and flt['categories'], 'filter options')
d = api(action='get_mediathek_data', value='g1 c1', order_by='imdb_rating', order_art='desc', **me)['items']
check([i['title'] for i in d][:2] == ['Agent 327: Operation Barbershop', 'Sintel'], 'filter + sort')
post = api(action='get_mediathek_post_data', value='8', **me)['items']
ep = post['player_links']['playlist']['2']['Deutsch']['2']
check(post['last_episode']['season'] == '2' and post['relates'], 'series detail')
check(call(ep['link'].replace('[360,720]', '720'), raw=True)[0] == 200, 'episode stream')
check(api(action='check_mediathek_lists', token='dev-family-0003', email='family@example.com')['state'] == 'err', 'no mediathek')
upd = api(action='check_update', app_id='zallerex')
check(upd['version'] == 9 and call(upd['file_url'], raw=True)[1][:2] != b'PK', 'update (not an APK)')
check(call('/tvmaze/search/shows?q=Bergrettung')[1][0]['show']['id'] == 101, 'tvmaze search by aka')
check(call('/tvmaze/shows/101/akas')[1][0]['name'] == 'Bergrettung', 'tvmaze akas')
check(call('/tvmaze/shows/101/images')[1][1]['type'] == 'background', 'tvmaze images')
tr = call('/translate', json.dumps({'q': 'Die Retter am Berg', 'source': 'auto', 'target': 'en', 'format': 'text'}).encode(),
          {'Content-Type': 'application/json'})[1]
check(tr['translatedText'] == 'The rescuers at the mountain', 'translate')
ys = call('/youtube/v3/search?part=snippet&type=video&maxResults=10&q=Sintel+2010+official+trailer&key=k')[1]
check(ys['items'][0]['id']['videoId'] == 'SINtrailr01', 'youtube search')
yv = call('/youtube/v3/videos?part=snippet&id=SINtrailr01,BBBtrailrDE&key=k')[1]
check(len(yv['items']) == 2 and yv['items'][1]['snippet']['defaultAudioLanguage'] == 'de', 'youtube videos')
check(call('/youtube/v3/search?q=x')[0] == 403, 'youtube without key')
check(api(action='delete_user_device', **me)['otp'] == 'USER_DELET_OK', 'delete_user_device')
check(api(action='check_user_device', **me)['otp'] == 'not_exist', 'deleted device is gone')
print('all stand-ins answered as expected')
server.shutdown()
