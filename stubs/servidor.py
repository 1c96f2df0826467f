#!/usr/bin/env python3
"""Replacement for the servers the app talks to, which can't be had here: the recipe site
(http://recetas.example/, a WordPress JSON API) and the push backend (/appTF2014/getdevice.php).

The app reaches the site through this server as its HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort),
so each request line holds the absolute address; the push backend is reached directly through the
tiaflorita.servidorRegistro setting. Answers are computed from recetas.json beside this file.

    python3 stubs/servidor.py PORT [FILE]   # FILE gets one line per registration id received
"""
import json
import math
import os
import re
import sys
import unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SITIO = "http://recetas.example"
AQUI = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(AQUI, "recetas.json"), encoding="utf-8") as f:
    RECETAS = sorted(json.load(f), key=lambda r: r["date"], reverse=True)
IMAGENES = {"thumbnail": "miniatura.png", "full": "completa.png"}
REGISTROS = sys.argv[2] if len(sys.argv) > 2 else None


def normalizar(texto):
    """Lower case, without accents or tildes, without HTML tags."""
    texto = unicodedata.normalize("NFD", re.sub(r"<[^>]*>", " ", texto).lower())
    return "".join(c for c in texto if not unicodedata.combining(c))


def post(receta, campos):
    """The recipe as the API gives it, with only the fields asked for in include."""
    completo = {
        "id": receta["id"],
        "title": receta["title"],
        "content": receta["content"],
        "url": "%s/%s/" % (SITIO, receta["slug"]),
        "date": receta["date"],
        "thumbnail_images": {tam: {"url": "%s/imagenes/%d-%s.png" % (SITIO, receta["id"], tam)}
                             for tam in IMAGENES},
    }
    if "thumbnail" in campos:
        campos = campos + ["thumbnail_images"]
    return {k: v for k, v in completo.items() if not campos or k in campos}


def pagina(recetas, q, campos):
    count = int(q.get("count", ["10"])[0])
    page = int(q.get("page", ["1"])[0])
    trozo = recetas[(page - 1) * count:page * count]
    return {"status": "ok", "count": len(trozo), "count_total": len(recetas),
            "pages": math.ceil(len(recetas) / count), "posts": [post(r, campos) for r in trozo]}


def responder_api(ruta, q):
    campos = [c for c in q.get("include", [""])[0].split(",") if c]
    metodo = q["json"][0]
    if metodo == "get_posts":
        return pagina(RECETAS, q, campos)
    if metodo == "get_category_posts":
        categoria = int(q["category_id"][0])
        return pagina([r for r in RECETAS if categoria in r["categories"]], q, campos)
    if metodo == "get_search_results":
        terminos = [t for t in re.split(r"[+ ,]+", normalizar(q.get("search", [""])[0])) if t]
        return pagina([r for r in RECETAS
                       if all(t in normalizar(r["title"] + " " + r["content"]) for t in terminos)], q, campos)
    if metodo == "get_post":
        encontradas = [r for r in RECETAS if str(r["id"]) == q.get("post_id", [""])[0]]
    else:
        encontradas = [r for r in RECETAS if ruta.strip("/") == r["slug"]]
    if not encontradas:
        return {"status": "error", "error": "Not found."}
    return {"status": "ok", "post": post(encontradas[0], campos)}


class Manejador(BaseHTTPRequestHandler):
    def enviar(self, codigo, tipo, cuerpo):
        self.send_response(codigo)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(cuerpo)))
        self.end_headers()
        self.wfile.write(cuerpo)

    def do_GET(self):
        partes = urlsplit(self.path)
        q = parse_qs(partes.query)
        imagen = re.fullmatch(r"/imagenes/\d+-(\w+)\.png", partes.path)
        if "json" in q:
            cuerpo = json.dumps(responder_api(partes.path, q), ensure_ascii=False).encode("utf-8")
            self.enviar(200, "application/json; charset=utf-8", cuerpo)
        elif imagen and imagen.group(1) in IMAGENES:
            with open(os.path.join(AQUI, IMAGENES[imagen.group(1)]), "rb") as f:
                self.enviar(200, "image/png", f.read())
        else:
            self.enviar(404, "text/plain", b"not found")

    def do_POST(self):
        cuerpo = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        regid = parse_qs(cuerpo).get("regid", [""])[0]
        if urlsplit(self.path).path != "/appTF2014/getdevice.php" or not regid:
            self.enviar(400, "text/plain", b"regid missing")
            return
        if REGISTROS:
            with open(REGISTROS, "a", encoding="utf-8") as f:
                f.write(regid + "\n")
        self.enviar(200, "text/plain", b"ok")

    def log_message(self, formato, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Manejador).serve_forever()
