#!/usr/bin/env python3
"""Stand-in for the app's update server, https://app.example/, on this machine.

    update_server.py STATE                  makes the settings below in the folder STATE, then exits
    update_server.py STATE FOLDER VERSION   also serves FOLDER as https://app.example/ on 127.0.0.1:443

STATE gets a self-signed certificate for app.example and the two JVM settings that point the app at
this server: hosts, for -Djdk.net.hosts.file, and truststore.p12 (password changeit), for
-Djavax.net.ssl.trustStore. Each file of FOLDER is served by its path, query strings ignored, and
anything else is a 404. app-bundle.txt is written from FOLDER's files on each request, under VERSION,
so a changed page becomes a newer bundle.
"""
import hashlib
import http.server
import os
import ssl
import subprocess
import sys

MEDIA = {"png", "jpg", "jpeg", "webp", "gif", "mp4", "woff2"}


def prepare(state):
    os.makedirs(state, exist_ok=True)
    cert, key, store = (os.path.join(state, name) for name in ("cert.pem", "key.pem", "truststore.p12"))
    if not os.path.exists(store):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=app.example", "-addext", "subjectAltName=DNS:app.example",
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "app.example", "-file", cert,
                        "-storetype", "PKCS12", "-storepass", "changeit", "-keystore", store],
                       check=True, capture_output=True)
    with open(os.path.join(state, "hosts"), "w") as hosts:
        hosts.write("127.0.0.1 app.example\n")
    return cert, key


def files(folder):
    """The bundle's files by path, as WebBundle lists them."""
    found = {}
    for top, _, names in os.walk(folder):
        for name in names:
            path = os.path.relpath(os.path.join(top, name), folder).replace(os.sep, "/")
            if path != "app-bundle.txt":
                found[path] = os.path.join(top, name)
    return found


def listing(folder, version):
    lines = ["#cava-bundle v=%s minApp=1" % version]
    for path, file in sorted(files(folder).items()):
        with open(file, "rb") as f:
            body = f.read()
        # Text is hashed with CRLF folded to LF, as WebBundle.sha256 does.
        text = path.rsplit(".", 1)[-1].lower() not in MEDIA
        digest = hashlib.sha256(body.replace(b"\r\n", b"\n") if text else body).hexdigest()
        lines.append("%s %d %s" % (digest, len(body), path))
    return ("\n".join(lines) + "\n").encode()


def serve(state, folder, version):
    cert, key = prepare(state)

    class Handler(http.server.BaseHTTPRequestHandler):
        def do_GET(self):
            path = self.path.split("?", 1)[0].lstrip("/")
            if path == "app-bundle.txt":
                body = listing(folder, version)
            else:
                file = files(folder).get(path)
                if not file:
                    self.send_error(404)
                    return
                with open(file, "rb") as f:
                    body = f.read()
            self.send_response(200)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(cert, key)
    server.socket = tls.wrap_socket(server.socket, server_side=True)
    print("serving %s as https://app.example/ version %s" % (folder, version), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    if len(sys.argv) == 2:
        prepare(sys.argv[1])
    elif len(sys.argv) == 4:
        serve(*sys.argv[1:])
    else:
        sys.exit(__doc__)
