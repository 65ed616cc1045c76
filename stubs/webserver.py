# Stand-in for the app's own account/profile web server (www.accounts.example, www.userhub.example,
# www.profiles.example, profiles.example, www.helpdesk.example), which can't be had here.
# A small working replacement with real state: accounts, profiles and photos live in memory for the
# life of the process; uploaded photos are kept under target/stub-photos/ and served back by GET.
# Request parameters and STATUS codes follow the app's callers (activity/LoginActivity,
# activity/CuentaActivity, activity/ChatActivity, core/ProfileLoader, fragment/HelpFragment).
# Listens on port 443 (HTTPS, the app's calls; certificate made by stubs/run.sh under target/stub-tls/) and
# port 80 (the photo URLs it hands out); stubs/hosts maps the host names to 127.0.0.1. One log line per request.
# WEBSERVER_SUSPENDED=nick1,nick2 marks accounts as suspended (nothing in the app can do that).
import html, json, os, re, secrets, ssl, threading, time
from email.parser import BytesParser
from email import policy
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

PHOTOS = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'target', 'stub-photos')
TLS = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'target', 'stub-tls')
PHOTO_HOST = 'www.userhub.example'
NICK_RE = re.compile(r'[a-zA-Z_][a-zA-Z0-9^\-`\[\]{}|_\\]*')    # CuentaActivity register ~880
MAIL_RE = re.compile(r'[a-zA-Z0-9._-]+@[a-z]+\.+[a-z]+')         # CuentaActivity register ~881
MAX_PHOTO = 5 * 1024 * 1024
REG_LIMIT = 500         # registrations per client address per hour (reg_data STATUS 8)
SECRET = ('clave', 'pass1', 'pass2')
SUSPENDED = {n.strip().lower() for n in os.environ.get('WEBSERVER_SUSPENDED', '').split(',') if n.strip()}

accounts = {}           # nick.lower() -> {nick, clave, correo, alta, profile (dict or None)}
registrations = {}      # client address -> [times]
lock = threading.Lock()


