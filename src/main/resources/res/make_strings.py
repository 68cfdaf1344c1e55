# Writes strings.dat (GSTR, read by game.StringManager) from strings.txt beside this file, or
# with two arguments a language pack: make_strings.py SOURCE.txt PACK.dat
import os, struct, sys
here = os.path.dirname(os.path.abspath(__file__))
source, target = sys.argv[1:3] if len(sys.argv) > 2 else (os.path.join(here, "strings.txt"), os.path.join(here, "strings.dat"))
meta, texts, voices, languages = {}, {}, [], []
for line in open(source, encoding="utf-8"):
    line = line.rstrip("\n")
    if not line or line.startswith("#"):
        continue
    key, text = line.split("\t", 1)
    if key == "voice":                 # voice<TAB>id<TAB>flags (1 sampled, 2 tone/MIDI)<TAB>label<TAB>hint
        vid, flags, label, hint = (f.encode("utf-8") for f in text.split("\t"))
        voices.append(bytes([len(vid), len(label), len(hint), int(flags), 0]) + vid + label + hint)
        continue
    if key == "language":              # language<TAB>pack name<TAB>label
        name, label = (f.encode("utf-8") for f in text.split("\t"))
        languages.append(bytes([len(name), len(label), 0]) + name + label)
        continue
    text = text.replace("\\n", "\n")
    if key.isdigit():
        texts[int(key)] = text.encode("utf-8")
    else:
        meta[key] = text
count = max(texts) + 1
index, body = b"", b""
for i in range(1, count + 1):          # text id n sits at index n - 1
    t = texts.get(i, b"")
    index += struct.pack("<HB", len(body), len(t))
    body += t
sections = [b""] * 16
sections[0] = index + body
sections[4] = b"".join(languages)
sections[5] = b"".join(voices)
# The POI category table (section 6), from the stand-in server's categories.txt: per category id,
# page 0, label length, subcategory count, icon slot + 1 (0: none), label; then per subcategory
# id (2 bytes), label length, icon slot + 1, label. Ids of 100 and more are plain categories; the
# user's own (9999) come from the server.
items = {}
for line in open(os.path.join(here, "../../../../stubs/server/data/categories.txt"), encoding="utf-8"):
    if line.strip() and not line.startswith("#"):
        c, s, name = line.rstrip("\n").split(";")
        items.setdefault(int(c), []).append((int(s), name.encode("utf-8")))
items = {c: subs for c, subs in items.items() if c < 254}
for c, subs in items.items():
    label = dict(subs)[0]
    children = [(s, n) for s, n in subs if s != 0]
    sections[6] += bytes([c, 0, len(label)]) + struct.pack("<H", len(children)) + b"\0" + label
    sections[6] += b"".join(struct.pack("<HBB", s, len(n), 0) + n for s, n in children)
sections[8] = meta["licence"].encode("utf-8")
# A downloaded pack keeps each section in a record, and an empty record reads back as null (a
# missing section): empty sections are one zero byte.
sections = [x or b"\0" for x in sections]
head = b"GSTR" + bytes([24, 1])
for k in ("version", "appId", "buildId"):
    head += meta[k].encode("ascii")[:8].ljust(8, b"0")
head += bytes([int(meta.get("flags", "0"), 0)]) + struct.pack("<HHHH", count, 0, 0, 0) + bytes([len(languages), len(voices), len(items), 0, 0])
head += b"".join(struct.pack("<H", len(s)) for s in sections)
assert len(head) == 76
open(target, "wb").write(head + b"".join(sections))
