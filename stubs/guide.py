"""Programme data behind two stand-ins:
  - the XMLTV guide at /files/epg.xml.gz (what EpgDownloader fetches from iptv_epg_url or from a playlist's
    url-tvg): gzip made at request time, sent as a plain body without Content-Encoding;
  - the per-channel answer of the account server's getEPGData (EpgServerRepository): start/stop in Unix
    seconds, title, desc, title_lang, desc_lang.
Source: data/epg.xml, a plain XMLTV file for one reference day. Its programmes are shifted onto the
current date and repeated for today-2 ... today+2 (UTC days), so there is a past (catch-up) and a future.
"""
import datetime, gzip, xml.etree.ElementTree as ET

UTC = datetime.timezone.utc
FMT = '%Y%m%d%H%M%S %z'
DAYS = range(-2, 3)


def parse_time(s):
    return int(datetime.datetime.strptime(s.strip(), FMT).timestamp())


class Guide:
    def __init__(self, ctx):
        root = ET.fromstring(ctx.load('epg.xml'))
        self.channels = {c.get('id'): c.findtext('display-name', '') for c in root.iter('channel')}
        rows = []
        for p in root.iter('programme'):
            t, d = p.find('title'), p.find('desc')
            rows.append([p.get('channel'), parse_time(p.get('start')), parse_time(p.get('stop')),
                         t.text if t is not None else '', t.get('lang', '') if t is not None else '',
                         d.text if d is not None else '', d.get('lang', '') if d is not None else ''])
        ref = datetime.datetime.fromtimestamp(min(r[1] for r in rows), UTC)
        ref = int(ref.replace(hour=0, minute=0, second=0).timestamp())
        self.rows = [[r[0], r[1] - ref, r[2] - ref] + r[3:] for r in rows]  # times relative to the day
        self.day, self.cache = None, []

    def programmes(self):
        today = datetime.datetime.now(UTC).date()
        if self.day != today:
            midnight = int(datetime.datetime(today.year, today.month, today.day, tzinfo=UTC).timestamp())
            self.cache = sorted(([r[0], midnight + d * 86400 + r[1], midnight + d * 86400 + r[2]] + r[3:]
                                 for d in DAYS for r in self.rows), key=lambda r: (r[0], r[1]))
            self.day = today
        return self.cache

    def for_channel(self, epg_id):
        if epg_id not in self.channels:
            return None
        return [{'start': r[1], 'stop': r[2], 'title': r[3], 'title_lang': r[4], 'desc': r[5], 'desc_lang': r[6]}
                for r in self.programmes() if r[0] == epg_id]

    def xmltv(self):
        tv = ET.Element('tv', {'generator-info-name': 'zallerex-stubs'})
        for cid, name in self.channels.items():
            ET.SubElement(ET.SubElement(tv, 'channel', id=cid), 'display-name').text = name
        fmt = lambda s: datetime.datetime.fromtimestamp(s, UTC).strftime(FMT)  # noqa: E731
        for ch, start, stop, title, tl, desc, dl in self.programmes():
            p = ET.SubElement(tv, 'programme', start=fmt(start), stop=fmt(stop), channel=ch)
            ET.SubElement(p, 'title', lang=tl).text = title
            ET.SubElement(p, 'desc', lang=dl).text = desc
        return b'<?xml version="1.0" encoding="UTF-8"?>\n' + ET.tostring(tv, encoding='unicode').encode()

    def xmltv_gz(self):
        return gzip.compress(self.xmltv(), mtime=0)
