#!/usr/bin/env python3
"""Stand-in for the shop's API server (the real one is not available here).

Serves the app's endpoints (/api/app/*, /version.json, the documents, plan images, uploaded
images and hot-update files) from the data files in --data DIR, plus the stub-only endpoint
/stub/order_status that plays the operator's side of moving an order on.
Orders, taken numbers and uploads live in memory, so every start is clean.

Usage: python3 stubs/server.py [--port 8765] [--data stubs/data]
Python 3 standard library only; binds 127.0.0.1.
"""
import argparse
import base64
import binascii
import json
import os
import re
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

BATCH = 6
DOCS = ("terms.json", "agreement.json", "privacy.json", "help.json")
MIME = {".js": "application/javascript; charset=utf-8", ".css": "text/css; charset=utf-8",
        ".html": "text/html; charset=utf-8", ".json": "application/json; charset=utf-8",
        ".png": "image/png", ".jpg": "image/jpeg"}
SHOP_DETAIL = "https://m.cardshop.example/pages/detail/index?goods_id="
LIST_FIELDS = ("order_sn", "goods_name", "mobile", "select_mobile", "status", "create_time", "name", "address",
               "logistics_company", "logistics_no", "iccid", "fail_reason")


class Store:
    """Plans from products.json; orders, taken numbers, number cursors and uploads in memory."""

    def __init__(self, data_dir):
        self.dir = data_dir
        with open(os.path.join(data_dir, "products.json"), encoding="utf-8") as f:
            self.plans = json.load(f)
        self.by_id = {str(p["id"]): p for p in self.plans}
        self.lock = threading.Lock()
        self.orders = []
        self.taken = set()
        self.cursor = {}
        self.uploads = {}
        self.counter = 0

    def next_no(self):
        self.counter += 1
        return self.counter


def plan_item(p, base):
    return {"product_id": p["id"], "product_name": p["name"], "product_image": base + "/img/" + p["image"],
            "product_link": SHOP_DETAIL + str(p["id"]), "monthly": p["current_monthly"],
            "is_recommend": p["is_recommend"]}


def plan_detail(p, base):
    d = {k: p[k] for k in ("id", "name", "subtitle", "current_monthly", "original_monthly", "ltime", "top_up",
                           "operator", "current", "directional", "telephone", "age_range", "city_name",
                           "charge_description", "idcard_photo", "active_type")}
    d["product_image"] = base + "/img/" + p["image"]
    d["gsd_info"] = {"city_name": p["city_name"]}
    d["detail_images"] = [base + "/img/" + n for n in p["detail_images"]]
    d["product_link"] = SHOP_DETAIL + str(p["id"])
    return d


def plan_enriched(p):
    return {"id": p["id"], "benefit": p["benefit"], "benefitMonths": p["ltime"], "isLong": p["ltime"] >= 240,
            "location": p["location"], "shipProvinces": p["shipProvinces"], "monthly": p["current_monthly"],
            "flow": p["current"], "call": p["telephone"], "idcard_photo": p["idcard_photo"]}


def order_problem(store, o):
    """Returns the first problem with an order as a Chinese message, or None."""
    p = store.by_id.get(str(o.get("goods_id", "")))
    if p is None:
        return "套餐不存在或已下架"
    if not str(o.get("name") or "").strip():
        return "请填写姓名"
    if not re.fullmatch(r"1\d{10}", str(o.get("mobile") or "")):
        return "请填写正确的11位手机号"
    if not re.fullmatch(r"\d{17}[\dXx]", str(o.get("idcard") or "")):
        return "请填写正确的18位身份证号"
    if not str(o.get("address") or "").strip():
        return "请填写收货地址"
    if p["idcard_photo"] > 0:
        for key, label in (("idcard_front", "身份证人像面"), ("idcard_back", "身份证国徽面"), ("idcard_head", "免冠照")):
            if not str(o.get(key) or "").strip():
                return "请上传" + label
    sel = str(o.get("select_mobile") or "")
    if sel:
        if sel not in p.get("pool", []):
            return "所选号码不属于该套餐，请重新选号"
        if sel in store.taken:
            return "所选号码已被占用，请换一个"
    return None


