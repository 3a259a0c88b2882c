"""Stand-in for the YouTube Data API v3 (https://www.googleapis.com/youtube/v3/..., YouTubeTrailerRepository)
and for the IFrame player script (https://www.youtube.com/iframe_api, the page in YouTubeTrailerSupport.kt):
  GET /youtube/v3/search?part=snippet&type=video&q=...&maxResults=N&relevanceLanguage=xx&key=K
      -> {items: [{id: {kind, videoId}, snippet: {title, description, channelTitle, thumbnails}}]}
  GET /youtube/v3/videos?part=snippet&id=a,b&key=K
      -> {items: [{id, snippet: {title, description, channelTitle, defaultLanguage, defaultAudioLanguage}}]}
  GET /youtube/iframe_api -> a small YT.Player that plays nothing but reports ready/progress/state.
Videos come from data/youtube.json. A missing key gives 403 as on the real API.
"""
import json, re

from mediathek import norm

PLAYER_JS = """// Stand-in for https://www.youtube.com/iframe_api: a YT.Player that plays nothing.
(function () {
  var durations = %s;
  function Player(id, o) {
    var p = this, t = 0, st = -1, d = durations[o.videoId] || 60, ev = o.events || {};
    function set(x) { st = x; if (ev.onStateChange) ev.onStateChange({target: p, data: x}); }
    p.getDuration = function () { return d; }; p.getCurrentTime = function () { return t; };
    p.getPlayerState = function () { return st; }; p.setPlaybackQuality = function () {};
    p.playVideo = function () { set(1); }; p.pauseVideo = function () { set(2); };
    p.seekTo = function (s) { t = Math.max(0, Math.min(d, Number(s) || 0)); };
    setInterval(function () { if (st === 1 && (t += 0.5) >= d) { t = d; set(0); } }, 500);
    setTimeout(function () { if (ev.onReady) ev.onReady({target: p}); }, 0);
  }
  window.YT = {Player: Player, PlayerState: {ENDED: 0, PLAYING: 1, PAUSED: 2, BUFFERING: 3, CUED: 5}};
  setTimeout(function () { if (window.onYouTubeIframeAPIReady) onYouTubeIframeAPIReady(); }, 0);
})();
"""


def words(s):
    return set(re.findall(r'[a-z0-9]+', norm(s)))


class YouTube:
    def __init__(self, ctx):
        self.base = ctx.base
        self.videos = {v['id']: v for v in ctx.load('youtube.json')['videos']}

    def snippet(self, v):
        thumbs = {k: {'url': f'{self.base}/files/img/yt/{v["id"]}-{k}.png'} for k in ('default', 'medium', 'high')}
        return {'publishedAt': '2024-01-01T00:00:00Z', 'channelId': 'UC' + norm(v['channelTitle'])[:20],
                'title': v['title'], 'description': v['description'], 'thumbnails': thumbs,
                'channelTitle': v['channelTitle'], 'liveBroadcastContent': 'none'}

    def handle(self, req):
        p, q = req.path[len('/youtube'):], req.query
        if p == '/iframe_api':
            return 200, PLAYER_JS % json.dumps({k: v['seconds'] for k, v in self.videos.items()}), 'text/javascript'
        if p not in ('/v3/search', '/v3/videos'):
            return None
        if not q.get('key', '').strip():
            return 403, {'error': {'code': 403, 'message': 'The request is missing a valid API key.'}}
        if p == '/v3/videos':
            ids = q.get('id', '').split(',')
            items = [{'kind': 'youtube#video', 'id': i, 'snippet': dict(self.snippet(v), defaultLanguage=v['lang'],
                                                                          defaultAudioLanguage=v['lang'])}
                     for i in ids if (v := self.videos.get(i.strip()))]
            return 200, {'kind': 'youtube#videoListResponse', 'items': items}
        want, lang = words(q.get('q', '')), q.get('relevanceLanguage', '')
        scored = []
        for v in self.videos.values():
            hit = len(want & words(v['title'] + ' ' + v['description']))
            if hit:
                scored.append((hit + (v['lang'] == lang), v))
        scored.sort(key=lambda s: -s[0])
        n = int(q['maxResults']) if q.get('maxResults', '').isdigit() else 5
        items = [{'kind': 'youtube#searchResult', 'id': {'kind': 'youtube#video', 'videoId': v['id']},
                  'snippet': self.snippet(v)} for _, v in scored[:n]]
        return 200, {'kind': 'youtube#searchListResponse',
                     'pageInfo': {'totalResults': len(scored), 'resultsPerPage': n}, 'items': items}
