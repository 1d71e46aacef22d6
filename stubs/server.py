#!/usr/bin/env python3
"""Stand-in for the app's server (user.php, feedback.php, ef.php, video.php, v.json and media files).

Written from the app's own calls, for running the app and its tests on this machine. The catalogue
(effect categories and effects, video columns and videos, the version file, the media list) is read
from the plain files in stubs/data; what users do (accounts, tokens, feedback) is kept in the state
folder, where a v.json of its own replaces the published version file. Every answer uses the app's
envelope {"code", "message", "data"}; URLs in the data that start with "/" are made absolute against
the address the request came to.

    python3 stubs/server.py [--port 8765] [--state DIR]

It listens on 127.0.0.1 only and prints "listening on PORT" once it is ready (--port 0 picks a free port).
"""
import argparse, hashlib, json, math, os, secrets, struct, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, 'data')
ACCESS_TTL = 3600            # seconds an access token lives
REFRESH_TTL = 30 * 24 * 3600  # seconds a refresh token lives


def load(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        return json.load(f)


class State:
    """Users, tokens and feedback, kept in one JSON file in the state folder."""

    def __init__(self, folder):
        os.makedirs(folder, exist_ok=True)
        self.path = os.path.join(folder, 'state.json')
        self.lock = threading.Lock()
        self.data = {'users': {}, 'access': {}, 'refresh': {}, 'feedback': []}
        if os.path.exists(self.path):
            with open(self.path, encoding='utf-8') as f:
                self.data.update(json.load(f))

    def save(self):
        tmp = self.path + '.tmp'
        with open(tmp, 'w', encoding='utf-8') as f:
            json.dump(self.data, f, ensure_ascii=False, indent=1)
        os.replace(tmp, self.path)

    @staticmethod
    def hash(password, salt):
        return hashlib.sha256((salt + password).encode('utf-8')).hexdigest()

    def issue(self, username):
        now = time.time()
        access, refresh = secrets.token_hex(16), secrets.token_hex(16)
        self.data['access'][access] = {'user': username, 'expires': now + ACCESS_TTL}
        self.data['refresh'][refresh] = {'user': username, 'expires': now + REFRESH_TTL}
        return {'accessToken': access, 'refreshToken': refresh,
                'accessTokenExpiresInSeconds': ACCESS_TTL, 'refreshTokenExpiresInSeconds': REFRESH_TTL}

    def user_of(self, access):
        entry = self.data['access'].get(access or '')
        return entry['user'] if entry and entry['expires'] > time.time() else None


class Handler(BaseHTTPRequestHandler):
    server_version = 'JumaiStandIn/1.0'

    def log_message(self, fmt, *args):
        if self.server.verbose:
            super().log_message(fmt, *args)

    # ---- plumbing ----
    def params(self):
        query = {k: v[-1] for k, v in parse_qs(urlparse(self.path).query).items()}
        if self.command == 'POST':
            length = int(self.headers.get('Content-Length') or 0)
            body = self.rfile.read(length).decode('utf-8')
            query.update({k: v[-1] for k, v in parse_qs(body, keep_blank_values=True).items()})
        return query

    def base(self):
        return 'http://' + (self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_port)

    def absolute(self, value):
        if isinstance(value, dict):
            return {k: self.absolute(v) for k, v in value.items()}
        if isinstance(value, list):
            return [self.absolute(v) for v in value]
        if isinstance(value, str) and value.startswith('/'):
            return self.base() + value
        return value

    def send(self, status, payload, content_type='application/json; charset=utf-8'):
        body = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def ok(self, data, message='success'):
        self.send(200, {'code': 200, 'message': message, 'data': self.absolute(data)})

    def fail(self, code, message, status=200):
        self.send(status, {'code': code, 'message': message, 'data': None})

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        path = urlparse(self.path).path
        handlers = {'/user.php': self.user, '/feedback.php': self.feedback, '/ef.php': self.effects,
                    '/video.php': self.video, '/v.json': self.version}
        try:
            if path in handlers:
                handlers[path](self.params())
            elif path.startswith('/media/'):
                self.media(path[len('/media/'):])
            else:
                self.fail(404, 'not found', 404)
        except Exception as e:  # a bad parameter answers 400 with its reason
            self.fail(400, 'bad request: %s' % e, 400)

    # ---- user.php ----
    def user(self, p):
        state, action = self.server.state, p.get('action')
        with state.lock:
            users = state.data['users']
            if action in ('login', 'register'):
                name, password = p.get('username', '').strip(), p.get('password', '')
                if not name or not password:
                    return self.fail(400, '用户名和密码不能为空')
                if action == 'register':
                    if name in users:
                        return self.fail(409, '用户名已存在')
                    salt = secrets.token_hex(8)
                    users[name] = {'salt': salt, 'hash': State.hash(password, salt),
                                   'promoCode': p.get('promo_code', ''), 'createdAt': time.strftime('%Y-%m-%d %H:%M:%S')}
                else:
                    user = users.get(name)
                    if not user or State.hash(password, user['salt']) != user['hash']:
                        return self.fail(401, '用户名或密码错误')
                tokens = state.issue(name)
                state.save()
                return self.ok(dict(tokens, user={'username': name}))
            if action == 'refresh_token':
                entry = state.data['refresh'].pop(p.get('token', ''), None)
                if not entry or entry['expires'] <= time.time():
                    state.save()
                    return self.fail(401, 'refresh token 无效或已过期', 401)
                tokens = state.issue(entry['user'])
                state.save()
                return self.ok(tokens)
            if action == 'logout':
                user = state.user_of(p.get('token'))
                if not user:
                    return self.fail(401, 'token 无效', 401)
                for kind in ('access', 'refresh'):
                    state.data[kind] = {t: e for t, e in state.data[kind].items() if e['user'] != user}
                state.save()
                return self.ok({'loggedOut': True})
            if action == 'get_profile':
                user = state.user_of(p.get('token'))
                if not user:
                    return self.fail(401, 'token 无效', 401)
                return self.ok({'username': user, 'createdAt': users[user]['createdAt']})
        self.fail(400, 'unknown action: %s' % action)

    # ---- feedback.php ----
    def feedback(self, p):
        if p.get('action') != 'submit_feedback':
            return self.fail(400, 'unknown action')
        if p.get('feedback_type') not in ('problem', 'suggestion', 'other'):
            return self.fail(400, '反馈类型无效')
        if not p.get('title', '').strip() or not p.get('description', '').strip():
            return self.fail(400, '标题和内容不能为空')
        state = self.server.state
        with state.lock:
            entry = {'id': len(state.data['feedback']) + 1, 'type': p['feedback_type'], 'title': p['title'],
                     'description': p['description'], 'contact': p.get('contact_info', ''),
                     'user': state.user_of(p.get('token')), 'time': time.strftime('%Y-%m-%d %H:%M:%S')}
            state.data['feedback'].append(entry)
            state.save()
        self.ok({'id': entry['id']})

    # ---- ef.php ----
    def effects(self, p):
        catalogue = load('effects.json')
        action = p.get('action')
        if action == 'get_effect_categories':
            return self.ok(catalogue['categories'])
        if action == 'get_effect_list':
            items = catalogue['effects']
            if p.get('category_id'):
                items = [e for e in items if e['category_id'] == p['category_id']]
            if p.get('keyword'):
                items = [e for e in items if p['keyword'].lower() in e['name'].lower()]
            names = {c['id']: c['name'] for c in catalogue['categories']}
            items = [dict({k: v for k, v in e.items() if k != 'category_id'}, category=names[e['category_id']]) for e in items]
            return self.ok(page_of(items, p))
        self.fail(400, 'unknown action: %s' % action)

    # ---- video.php ----
    def video(self, p):
        catalogue = load('videos.json')
        action = p.get('action')
        columns = {c['id']: c['name'] for c in catalogue['columns']}
        videos = [dict(v, columnName=columns.get(v['columnId'])) for v in catalogue['videos']]
        if action == 'get_columns':
            return self.ok(catalogue['columns'])
        if action == 'get_video_list':
            if p.get('column_id'):
                videos = [v for v in videos if v['columnId'] == int(p['column_id'])]
            key = {'created_at': 'createdAt', 'view_count': 'viewCount', 'title': 'title'}.get(p.get('order_by', 'created_at'), 'createdAt')
            videos.sort(key=lambda v: v[key], reverse=p.get('order_direction', 'DESC').upper() == 'DESC')
            return self.ok(page_of(videos, p))
        if action == 'get_video_detail':
            match = [v for v in videos if v['id'] == p.get('video_id')]
            return self.ok(match[0]) if match else self.fail(404, '视频不存在')
        self.fail(400, 'unknown action: %s' % action)

    # ---- v.json (no envelope) and media ----
    def version(self, p):
        # a version published into the state folder (state/v.json) replaces the one in data/
        published = os.path.join(self.server.state_dir, 'v.json')
        if os.path.isfile(published):
            with open(published, encoding='utf-8') as f:
                info = json.load(f)
        else:
            info = load('v.json')
        self.send(200, json.dumps(self.absolute(info), ensure_ascii=False).encode('utf-8'))

    def media(self, name):
        real = os.path.join(HERE, 'media', os.path.basename(name))
        if os.path.isfile(real):
            with open(real, 'rb') as f:
                return self.send(200, f.read(), 'application/octet-stream')
        spec = load('media.json').get(name)
        if spec is None:
            return self.fail(404, 'no such file', 404)
        if spec['kind'] == 'tone':
            return self.send(200, tone(spec['hz'], spec['ms']), 'audio/wav')
        # any other kind: the given number of bytes, a repeating pattern named after the file
        pattern = (name + '\n').encode('utf-8')
        self.send(200, (pattern * (spec['size'] // len(pattern) + 1))[:spec['size']], spec.get('type', 'application/octet-stream'))


def page_of(items, p):
    page, limit = max(1, int(p.get('page', 1))), max(1, int(p.get('limit', 20)))
    return {'total': len(items), 'page': page, 'limit': limit, 'list': items[(page - 1) * limit:page * limit]}


def tone(hz, ms, rate=8000):
    """A mono 16-bit PCM WAV file with a sine tone."""
    n = rate * ms // 1000
    samples = b''.join(struct.pack('<h', int(12000 * math.sin(2 * math.pi * hz * i / rate))) for i in range(n))
    return b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16) \
        + b'data' + struct.pack('<I', len(samples)) + samples


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument('--port', type=int, default=8765)
    ap.add_argument('--state', default=os.path.join(HERE, 'state'))
    ap.add_argument('--verbose', action='store_true')
    args = ap.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.state, server.state_dir, server.verbose = State(args.state), args.state, args.verbose
    print('listening on %d' % server.server_port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
