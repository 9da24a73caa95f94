#!/usr/bin/env python3
"""Writes the site and region .dat files of this folder (binary layout read by
com.talbelix.ips.SiteData, all big-endian). Run: python3 make_data.py (in this folder).
Geometry, beacons and access points are listed in README.md beside it."""
import hashlib, math, struct

UUID = b"5A4BCFCE-174E-4BAC-A814-092E77F6B7E5"
# Earth field at the sites (uT): horizontal (north) part, vertical (down) part
B_H, B_DOWN = 35.0, 30.0

SITES = {
    85100001: dict(floors=[1, 2], box=(0, 240, -100, 0),
                   paths=[(1, 0, -49, 240, -49), (2, 80, 0, 80, -98)],
                   beacons=[(20, -49), (60, -49), (120, -49), (200, -49), (80, -15), (80, -85)],
                   aps=[(10, -45), (40, -53), (70, -45), (100, -53), (130, -45), (160, -53),
                        (190, -45), (220, -53), (84, -15), (76, -80)],
                   # steel in the floor: centre x, y, extra field along the vertical (uT), sigma
                   anomalies=[(40, -49, 25, 4), (150, -49, 25, 4), (80, -70, 25, 4)]),
    85100002: dict(floors=[1], box=(0, 180, 0, 200),
                   paths=[(1, 0, 159, 180, 159), (2, 89, 0, 89, 200)],
                   beacons=[(30, 159), (70, 159), (120, 159), (160, 159), (89, 60), (89, 120)],
                   aps=[(10, 155), (40, 163), (70, 155), (110, 163), (140, 155), (170, 163),
                        (93, 20), (85, 60), (93, 110), (85, 190)],
                   anomalies=[(40, 159, 25, 4), (140, 159, 25, 4), (89, 40, 25, 4)]),
}


def mac(prefix, site, region, n):
    return bytes([prefix[0], prefix[1], site, region, 0, n])


def rss(ax, ay, x, y):
    """Log-distance path loss: -40 dBm at 1 m, exponent 3.5 (heard up to about 27 m)."""
    return -40.0 - 35.0 * math.log10(max(1.0, math.hypot(ax - x, ay - y)))


def field(site, x, y):
    """World field (east, north, up) in uT: the Earth field plus the site's anomalies."""
    extra = sum(a * math.exp(-((x - cx) ** 2 + (y - cy) ** 2) / (2 * s * s))
                for cx, cy, a, s in SITES[site]["anomalies"])
    return 0.0, B_H, -(B_DOWN + extra)


def measures(b):
    """norm, north, up, inclination (rad, negative when the field points down, as
    SensorManager.getInclination gives it) of a world field vector."""
    e, n, u = b
    return math.sqrt(e * e + n * n + u * u), n, u, math.atan2(u, math.hypot(e, n))


def header(ident, box, sections):
    """Container: header, id, corners, index and the sections placed after the index."""
    x0, x1, y0, y1 = box
    body = struct.pack(">i8f", ident, x0, y1, x1, y1, x0, y0, x1, y0)
    n = len(sections)
    pos = 44 + len(body) + 8 + 5 * n
    table, data = b"", b""
    for kind, sec in sections:
        table += struct.pack(">Bi", kind, pos + len(data))
        data += sec
    body += struct.pack(">ii", 4 + 5 * n, n) + table + data
    key = hashlib.md5(body).hexdigest().encode().rjust(32, b"0")
    return struct.pack(">hhq", 1, 0x0100, 1700000000000) + key + body


def section(payload):
    return struct.pack(">i", len(payload)) + payload


