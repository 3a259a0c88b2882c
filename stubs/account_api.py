"""Stand-in for the account/API server (ApiConfig.ACCOUNT_ENDPOINT, https://accounts.example/api) and
the IPTV stream servers its check_iptv_lists answer names (IPTV_SERVER_URL).
GET /api -> "alive" (ServerApi.checkAlive); POST /api: form with `action` and `lang` (ServerApi.sendPost).
Data: accounts.json, iptv.json, update.json; Mediathek in mediathek.py, programmes in guide.py.
In memory: one-time codes ("mailed" by printing them), device tokens (verify_otp adds one,
delete_user_device removes it; the data file's `devices` exist from the start; with serve.py --state
they are kept in that file, so a restart keeps them). Login error codes
(`otp` when state is "err") are named after the app's SettingsError.
Streams: /iptv/<server>/live/<key>/<channel>.wav, /iptv/<server>/archive/<key>/<channel>/<start>/<secs>.wav:
503 from a server with "online": false, 403 for an unknown key or expired subscription, 404 outside catchup_days.
"""
import datetime, json, os, re, secrets, threading, time

MEDIATHEK = {'check_mediathek_lists': 'lists', 'check_mediathek_top_views': 'top_views',
             'check_mediathek_popular': 'popular', 'get_mediathek_search': 'search',
             'get_mediathek_filter': 'filters', 'get_mediathek_data': 'data', 'get_mediathek_post_data': 'post'}


def ok(otp, **kw):
    return dict(state='ok', otp=otp, **kw)


def err(otp):
    return {'state': 'err', 'otp': otp}


def paid(acc):
    return datetime.date.fromisoformat(acc['pay_until'][:10]) >= datetime.date.today()