class Handler(BaseHTTPRequestHandler):
    store = None

    def log_message(self, fmt, *args):
        pass  # quiet: a test that never reads stderr must not block the server

    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)

    def send(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def ok(self, data):
        self.send(200, {"success": True, "msg": "ok", "data": data})

    def fail(self, msg, code=200):
        self.send(code, {"success": False, "msg": msg})

    def data_file(self, *parts):
        path = os.path.join(self.store.dir, *parts)
        if not os.path.isfile(path):
            return None
        with open(path, "rb") as f:
            return f.read()

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        s = self.store
        if path == "/api/app/enriched":
            return self.ok([plan_enriched(p) for p in s.plans])
        if path == "/version.json" or path.lstrip("/") in DOCS:
            raw = self.data_file(path.lstrip("/"))
            if raw is None:
                return self.fail("文件不存在", 404)
            doc = json.loads(raw.decode("utf-8"))
            doc.setdefault("success", True)
            if str(doc.get("apk", "")).startswith("/"):
                doc["apk"] = self.base() + doc["apk"]
            return self.send(200, doc)
        m = re.fullmatch(r"/img/([\w-]+\.png)", path)
        if m:
            raw = self.data_file("img", m.group(1))
            return self.send(200, raw, MIME[".png"]) if raw is not None else self.fail("图片不存在", 404)
        m = re.fullmatch(r"/uploads/(\w+)\.jpg", path)
        if m:
            with s.lock:
                raw = s.uploads.get(m.group(1))
            return self.send(200, raw, MIME[".jpg"]) if raw is not None else self.fail("图片不存在", 404)
        name = path.lstrip("/")
        version = json.loads((self.data_file("version.json") or b"{}").decode("utf-8"))
        if name in version.get("files", []) and "/" not in name:
            raw = self.data_file("hot", name)
            if raw is not None:
                return self.send(200, raw, MIME.get(os.path.splitext(name)[1], "application/octet-stream"))
        self.fail("接口不存在", 404)

    def do_POST(self):
        path = self.path.split("?", 1)[0]
        try:
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            req = json.loads(body.decode("utf-8") or "{}", strict=False)
            if not isinstance(req, dict):
                raise ValueError
        except ValueError:
            return self.fail("请求格式错误")
        handler = {"/api/app/product": self.product, "/api/app/product_detail": self.product_detail,
                   "/api/app/get_card": self.get_card, "/api/app/upload_img": self.upload_img,
                   "/api/app/push_order": self.push_order, "/api/app/list_order": self.list_order,
                   "/stub/order_status": self.order_status}.get(path)
        if handler is None:
            return self.fail("接口不存在", 404)
        handler(req)

    def product(self, req):
        plans = self.store.plans
        try:
            page, size = max(1, int(req.get("page", 1))), max(1, int(req.get("page_size", 20)))
        except (TypeError, ValueError):
            return self.fail("分页参数错误")
        items = [plan_item(p, self.base()) for p in plans[(page - 1) * size:page * size]]
        self.ok({"items": items, "pageInfo": {"total": len(plans), "totalPage": (len(plans) + size - 1) // size,
                                              "currentPage": page}})

    def product_detail(self, req):
        p = self.store.by_id.get(str(req.get("product_id", "")))
        if p is None:
            return self.fail("套餐不存在")
        self.ok(plan_detail(p, self.base()))

    def get_card(self, req):
        s = self.store
        p = s.by_id.get(str(req.get("goods_id", "")))
        with s.lock:
            free = [n for n in (p or {}).get("pool", []) if n not in s.taken]
            if not free:
                return self.ok([])
            start = s.cursor.get(p["id"], 0) % len(free)
            s.cursor[p["id"]] = start + BATCH
            self.ok((free + free)[start:start + min(BATCH, len(free))])

    def upload_img(self, req):
        try:
            raw = base64.b64decode(re.sub(r"\s+", "", str(req.get("image") or "")), validate=True)
        except (binascii.Error, ValueError):
            raw = b""
        if not raw.startswith(b"\xff\xd8"):
            return self.fail("图片数据无效，请重新选择 JPEG 图片")
        s = self.store
        with s.lock:
            name = "img%d" % s.next_no()
            s.uploads[name] = raw
        self.ok({"url": self.base() + "/uploads/" + name + ".jpg"})

    def push_order(self, req):
        s = self.store
        with s.lock:
            problem = order_problem(s, req)
            if problem:
                return self.fail(problem)
            p = s.by_id[str(req["goods_id"])]
            sel = str(req.get("select_mobile") or "")
            order = {"order_sn": "SN%s%04d" % (time.strftime("%Y%m%d%H%M%S"), s.next_no() % 10000),
                     "goods_id": p["id"], "goods_name": p["name"], "name": str(req["name"]).strip(),
                     "mobile": str(req["mobile"]), "select_mobile": sel, "idcard": str(req["idcard"]),
                     "address": str(req["address"]).strip(), "qty": req.get("qty") or 1,
                     "status": "审核中", "create_time": time.strftime("%Y-%m-%d %H:%M:%S"),
                     "logistics_company": "", "logistics_no": "", "iccid": "", "fail_reason": ""}
            for key in ("idcard_front", "idcard_back", "idcard_head"):
                order[key] = str(req.get(key) or "")
            if sel:
                s.taken.add(sel)
            s.orders.append(order)
        self.ok({"order_sn": order["order_sn"]})

    def list_order(self, req):
        s = self.store
        mobile = str(req.get("mobile") or "")
        with s.lock:
            mine = [{k: o[k] for k in LIST_FIELDS} for o in reversed(s.orders) if o["mobile"] == mobile]
        self.ok({"list": mine})

    def order_status(self, req):
        s = self.store
        with s.lock:
            found = [o for o in s.orders if o["order_sn"] == req.get("order_sn")]
            if not found:
                return self.fail("订单不存在", 404)
            o = found[0]
            for key in ("status", "logistics_company", "logistics_no", "iccid", "fail_reason"):
                if key in req:
                    o[key] = str(req[key])
            self.ok({k: o[k] for k in LIST_FIELDS})


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the shop's API server")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", default=os.path.join(here, "data"))
    args = ap.parse_args()
    Handler.store = Store(os.path.abspath(args.data))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