def points_on(path, step):
    pid, bx, by, ex, ey = path
    length = math.hypot(ex - bx, ey - by)
    k = int(length // step)
    for i in range(k + 1):
        off = min(i * step, length)
        yield off, bx + (ex - bx) * off / length, by + (ey - by) * off / length


def fingerprint(site, region, x, y):
    out = b""
    vec = [(mac((0x0A, 0x1B), site % 100, region, n + 1), rss(ax, ay, x, y))
           for n, (ax, ay) in enumerate(SITES[site]["aps"])]
    vec = [(m, r) for m, r in vec if r > -90]
    out += struct.pack(">i", len(vec))
    for m, r in vec:
        out += m + struct.pack(">f", round(r))
    return out


def region_file(site, region):
    s = SITES[site]
    sid = site % 100
    # 0x01 BT: records, then the uuid table the app's BluetoothModel reads
    bt = struct.pack(">i", len(s["beacons"]))
    for n, (x, y) in enumerate(s["beacons"]):
        bt += mac((0xC0, 0x00), sid, region, n + 1) + struct.pack(">hhBfff", sid * 100 + region, n + 1, 0, -59, x, y)
    bt += struct.pack(">i", 1) + UUID + b"\x00"
    # 0x02 WIFI: coarse fingerprints every 20 m (class = path id), then detailed ones every 5 m
    coarse = [(p[0], x, y) for p in s["paths"] for _, x, y in points_on(p, 20)]
    wifi = struct.pack(">i", len(coarse))
    for pid, x, y in coarse:
        wifi += struct.pack(">Bff", pid, x, y) + fingerprint(site, region, x, y)
    wifi += struct.pack(">i", len(s["paths"]))
    for p in s["paths"]:
        pts = list(points_on(p, 5))
        wifi += struct.pack(">Bi", p[0], len(pts))
        for off, x, y in pts:
            wifi += struct.pack(">f", off) + fingerprint(site, region, x, y)
    # 0x03 MAGNETIC: a feature at each field peak along a path (norm trend +1, others 0)
    mag = struct.pack(">i", len(s["paths"]))
    for p in s["paths"]:
        feats = []
        for cx, cy, a, sg in s["anomalies"]:
            for off, x, y in points_on(p, 0.5):
                if abs(x - cx) < 0.26 and abs(y - cy) < 0.26:
                    nrm, north, up, inc = measures(field(site, x, y))
                    feats.append(struct.pack(">4f4B2f", nrm / 50, north / 50, up / 50,
                                             math.degrees(inc) / 50, 1, 0, 0, 0, x, y))
        mag += struct.pack(">Bi", p[0], len(feats)) + b"".join(feats)
    # 0x04 PATH: straight corridors 4 m wide
    pth = struct.pack(">i", len(s["paths"]))
    for pid, bx, by, ex, ey in s["paths"]:
        pth += struct.pack(">B5fB", pid, bx, by, ex, ey, 4, 1)
    # 0x05 MAGNETIC II: 3 clusters (plain floor, near steel, over steel), raster of 1 m cells,
    # row = |y|, column = x
    x0, x1, y0, y1 = s["box"]
    cent = []
    for extra in (0, 12, 25):
        nrm, north, up, inc = measures((0, B_H, -(B_DOWN + extra)))
        cent.append((nrm / 60, up / 60, abs(north) / 60, inc))
    mag2 = struct.pack(">i", len(cent))
    for i in range(4):
        mag2 += b"".join(struct.pack(">f", c[i]) for c in cent)
    rows, cols = max(abs(y0), abs(y1)) + 1, x1 + 1
    mag2 += struct.pack(">iif", rows, cols, 1.0)
    for r in range(rows):
        for c in range(cols):
            y = -r if y0 < 0 else r
            nrm, north, up, inc = measures(field(site, c, y))
            v = (nrm / 60, up / 60, abs(north) / 60, inc)
            best = min(range(3), key=lambda j: sum((v[i] - cent[j][i]) ** 2 for i in range(4)))
            mag2 += struct.pack(">i", best + 1)
    secs = [(1, section(bt)), (2, section(wifi)), (3, section(mag)), (4, section(pth))]
    if y0 < 0:  # the engine's magnetic II takes rows as -y, so the exhibition (y above 0) has none
        secs.append((5, section(mag2)))
    return header(region, s["box"], secs)


def site_file(site):
    s = SITES[site]
    f = len(s["floors"])
    topo = struct.pack(">i", f)
    grids = b""
    for floor in s["floors"]:
        topo += struct.pack(">BiBB", floor, 4 + 7 * f + len(grids), 1, 1)
        grids += struct.pack(">i", floor)   # one region per floor, region id = floor
    return header(site, s["box"], [(1, section(topo + grids))])


if __name__ == "__main__":
    for site, s in SITES.items():
        open("%08d.dat" % site, "wb").write(site_file(site))
        for region in s["floors"]:
            open("%08d%02d.dat" % (site, region), "wb").write(region_file(site, region))
