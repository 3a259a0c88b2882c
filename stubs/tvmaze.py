"""Stand-in for the TVmaze API (https://api.tvmaze.com, TvMazeProgrammeMetadataProvider.API_BASE), under /tvmaze:
  GET /tvmaze/search/shows?q=TITLE  -> [{score, show}] best first (matches name and akas)
  GET /tvmaze/shows/ID              -> show
  GET /tvmaze/shows/ID/akas         -> [{name, country}]
  GET /tvmaze/shows/ID/images       -> [{id, type, main, resolutions: {original: {url}, medium: {url}}}]
Shows come from data/tvmaze.json; images are the generated PNGs under /files/img/tvmaze/.
"""
import re

from mediathek import norm


def words(s):
    return set(re.findall(r'[a-z0-9]+', norm(s)))


class TvMaze:
    def __init__(self, ctx):
        self.base = ctx.base
        self.shows = {s['id']: s for s in ctx.load('tvmaze.json')['shows']}

    def img(self, sid, kind, size):
        return f'{self.base}/files/img/tvmaze/{sid}-{kind}-{size}.png'

    def show(self, s):
        return {'id': s['id'], 'url': f'{self.base}/tvmaze/shows/{s["id"]}', 'name': s['name'], 'type': 'Scripted',
                'language': s['language'], 'genres': s['genres'], 'status': 'Running', 'premiered': s['premiered'],
                'summary': s['summary'],
                'image': {'medium': self.img(s['id'], 'poster', 'medium'), 'original': self.img(s['id'], 'poster', 'original')}}

    def score(self, q, s):
        best = 0.0
        for name in [s['name']] + s['akas']:
            a, b = words(q), words(name)
            best = max(best, 1.0 if norm(q).strip() == norm(name) else len(a & b) / (len(a | b) or 1))
        return round(best, 3)

    def handle(self, req):
        p = req.path[len('/tvmaze'):]
        if p == '/search/shows':
            q = req.query.get('q', '')
            if not q.strip():
                return 400, {'name': 'Bad Request', 'message': 'Missing required parameters: "q"', 'status': 400}
            hits = sorted(((self.score(q, s), s) for s in self.shows.values()), key=lambda h: -h[0])
            return 200, [{'score': sc, 'show': self.show(s)} for sc, s in hits if sc > 0][:10]
        m = re.fullmatch(r'/shows/(\d+)(/akas|/images)?', p)
        s = self.shows.get(int(m[1])) if m else None
        if not s:
            return (404, {'name': 'Not Found', 'message': '', 'status': 404}) if m else None
        if m[2] == '/akas':
            return 200, [{'name': a, 'country': None} for a in s['akas']]
        if m[2] == '/images':
            return 200, [{'id': s['id'] * 10 + n, 'type': kind, 'main': n == 1,
                          'resolutions': {size: {'url': self.img(s['id'], kind, size)} for size in ('original', 'medium')}}
                         for n, kind in ((1, 'poster'), (2, 'background'))]
        return 200, self.show(s)
