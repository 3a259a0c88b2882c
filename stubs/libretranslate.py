"""Stand-in for LibreTranslate: POST /translate (LibreTranslateProgrammeTranslator, base URL from the system
property zallerex.libretranslate_url). Request JSON (or form) {q, source ("auto" allowed), target, format};
answer {translatedText} (+ detectedLanguage for "auto"), errors as {error} with HTTP 400.
Translates word by word with the glossary in data/translate.json ("de>en"; the reverse pair is derived);
unknown words stay as they are; only the first letter's case is kept.
"""
import re


class LibreTranslate:
    def __init__(self, ctx):
        d = ctx.load('translate.json')
        self.pairs = {}
        for key, table in d.items():
            a, b = key.split('>')
            self.pairs[(a, b)] = table
            back = self.pairs.setdefault((b, a), {})
            for w, v in table.items():
                back.setdefault(v, w)

    def code(self, lang):
        lang = (lang or '').strip().lower()
        return lang.split('-')[0]

    def handle(self, req):
        if req.path != '/translate':
            return None
        if req.method != 'POST':
            return 405, {'error': 'use POST'}
        body = req.json() if isinstance(req.json(), dict) else req.form()
        q, src, tgt = str(body.get('q') or ''), self.code(body.get('source', 'auto')), self.code(body.get('target'))
        if not q.strip() or not tgt:
            return 400, {'error': 'Invalid request: missing q or target parameter'}
        out = {}
        if src == 'auto':
            counts = {}
            for (a, _), t in self.pairs.items():
                counts[a] = max(counts.get(a, 0), sum(w.lower() in t for w in re.findall(r'\w+', q)))
            src = max(counts, key=counts.get) if max(counts.values()) else 'en'
            out['detectedLanguage'] = {'confidence': 90.0 if counts.get(src) else 10.0, 'language': src}
        if src == tgt:
            return 200, dict(out, translatedText=q)
        table = self.pairs.get((src, tgt))
        if table is None:
            return 400, {'error': f'{src}>{tgt} is not supported'}
        text = re.sub(r'[^\W\d_]+', lambda m: table.get(m[0].lower(), m[0]), q)
        return 200, dict(out, translatedText=text[:1].upper() + text[1:] if q[:1].isupper() else text)
