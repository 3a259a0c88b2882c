"""Stand-in for the Mediathek part of the account server (via account_api.py): check_mediathek_lists,
_top_views, _popular, get_mediathek_search, _filter, _data, _post_data (read by MediathekStartParser,
MediathekFilterParser, MediathekPostParser). Catalogue: data/mediathek.json, items plus compact classics
(title|original_title|year|categories|countries|views). Pages of 50: the app takes >49 items as "next page".
get_mediathek_data `value`: tokens split by space , ; | & : s<key> section, g<key> category, c<key> country
(MediathekFilterPopupColumn's prefixes), y<year>, v<vo key>, optional : or = after the letter; other words
are text. Keys of one group OR, groups AND. order_by: added_at|date, title, name, release_date|year,
popularity|views, rating, imdb_rating, kinopoisk_rating|kp_rating; order_art asc|ascending, else desc
(default desc; title/name asc). Links: /files/vod/<id>/.../[q1,q2].wav (the app fills in the quality).
"""
import datetime, re, unicodedata

QUALITIES = {'SD': [360], '720p': [360, 720], '1080p': [360, 720, 1080], '4K': [360, 720, 1080, 2160]}
SORT = {'added_at': lambda i: i['added'], 'title': lambda i: norm(i['title']),
        'name': lambda i: norm(i['original_title']), 'release_date': lambda i: i['year'],
        'popularity': lambda i: i['views'], 'rating': lambda i: i['rating'],
        'imdb_rating': lambda i: i['imdb'][0], 'kinopoisk_rating': lambda i: i['kp'][0]}
SORT.update(date=SORT['added_at'], year=SORT['release_date'], views=SORT['popularity'], kp_rating=SORT['kinopoisk_rating'])


def norm(s):
    return unicodedata.normalize('NFKD', s).encode('ascii', 'ignore').decode().lower()


def slug(s):
    return re.sub(r'[^a-z0-9]+', '-', norm(s)).strip('-')


def ok(**kw):
    return dict(state='ok', **kw)