class AccountApi:
    def __init__(self, ctx):
        self.ctx = ctx
        d = ctx.load('accounts.json')
        self.accounts = {a['email'].lower(): a for a in d['accounts']}
        self.by_key = {a['iptv_key']: a for a in d['accounts']}
        self.otp_valid, self.otp_tries = d['otp_valid_seconds'], d['otp_max_attempts']
        self.devices = {t: e for e, a in self.accounts.items() for t in a.get('devices', [])}
        if ctx.state and os.path.isfile(ctx.state) and os.path.getsize(ctx.state):
            with open(ctx.state, encoding='utf-8') as f:
                self.devices = json.load(f)
        self.otps = {}
        self.lock = threading.Lock()
        self.iptv = ctx.iptv
        self.channels = {c['channel_id']: c for k in self.iptv['countries'].values() for c in k['channels']}
        self.update = ctx.load('update.json')

    def handle(self, req):
        if req.path != '/api':
            return None
        if req.method == 'GET':
            return 200, 'alive'
        f = {k: v.strip() for k, v in req.form().items()}
        action = f.get('action', '')
        if action in MEDIATHEK:
            return 200, self.mediathek(f, getattr(self.ctx.catalogue, MEDIATHEK[action]))
        fn = getattr(self, 'a_' + action, None)
        return (200, fn(f)) if fn else (400, err('unknown_action'))

    def keep(self):  # with the lock held: the devices into the --state file
        if self.ctx.state:
            with open(self.ctx.state, 'w', encoding='utf-8') as f:
                json.dump(self.devices, f)

    def device(self, f):  # the account of this device token, if the e-mail matches
        email = self.devices.get(f.get('token', ''))
        return self.accounts[email] if email and email == f.get('email', '').lower() else None

    def a_request_otp(self, f):
        email = f.get('email', '').lower()
        if not email:
            return err('EMAIL_REQUIRED')
        if email not in self.accounts:
            return err('USER_NOT_FOUND')
        code = '%06d' % secrets.randbelow(10 ** 6)
        with self.lock:
            self.otps[email] = [code, time.time() + self.otp_valid, 0]
        self.ctx.log(f'[mail] to {email}: your Zallerex login code is {code} (valid {self.otp_valid // 60} min)')
        return ok('OTP_SENT')

    def a_verify_otp(self, f):
        email, code = f.get('email', '').lower(), f.get('otp', '')
        if email not in self.accounts:
            return err('USER_NOT_FOUND')
        if not code:
            return err('OTP_REQUIRED')
        with self.lock:
            pending = self.otps.get(email)
            if not pending or pending[1] < time.time():
                self.otps.pop(email, None)
                return err('EXPIRED')
            if not secrets.compare_digest(pending[0], code):
                pending[2] += 1
                if pending[2] >= self.otp_tries:
                    del self.otps[email]
                return err('WRONG_OTP')
            del self.otps[email]
            token = secrets.token_hex(16)
            self.devices[token] = email
            self.keep()
        self.ctx.log(f'[device] {email}: new device {token[:8]}...')
        return ok('OTP_OK', token=token)

    def a_delete_user_device(self, f):
        with self.lock:
            if not self.device(f):
                return err('not_exist')
            del self.devices[f['token']]
            self.keep()
        self.ctx.log(f'[device] {f["email"]}: device {f["token"][:8]}... removed')
        return ok('USER_DELET_OK')

    def a_check_user_device(self, f):
        acc = self.device(f)
        if not acc:
            return err('not_exist')
        return ok('exist', dev_mail=acc['email'], dev_name=acc['name'], dev_kdnr=acc['kdnr'],
                  dev_state=acc['state'], dev_u18=acc['u18'], pay_until=acc['pay_until'],
                  iptv_key=acc['iptv_key'], mediathek_state='true' if acc['mediathek'] and paid(acc) else 'false')

    def channel_json(self, country, c):
        days = int(c.get('catchup_days') or 0)
        out = {'land': country, 'jufree': '1', 'catchup': '1' if days else '0', 'timeshift': '0', 'state': '1'}
        out.update(c)
        return out

    def a_check_iptv_lists(self, f):
        acc = self.device(f)
        if not acc:
            return err('not_exist')
        i, lang = self.iptv, f.get('lang', 'de')
        channels = {k: {'id': k, 'land': c['land'], 'state': '1', 'group_only': False,
                        'channels': [self.channel_json(k, ch) for ch in c['channels']]}
                    for k, c in i['countries'].items()}
        return ok('exist', dev_u18=acc['u18'], iptv_key=acc['iptv_key'], iptv_epg_url=i['epg'],
                  IPTV_SERVER_URL=[f'{self.ctx.base}/iptv/{s["name"]}' for s in i['servers']],
                  iptv_live_url_logik=i['live'], iptv_archiv_url_logik=i['archive'], iptv_logo_url=i['logo'],
                  iptv_land_code=i['land_code'],
                  iptv_land_translate=i['land_translate'].get(lang, i['land_translate']['de']),
                  iptv_groups_translate=i['groups_translate'].get(lang, i['groups_translate']['de']),
                  iptv_channels=channels)

    def mediathek(self, f, fn):
        acc = self.device(f)
        if not acc:
            return err('not_exist')
        if not (acc['mediathek'] and paid(acc)):
            return err('mediathek_disabled')
        return fn(f)

    def a_getEPGData(self, f):  # noqa: N802 (the action's name)
        if f.get('token', '') not in self.devices:
            return err('not_exist')
        cid = f.get('channel_id', '')
        epg_id = self.channels[cid]['tvg_id'] if cid in self.channels else cid
        programmes = self.ctx.guide.for_channel(epg_id)
        if programmes is None:
            return err('unknown_channel')
        return {'state': 'ok', 'epg_id': epg_id, 'programmes': programmes}

    def a_check_update(self, f):
        app = self.update['apps'].get(f.get('app_id', ''))
        if not app:
            return err('unknown_app')
        return {'state': 'ok', 'version': app['version'], 'version_name': app['version_name'],
                'file_url': f'{self.ctx.base}/files/{app["file"]}'}

    def stream(self, req):
        m = (re.fullmatch(r'/iptv/([\w-]+)/live/([\w-]+)/([\w-]+)\.wav', req.path)
             or re.fullmatch(r'/iptv/([\w-]+)/archive/([\w-]+)/([\w-]+)/(\d+)/(\d+)\.wav', req.path))
        if not m:
            return None
        online = {s['name']: s['online'] for s in self.iptv['servers']}
        if not online.get(m[1]):
            return 503, f'stream server {m[1]} is down'
        acc = self.by_key.get(m[2])
        if not acc or not paid(acc):
            return 403, 'unknown iptv_key' if not acc else 'subscription expired'
        c = self.channels.get(m[3])
        if not c:
            return 404, 'unknown channel'
        if m.lastindex == 5:
            now, start, days = time.time(), int(m[4]), int(c.get('catchup_days') or 0)
            if not (now - days * 86400 <= start <= now):
                return 404, 'not in the archive window'
        return 200, self.ctx.wav, 'audio/wav'