def alta(since):
    """Time since sign-up as StringTranslator.translateAge reads it: 'N día(s)/mes(es)/año(s)'."""
    days = int((time.time() - since) // 86400)
    if days < 30:
        return '%d %s' % (days, 'día' if days == 1 else 'días')
    if days < 365:
        return '%d %s' % (days // 30, 'mes' if days // 30 == 1 else 'meses')
    return '%d %s' % (days // 365, 'año' if days // 365 == 1 else 'años')


def fields(a):
    p = a['profile'] or {}
    return {'NICK': a['nick'], 'PAIS': p.get('pais', ''), 'CIUDAD': p.get('ciudad', ''),
            'SEXO': p.get('sexo', ''), 'EDAD': p.get('edad', ''), 'FOTO': p.get('foto', ''),
            'ESTADO': p.get('estado', ''), 'FRASE': p.get('frase', ''), 'EMOTICON': p.get('emoticon', ''),
            'CONDICION': p.get('condicion', ''), 'ALTA': alta(a['alta'])}


def login(f):
    """cuenta.php codes (LoginActivity AccountLoginTask ~1008, LoginAndConnectTask ~1135, CuentaActivity
    LoginTask ~1172, LoadAccountTask ~1281; LoginAndConnectTask reads FOTO for 1/3/5 too):
    4 nick not registered, 2 wrong password, 6 suspended, 5 no profile yet, 3 profile off, 1 ok."""
    a = accounts.get(f.get('nombre', '').lower())
    if a is None:
        return 4, None
    if a['clave'] != f.get('clave', ''):
        return 2, a
    if a['nick'].lower() in SUSPENDED:
        return 6, a
    if a['profile'] is None:
        return 5, a
    return (3 if a['profile']['condicion'] == 'off' else 1), a


def owner(f, need_profile=True):
    """The account named by nombre/clave when it may act (cuenta STATUS 1/3, or 5 if no profile is
    needed); None otherwise. Those callers only test STATUS == 1, so any failure answers 0."""
    st, a = login(f)
    return a if st in (1, 3) or (st == 5 and not need_profile) else None


def drop_photo(a):
    name = a['profile'] and a['profile'].get('file')
    if name and os.path.exists(os.path.join(PHOTOS, name)):
        os.remove(os.path.join(PHOTOS, name))


def profile_from(f):
    """Fields posted by SaveDataTask/NewDataTask (CuentaActivity ~333, ~414)."""
    return {'pais': f.get('pais', ''), 'ciudad': f.get('ciudad', ''), 'sexo': f.get('sexo', ''),
            'edad': f.get('edad', ''), 'frase': f.get('comentarios', ''), 'estado': f.get('estado', ''),
            'emoticon': f.get('animo', '')}


def check(f, h):
    # CheckNickTask (LoginActivity ~900) / NickCheckTask (ChatActivity ~3924): 1 = registered
    return {'STATUS': 1 if f.get('nombre', '').lower() in accounts else 0}


def cuenta(f, h):
    st, a = login(f)
    return dict(fields(a), STATUS=st) if st in (1, 3, 5) else {'STATUS': st}


def reg_data(f, h):
    # RegisterTask (CuentaActivity ~1367): 1 ok, 2 nick taken, 3 nick not allowed, 4 e-mail in use,
    # 5 e-mail invalid, 6 e-mails differ, 7 password invalid, 8 too many from this device, 0 failed
    nick, clave, correo = f.get('nombre', ''), f.get('clave', ''), f.get('correo', '').lower()
    now, recent = time.time(), [t for t in registrations.get(h.client_address[0], []) if t > time.time() - 3600]
    if not nick or not clave or not correo:
        st = 0
    elif len(nick) < 4 or not NICK_RE.fullmatch(nick):
        st = 3
    elif nick.lower() in accounts:
        st = 2
    elif not MAIL_RE.fullmatch(correo):
        st = 5
    elif correo != f.get('correo2', '').lower():
        st = 6
    elif any(a['correo'] == correo for a in accounts.values()):
        st = 4
    elif len(clave) < 6:    # the app's own register rule (register ~880)
        st = 7
    elif len(recent) >= REG_LIMIT:
        st = 8
    else:
        accounts[nick.lower()] = {'nick': nick, 'clave': clave, 'correo': correo, 'alta': now, 'profile': None}
        registrations[h.client_address[0]] = recent + [now]
        st = 1
    return {'STATUS': st}


def new_data(f, h):
    # NewDataTask (CuentaActivity ~414): creates the profile of an account at cuenta STATUS 5
    a = owner(f, need_profile=False)
    if a is None or a['profile'] is not None:
        return {'STATUS': 0}
    a['profile'] = dict(profile_from(f), foto='', condicion='usuario')
    return {'STATUS': 1}


def save_data(f, h):
    # SaveDataTask (CuentaActivity ~333): edits an existing profile
    a = owner(f)
    if a is None:
        return {'STATUS': 0}
    a['profile'].update(profile_from(f))
    return {'STATUS': 1}


def upload(f, h):
    # UploadPhotoTask (CuentaActivity ~1006, codes ~1102): 1 ok, 2 too big, 3 not JPG/PNG, 4 no image received
    a, data = owner(f), f.get('fileToUpload', b'')
    if a is None:
        return {'STATUS': 0}
    if not data:
        return {'STATUS': 4}
    if len(data) > MAX_PHOTO:
        return {'STATUS': 2}
    ext = 'jpg' if data[:3] == b'\xff\xd8\xff' else 'png' if data[:8] == b'\x89PNG\r\n\x1a\n' else None
    if ext is None:
        return {'STATUS': 3}
    drop_photo(a)
    name = '%s.%s' % (secrets.token_hex(8), ext)
    os.makedirs(PHOTOS, exist_ok=True)
    with open(os.path.join(PHOTOS, name), 'wb') as out:
        out.write(data)
    a['profile'].update(file=name, foto='http://%s/app/fotos/%s' % (PHOTO_HOST, name))
    return {'STATUS': 1}


def change_pass(f, h):
    # ChangePasswordTask (CuentaActivity ~1546; the app's rule, changePassword ~936): 1 = changed
    a, p = owner(f, need_profile=False), f.get('pass1', '')
    if a is None or p != f.get('pass2') or len(p) < 5 or not NICK_RE.fullmatch(p):
        return {'STATUS': 0}
    a['clave'] = p
    return {'STATUS': 1}


def change_status(f, h):
    # ChangeStatusTask (CuentaActivity ~1605): status 'usuario' (enabled) or 'off' -> CONDICION
    a = owner(f)
    if a is None or f.get('status') not in ('usuario', 'off'):
        return {'STATUS': 0}
    a['profile']['condicion'] = f['status']
    return {'STATUS': 1}


def delete_profile(f, h):
    # DeleteProfileTask (CuentaActivity ~1670): account and profile go; the nick is free again
    a = owner(f, need_profile=False)
    if a is None:
        return {'STATUS': 0}
    drop_photo(a)
    del accounts[a['nick'].lower()]
    return {'STATUS': 1}


def delete_pic(f, h):
    # DeletePicTask (CuentaActivity ~1721): FOTO back to '' (AccountFragment, PhotoFragment and
    # ChatActivity.loadPhoto show the default picture for an empty FOTO)
    a = owner(f)
    if a is None:
        return {'STATUS': 0}
    drop_photo(a)
    a['profile'].update(file=None, foto='')
    return {'STATUS': 1}


def lost_pass(f, h):
    # RecoverPasswordTask (CuentaActivity ~1493, codes ~1522): 1 = nick and e-mail match (mail "sent"), 0 = not
    a = accounts.get(f.get('nombre', '').lower())
    if a is None or a['correo'] != f.get('email', '').lower():
        return {'STATUS': 0}
    print('  recovery mail for %s would go to %s' % (a['nick'], a['correo']), flush=True)
    return {'STATUS': 1}


def perfil(f, h):
    # ProfileLoader doInBackground (~241), codes onPostExecute (~286): 1 profile, 2 not registered, 3 no profile yet, 4 profile off, 5 suspended
    a = accounts.get(f.get('nick', '').lower())
    if a is None:
        return {'STATUS': 2}
    if a['nick'].lower() in SUSPENDED:
        return {'STATUS': 5}
    if a['profile'] is None:
        return {'STATUS': 3}
    if a['profile']['condicion'] == 'off':
        return {'STATUS': 4}
    out = dict(fields(a), STATUS=1)
    # ProfileLoader hands FOTO straight to Picasso, which refuses an empty path; '0' is the
    # no-photo mark AccountFragment also knows, and Picasso shows the error (default) image for it.
    out['FOTO'] = out['FOTO'] or '0'
    return out


HELP = '''<!DOCTYPE html><html lang="%s"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1"><title>Ayuda</title></head><body>
<h2>Ayuda</h2>
<h3>Entrar al chat</h3><p>Escribe un nick de al menos 4 letras, acepta las condiciones y pulsa conectar.
Si el nick está registrado, marca la casilla de contraseña y escríbela.</p>
<h3>Cuenta y perfil</h3><p>Desde el botón de cuenta puedes registrar tu nick, crear o editar tu perfil,
cambiar la foto, la contraseña, desactivar el perfil o borrar la cuenta.</p>
<h3>Comandos</h3><p>/join #sala, /part, /msg nick texto, /nick nuevo, /me acción, /quit.</p>
</body></html>'''

POST = {('www.accounts.example', '/app/check.php'): check, ('www.profiles.example', '/app/check.php'): check,
        ('www.accounts.example', '/app/cuenta.php'): cuenta, ('www.userhub.example', '/app/cuenta.php'): cuenta,
        ('www.userhub.example', '/app/reg_data.php'): reg_data, ('www.userhub.example', '/app/new_data.php'): new_data,
        ('www.userhub.example', '/app/save_data.php'): save_data, ('www.userhub.example', '/app/upload.php'): upload,
        ('www.userhub.example', '/app/change_pass.php'): change_pass,
        ('www.userhub.example', '/app/change_status.php'): change_status,
        ('www.userhub.example', '/app/delete_profile.php'): delete_profile,
        ('www.userhub.example', '/app/delete_pic.php'): delete_pic,
        ('www.userhub.example', '/mobile/lost_pass.php'): lost_pass}
GET = {('profiles.example', '/app/perfil.php'): perfil}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def body(self):
        if self.headers.get('Transfer-Encoding', '').lower() == 'chunked':   # OkHttp, unknown length
            data = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0], 16)
                data += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    return data
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def form(self, url):
        f = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if self.command != 'POST':
            return f
        data, ctype = self.body(), self.headers.get('Content-Type', '')
        if ctype.startswith('multipart/'):
            msg = BytesParser(policy=policy.HTTP).parsebytes(b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + data)
            for part in msg.iter_parts():
                payload = part.get_payload(decode=True) or b''
                f[part.get_param('name', header='content-disposition')] = \
                    payload if part.get_filename() else payload.decode('utf-8')
            return f
        f.update({k: v[0] for k, v in parse_qs(data.decode('utf-8'), keep_blank_values=True).items()})
        return f

    def handle_any(self):
        url = urlsplit(self.path)
        host = self.headers.get('Host', '').split(':')[0].lower()
        f = self.form(url)
        shown = {k: ('***' if k in SECRET else '<%d bytes>' % len(v) if isinstance(v, bytes) else v) for k, v in f.items()}
        route = (POST if self.command == 'POST' else GET).get((host, url.path))
        with lock:
            if route:
                ctype, out = 'application/json', json.dumps(route(f, self)).encode()
            elif self.command == 'GET' and (host, url.path) == ('www.helpdesk.example', '/help/index.php'):
                ctype, out = 'text/html; charset=utf-8', (HELP % html.escape(f.get('lang', 'es'))).encode()
            elif self.command == 'GET' and host == PHOTO_HOST and re.fullmatch(r'/app/fotos/\w+\.(jpg|png)', url.path) \
                    and os.path.exists(os.path.join(PHOTOS, url.path[11:])):
                ctype = 'image/jpeg' if url.path.endswith('jpg') else 'image/png'
                out = open(os.path.join(PHOTOS, url.path[11:]), 'rb').read()
            else:
                ctype, out = None, b'not found'
        print('%s %s %s %s -> %s' % (self.command, host, url.path, json.dumps(shown, ensure_ascii=False),
                                     out.decode() if ctype == 'application/json' else ctype or 404), flush=True)
        self.send_response(200 if ctype else 404)
        self.send_header('Content-Type', ctype or 'text/plain')
        self.send_header('Content-Length', str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    do_GET = do_POST = handle_any


if __name__ == '__main__':
    https = ThreadingHTTPServer(('0.0.0.0', 443), Handler)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(os.path.join(TLS, 'cert.pem'), os.path.join(TLS, 'key.pem'))
    https.socket = tls.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=https.serve_forever, daemon=True).start()
    ThreadingHTTPServer(('0.0.0.0', 80), Handler).serve_forever()