class Catalogue:
    def __init__(self, ctx):
        d = ctx.load('mediathek.json')
        self.base, self.size = ctx.base, d['page_size']
        self.groups = {k: d[k] for k in ('sections', 'categories', 'countries')}
        items = list(d['items'])
        first = datetime.date.fromisoformat(d['classics_added_from'])
        for n, line in enumerate(d['classics']):
            t, o, y, c, k, v = line.split('|')
            items.append({'id': 101 + n, 'title': t, 'original_title': o or t, 'year': int(y), 'views': int(v),
                          'categories': [int(x) for x in c.split()], 'countries': [int(x) for x in k.split()],
                          'added': (first + datetime.timedelta(days=n)).isoformat(), 'quality': 'SD',
                          'translations': ['Original'], 'story': f'Ein Klassiker aus dem Jahr {y}.'})
        for i in items:
            for key, default in (('section', 1), ('actors', []), ('directors', []), ('rate', [0, 0]),
                                 ('imdb', [0, 0]), ('kp', [0, 0]), ('duration', 0), ('original_title', i['title'])):
                i.setdefault(key, default)
            i['alt_name'] = slug(i['original_title'])
            i['rating'] = i['rate'][0] - i['rate'][1]
        self.items, self.by_id = items, {i['id']: i for i in items}
        self.vo = {slug(t): t for i in items for t in i['translations']}

    # --- item shapes -------------------------------------------------------------------------
    def names(self, group, keys):
        return [self.groups[group][str(k)] for k in keys]

    def series(self, i):
        if 'seasons' not in i:
            return {}
        s = max(i['seasons'], key=int)
        return {'serial_stats': {'post_id': str(i['id']), 'status': '1', 'comment': '', 'status_text': i['status_text']},
                'last_episode': {'post_id': str(i['id']), 'season': s, 'episode': str(i['seasons'][s]),
                                 'translation': i['translations'][0], 'date': i['added']}}

    def summary(self, i):
        out = {'id': i['id'], 'section': i['section'], 'alt_name': i['alt_name'], 'title': i['title'],
               'original_title': i['original_title'], 'year': i['year'], 'date': i['added'] + ' 12:00:00',
               'date_atom': i['added'] + 'T12:00:00+00:00', 'poster': f'{self.base}/files/img/poster/{i["id"]}.png',
               'countries': self.names('countries', i['countries']),
               'categories': self.names('categories', i['categories']), 'quality': i['quality'],
               'rating': i['rating'], 'actors': i['actors'], 'favorited': False, 'watch_later': False}
        out.update(self.series(i))
        return out

    def link(self, i, part, translation):
        qs = ','.join(map(str, QUALITIES[i['quality']]))
        return f'{self.base}/files/vod/{i["id"]}/{part}/{slug(translation)}/[{qs}].wav'

    def detail(self, i):
        out = self.summary(i)
        ts = i['translations']
        links = {'trailer': [{'link': self.link(i, 'trailer', t), 'translation': t} for t in ts] if i.get('trailer') else []}
        if 'seasons' in i:
            links['playlist'] = {s: {t: {str(e): {'link': self.link(i, f's{s}e{e}', t), 'qualities': QUALITIES[i['quality']],
                                                   'wd': '0'} for e in range(1, n + 1)} for t in ts}
                                 for s, n in i['seasons'].items()}
        else:
            links['movie'] = [{'link': self.link(i, 'movie', t), 'translation': t, 'wd': '0'} for t in ts]
        related = sorted((o for o in self.items if o is not i and set(o['categories']) & set(i['categories'])),
                         key=lambda o: (-len(set(o['categories']) & set(i['categories'])), -o['views']))[:6]
        out.update(year_end=i.get('year_end', 0), duration=i['duration'], directors=i['directors'],
                   found_actors=[{'id': n + 1, 'name': a, 'original_name': a} for n, a in enumerate(i['actors'])],
                   short_story=i['story'], player_links=links, imdb_rating=i['imdb'][0], imdb_votes=i['imdb'][1],
                   kp_rating=i['kp'][0], kp_votes=i['kp'][1], rip='WEB-DL', rate_p=i['rate'][0], rate_n=i['rate'][1],
                   relates=[{'id': o['id'], 'title': o['title'], 'poster': f'{self.base}/files/img/poster/{o["id"]}.png',
                             'category': self.names('categories', o['categories'][:1])[0], 'year': o['year'],
                             'alt_name': o['alt_name']} for o in related],
                   screenshots=[f'{self.base}/files/img/shot/{i["id"]}-{n}.png' for n in (1, 2, 3)])
        return out

    def has_stream(self, item_id, quality):
        i = self.by_id.get(item_id)
        return bool(i) and quality in QUALITIES[i['quality']]

    # --- actions -----------------------------------------------------------------------------
    def page(self, items, f):
        p = int(f['page']) if f.get('page', '').isdigit() and int(f['page']) > 0 else 1
        return ok(page=p, items=[self.summary(i) for i in items[(p - 1) * self.size:p * self.size]])

    def ordered(self, items, by='added_at', art=''):
        key = SORT.get(by.lower(), SORT['added_at'])
        asc = art.lower() in ('asc', 'ascending') if art else by.lower() in ('title', 'name')
        return sorted(items, key=lambda i: (key(i), i['id']), reverse=not asc)

    def text_match(self, i, words):
        hay = norm(' '.join([i['title'], i['original_title'], i['alt_name']] + i['actors'] + i['directors']))
        return all(w in hay for w in words)

    def lists(self, f):
        return self.page(self.ordered(self.items), f)

    def top_views(self, f):
        return ok(items=[self.summary(i) for i in self.ordered(self.items, 'views')[:10]])

    def popular(self, f):
        return ok(items=[self.summary(i) for i in self.ordered(self.items, 'rating')[:10]])

    def search(self, f):
        q = norm(f.get('value', ''))
        hits = [i for i in self.ordered(self.items) if q.split() and self.text_match(i, q.split())]
        rank = lambda i: (norm(i['title']) != q, not norm(i['title']).startswith(q), q not in norm(i['title']))  # noqa: E731
        return self.page(sorted(hits, key=rank), f)

    def filters(self, f):
        years = sorted({i['year'] for i in self.items}, reverse=True)
        return ok(items=dict(self.groups, years={str(y): str(y) for y in years}, vo=self.vo))

    def data(self, f):
        want, words = {}, []
        keys = {'s': self.groups['sections'], 'g': self.groups['categories'], 'c': self.groups['countries'],
                'y': {str(i['year']) for i in self.items}, 'v': self.vo}
        for tok in re.split(r'[\s,;|&]+', f.get('value', '')):
            m = re.fullmatch(r'([sgcyv])[:=]?([\w-]+)', tok)
            if m and m[2] in keys[m[1]]:
                want.setdefault(m[1], set()).add(m[2])
            elif tok:
                words.append(norm(tok))
        have = lambda i: {'s': {str(i['section'])}, 'g': set(map(str, i['categories'])),  # noqa: E731
                          'c': set(map(str, i['countries'])), 'y': {str(i['year'])},
                          'v': {slug(t) for t in i['translations']}}
        hits = [i for i in self.items if self.text_match(i, words) and all(have(i)[g] & v for g, v in want.items())]
        return self.page(self.ordered(hits, f.get('order_by') or 'added_at', f.get('order_art', '')), f)

    def post(self, f):
        i = self.by_id.get(int(f['value'])) if f.get('value', '').isdigit() else None
        return ok(items=self.detail(i)) if i else {'state': 'err', 'otp': 'not_found'}
