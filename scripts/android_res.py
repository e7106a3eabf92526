#!/usr/bin/env python3
"""Build step for an Android app built by Maven (no Android SDK, no Gradle).

Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied
every AAR dependency (all scopes) into <target>/aars. It
  1. unzips each AAR into <target>/aar/<name>/ and extracts its classes.jar (and libs/*.jar)
     into <target>/classes, so kotlinc, javac and surefire see the classes;
  2. copies each AAR's res/ into <target>/aar-res/<name>/, rewriting what Debian's aapt (aapt1)
     cannot read (aapt2-only syntax: <id>, <macro>, formats on android: attrs in styleables;
     and anything that needs an API level newer than framework-res.apk);
  3. runs aapt once: app res + every AAR res as an overlay, linked against framework-res.apk,
     ids pinned by the app's res/values/public.xml, giving <target>/resources.ap_ and R.txt;
  4. writes R.java for every library package (only the symbols in that AAR's R.txt, with the
     final ids), skipping packages whose R.java is kept by hand in the source tree;
  5. checks each hand-kept R.java against the packaged table (fails the build on a mismatch).
"""
import argparse
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
MAX_API = 29  # API level of framework-res.apk


def log(msg):
    print("[android_res] " + msg, flush=True)


def parse_args():
    ap = argparse.ArgumentParser()
    ap.add_argument("--target", required=True)
    ap.add_argument("--manifest", required=True)
    ap.add_argument("--res", required=True)
    ap.add_argument("--java-src", required=True, help="source root holding hand-kept R.java files")
    ap.add_argument("--keep-r", default="", help="comma list of packages whose R.java is hand-kept")
    return ap.parse_args()


# ---------------------------------------------------------------- 1. AARs
def unpack_aars(target):
    aars_dir = os.path.join(target, "aars")
    out = os.path.join(target, "aar")
    classes = os.path.join(target, "classes")
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    libs = []
    seen_entries = {}
    for f in sorted(os.listdir(aars_dir)):
        if not f.endswith(".aar"):
            continue
        name = f[:-4]
        d = os.path.join(out, name)
        with zipfile.ZipFile(os.path.join(aars_dir, f)) as z:
            z.extractall(d)
        m = open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read()
        pkg = re.search(r'package="([^"]+)"', m).group(1)
        jars = [os.path.join(d, "classes.jar")]
        libdir = os.path.join(d, "libs")
        if os.path.isdir(libdir):
            jars += [os.path.join(libdir, j) for j in sorted(os.listdir(libdir)) if j.endswith(".jar")]
        for j in jars:
            if not os.path.exists(j):
                continue
            with zipfile.ZipFile(j) as z:
                for e in z.infolist():
                    n = e.filename
                    if e.is_dir() or n.endswith("module-info.class") or n.startswith("META-INF/versions/"):
                        continue
                    if not (n.endswith(".class") or n.endswith(".kotlin_module")):
                        continue
                    if n in seen_entries and n.endswith(".kotlin_module"):
                        log("WARNING: %s in both %s and %s" % (n, seen_entries[n], name))
                    seen_entries[n] = name
                    z.extract(e, classes)
        libs.append((name, pkg, d))
    log("unpacked %d AARs, %d class files into %s" % (len(libs), len(seen_entries), classes))
    return libs


# ---------------------------------------------------------------- 2. res rewriting
QUAL_API = re.compile(r"-v(\d+)$")
COMPAT_ATTRS = set()


def framework_symbols(framework_res):
    """type/name of every resource in framework-res.apk (what '@android:' can point at)."""
    out = subprocess.run(["aapt", "dump", "resources", framework_res],
                         check=True, capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x[0-9a-f]+ android:(\w+/[\w.]+):", out))


def collect_macros(libs):
    macros = {}
    for _, _, d in libs:
        vdir = os.path.join(d, "res", "values")
        if not os.path.isdir(vdir):
            continue
        for f in os.listdir(vdir):
            t = open(os.path.join(vdir, f), encoding="utf-8").read()
            for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', t, re.S):
                macros[m.group(1)] = m.group(2).strip()
    # macros may point at macros
    for _ in range(10):
        changed = False
        for k, v in macros.items():
            m = re.fullmatch(r"@macro/([\w.]+)", v)
            if m and m.group(1) in macros:
                macros[k] = macros[m.group(1)]
                changed = True
        if not changed:
            break
    return macros


def rewrite_values(t, fw, stats):
    # aapt2 shorthand <id name="x"/> -> <item type="id" name="x"/>
    t = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', t)
    # aapt1 takes a fraction only as <item type="dimen">, not as <dimen>
    t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', t)
    # macros were inlined at their use sites; drop the definitions
    t = re.sub(r"\s*<macro name=\"[^\"]+\">.*?</macro>", "", t, flags=re.S)

    # in a declare-styleable, an android: attr may not carry a format for aapt1
    def fix_styleable(m):
        block = m.group(0)
        block = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", block)
        block = re.sub(r'<attr (name="android:[^"]+") format="[^"]*"', r"<attr \1", block)
        # android: attrs that framework-res.apk lacks (newer API) go
        def drop_unknown(a):
            if ("attr/" + a.group(1)) not in fw:
                # stand-in attr, never set: keeps S_android_X a valid index (hasValue() false)
                stats["styleable-attr"] += 1
                COMPAT_ATTRS.add(a.group(1))
                return '<attr name="compat_android_%s"/>' % a.group(1)
            return a.group(0)
        block = re.sub(r'<attr name="android:([\w]+)"\s*/>', drop_unknown, block)
        return block
    t = re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", fix_styleable, t, flags=re.S)

    # style items / values naming an android: attr or resource newer than framework-res.apk
    def drop_item(m):
        item = m.group(0)
        n = re.search(r'name="android:(\w+)"', item)
        if n and ("attr/" + n.group(1)) not in fw:
            stats["style-item"] += 1
            return ""
        for ref in re.findall(r"[@?]android:(?:(\w+)/)?([\w.]+)", item):
            typ = ref[0] or "attr"
            if (typ + "/" + ref[1]) not in fw:
                stats["style-item"] += 1
                return ""
        return item
    t = re.sub(r"<item [^>]*?(?:/>|>.*?</item>)", drop_item, t, flags=re.S)
    return t


def xml_refs_unknown(t, fw):
    for ref in re.findall(r'[@?]android:(?:(\w+)/)?([\w.]+)', t):
        typ = ref[0] or "attr"
        if (typ + "/" + ref[1]) not in fw:
            return typ + "/" + ref[1]
    return None


def rewrite_xml_file(t, fw, stats):
    # aapt2 resolves @id/x against ids made anywhere; aapt1 only against ones already seen
    t = t.replace('"@id/', '"@+id/')
    # attributes in the android namespace that framework-res.apk lacks
    def drop_attr(m):
        if ("attr/" + m.group(1)) not in fw:
            stats["xml-attr"] += 1
            return ""
        return m.group(0)
    return re.sub(r'\s+android:(\w+)="[^"]*"', drop_attr, t)


def copy_res(libs, target, fw, max_api, macros):
    out = os.path.join(target, "aar-res")
    shutil.rmtree(out, ignore_errors=True)
    stats = {"dir": 0, "style-item": 0, "styleable-attr": 0, "xml-attr": 0, "file": 0, "macro": 0}
    dirs = []
    macro_re = re.compile(r"@macro/([\w.]+)")

    def sub_macro(m):
        stats["macro"] += 1
        return macros[m.group(1)]
    for name, pkg, d in libs:
        res = os.path.join(d, "res")
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        dst = os.path.join(out, name)
        for sub in sorted(os.listdir(res)):
            q = QUAL_API.search(sub)
            if q and int(q.group(1)) > max_api:
                stats["dir"] += 1   # e.g. values-v31: needs newer framework attrs; the lower one serves
                continue
            sdir = os.path.join(res, sub)
            os.makedirs(os.path.join(dst, sub), exist_ok=True)
            for f in os.listdir(sdir):
                src = os.path.join(sdir, f)
                dest = os.path.join(dst, sub, f)
                if not f.endswith(".xml"):
                    shutil.copyfile(src, dest)
                    continue
                t = open(src, encoding="utf-8").read()
                t = macro_re.sub(sub_macro, t)
                if sub.startswith("values"):
                    t = rewrite_values(t, fw, stats)
                else:
                    t = rewrite_xml_file(t, fw, stats)
                    bad = xml_refs_unknown(t, fw)
                    if bad:
                        log("dropping %s/%s/%s (needs android:%s)" % (name, sub, f, bad))
                        stats["file"] += 1
                        continue
                open(dest, "w", encoding="utf-8").write(t)
        dirs.append(dst)
    if COMPAT_ATTRS:
        dst = os.path.join(out, "_compat", "values")
        os.makedirs(dst)
        with open(os.path.join(dst, "compat_attrs.xml"), "w") as w:
            w.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
            for x in sorted(COMPAT_ATTRS):
                w.write('    <attr name="compat_android_%s" format="reference|string|float|integer|color|dimension|boolean"/>\n' % x)
            w.write("</resources>\n")
        dirs.append(os.path.dirname(dst))
    log("res rewrite: " + ", ".join("%s=%d" % kv for kv in stats.items()))
    return dirs


# ---------------------------------------------------------------- 3. aapt
def hand_r_fields(java_src, keep):
    """[(pkg, type, name, kind, value)] of the hand-kept R.java files; value int or [ints]."""
    out = []
    for pkg in keep:
        path = os.path.join(java_src, *pkg.split("."), "R.java")
        if not os.path.exists(path):
            continue
        t = open(path, encoding="utf-8").read()
        for cm in re.finditer(r"public static (?:final )?class (\w+)\s*\{(.*?)\n\s*private \1\(\)", t, re.S):
            typ, body = cm.group(1), cm.group(2)
            for fm in re.finditer(r"public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|-?\d+)\s*;", body):
                out.append((pkg, typ, fm.group(1), "int", int(fm.group(2), 0)))
            for fm in re.finditer(r"public static (?:final )?int\[\] (\w+)\s*=\s*(?:new int\[\]\s*)?\{([^}]*)\}", body):
                vals = [int(x, 0) for x in re.split(r"[\s,]+", fm.group(2).strip()) if x]
                out.append((pkg, typ, fm.group(1), "int[]", vals))
    return out


def aapt(a, app_res, res_dirs, outdir, apk):
    os.makedirs(os.path.join(outdir, "r"), exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--non-constant-id", "--no-version-vectors",
           "-M", a.manifest, "-I", FRAMEWORK_RES, "-S", app_res]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-m", "-J", os.path.join(outdir, "r"), "--output-text-symbols", outdir]
    if apk:
        cmd += ["-F", apk]
    open(os.path.join(outdir, "aapt-command.txt"), "w").write(" ".join(cmd) + "\n")
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode != 0:
        sys.stderr.write(p.stdout + p.stderr)
        sys.exit("aapt failed")
    return os.path.join(outdir, "R.txt")


def run_aapt(a, res_dirs, keep):
    """Pins every id of the hand-kept R.java files (that the table defines) by a generated
    public.xml. aapt1 insists that attr is type 0x01 ("First type is not attr!"); when the
    hand-kept ids put attr elsewhere (aapt2 puts it at 0x04, anim at 0x01), aapt runs with
    the two type ids swapped and the apk is patched back afterwards (swap_apk_types)."""
    tmp = os.path.join(a.target, "aapt")
    shutil.rmtree(tmp, ignore_errors=True)
    app_res = os.path.join(tmp, "app-res")
    shutil.copytree(a.res, app_res)
    # pass 1, no pins: which names exist at all
    exists = read_rtxt(aapt(a, app_res, res_dirs, os.path.join(tmp, "pass1"), None))
    pins = {}
    for pkg, typ, name, kind, val in hand_r_fields(a.java_src, keep):
        if kind != "int" or typ == "styleable":
            continue
        if (typ, name) not in exists:
            continue  # reported by check_hand_r
        old = pins.get((typ, name))
        if old is not None and old != val:
            sys.exit("%s/%s has two ids in the hand-kept R files: 0x%08x, 0x%08x" % (typ, name, old, val))
        pins[(typ, name)] = val
    type_of = {}
    for (typ, _), v in pins.items():
        type_of.setdefault(typ, set()).add((v >> 16) & 0xff)
    for typ, ids in type_of.items():
        if len(ids) > 1:
            sys.exit("hand-kept ids put type %s at several type ids: %s" % (typ, sorted(ids)))
    swap = {}
    attr_t = next(iter(type_of.get("attr", {1})))
    if attr_t != 1:
        swap = {1: attr_t, attr_t: 1}
    sw = Swapper(1, attr_t).id
    with open(os.path.join(app_res, "values", "zz_pinned_public.xml"), "w") as w:
        w.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- generated from the hand-kept R.java files -->\n<resources>\n')
        for (typ, name), v in sorted(pins.items()):
            if typ == "id":  # ids made by @+id in an overlay's layout count as undefined for <public>
                w.write('    <item type="id" name="%s" />\n' % name)
            w.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (typ, name, sw(v)))
        w.write("</resources>\n")
    log("aapt package (%d -S folders, %d ids pinned, type swap %s)" % (1 + len(res_dirs), len(pins), swap or "none"))
    apk = os.path.join(a.target, "resources.ap_")
    rtxt = aapt(a, app_res, res_dirs, tmp, apk)
    final = read_rtxt(rtxt)
    if swap:
        swap_apk_types(apk, 1, attr_t)
        for k, (kind, value) in list(final.items()):
            if kind == "int[]":
                vals = [sw(int(x, 0)) for x in re.findall(r"0x[0-9a-fA-F]+|\d+", value)]
                final[k] = (kind, "{ %s }" % ", ".join("0x%08x" % x for x in vals))
            elif k[0] != "styleable":
                final[k] = (kind, "0x%08x" % sw(int(value, 0)))
    return final


# ---------------------------------------------------------------- 3b. type-id swap in the apk
import struct

REF_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


class Swapper:
    def __init__(self, t1, t2):
        self.m = {t1: t2, t2: t1}

    def id(self, v):
        t = (v >> 16) & 0xff
        if (v >> 24) == 0x7f and t in self.m:
            return (v & 0xff00ffff) | (self.m[t] << 16)
        return v

    def u32(self, b, off):
        v = struct.unpack_from("<I", b, off)[0]
        struct.pack_into("<I", b, off, self.id(v))

    def value(self, b, off):  # Res_value: size u16, res0 u8, dataType u8, data u32
        if b[off + 3] in REF_TYPES:
            self.u32(b, off + 4)


def read_pool(b, off):
    _, hsz, _, count, _, flags, sstart, _ = struct.unpack_from("<HHIIIIII", b, off)
    utf8 = bool(flags & 0x100)
    offs = struct.unpack_from("<%dI" % count, b, off + hsz)
    out = []
    for o in offs:
        p = off + sstart + o
        if utf8:
            n = b[p]; p += 2 if n & 0x80 else 1          # char count
            n = b[p]
            if n & 0x80:
                n = ((n & 0x7f) << 8) | b[p + 1]; p += 2
            else:
                p += 1
            out.append(bytes(b[p:p + n]).decode("utf-8"))
        else:
            n = struct.unpack_from("<H", b, p)[0]; p += 2
            if n & 0x8000:
                n = ((n & 0x7fff) << 16) | struct.unpack_from("<H", b, p)[0]; p += 2
            out.append(bytes(b[p:p + 2 * n]).decode("utf-16-le"))
    return out, utf8


def write_pool(strings, utf8):
    data = bytearray()
    offs = []
    for s in strings:
        offs.append(len(data))
        if utf8:
            e = s.encode("utf-8")
            for n in (len(s), len(e)):
                data += bytes([n]) if n < 0x80 else bytes([0x80 | (n >> 8), n & 0xff])
            data += e + b"\0"
        else:
            e = s.encode("utf-16-le")
            data += struct.pack("<H", len(s)) + e + b"\0\0"
    while len(data) % 4:
        data += b"\0"
    hsz = 28
    sstart = hsz + 4 * len(strings)
    head = struct.pack("<HHIIIIII", 0x0001, hsz, sstart + len(data), len(strings), 0,
                       0x100 if utf8 else 0, sstart, 0)
    return head + struct.pack("<%dI" % len(strings), *offs) + data


def swap_arsc(b, t1, t2):
    s = Swapper(t1, t2)
    b = bytearray(b)
    _, thsz, _, _ = struct.unpack_from("<HHII", b, 0)
    off = thsz
    out = bytearray(b[:thsz])
    while off < len(b):
        ctype, chsz, csize = struct.unpack_from("<HHI", b, off)
        chunk = bytearray(b[off:off + csize])
        if ctype == 0x0200:  # package
            pid = struct.unpack_from("<I", chunk, 8)[0]
            type_off, _, key_off = struct.unpack_from("<III", chunk, 268)
            if pid == 0x7f:
                names, utf8 = read_pool(chunk, type_off)
                while len(names) < max(t1, t2):
                    names.append("<empty>")
                names[t1 - 1], names[t2 - 1] = names[t2 - 1], names[t1 - 1]
                pool = write_pool(names, utf8)
                rest = chunk[key_off:]
                chunk = bytearray(chunk[:type_off]) + pool + rest
                struct.pack_into("<I", chunk, 4, len(chunk))
                struct.pack_into("<I", chunk, 276, type_off + len(pool))
                p = type_off + len(pool)
                while p < len(chunk):
                    ct, ch, cs = struct.unpack_from("<HHI", chunk, p)
                    if ct in (0x0201, 0x0202):
                        tid = chunk[p + 8]
                        if tid in s.m:
                            chunk[p + 8] = s.m[tid]
                    if ct == 0x0201:  # ResTable_type
                        count, estart = struct.unpack_from("<II", chunk, p + 12)
                        eoffs = struct.unpack_from("<%dI" % count, chunk, p + ch)
                        for eo in eoffs:
                            if eo == 0xffffffff:
                                continue
                            e = p + estart + eo
                            esize, eflags = struct.unpack_from("<HH", chunk, e)
                            if eflags & 0x0001:  # complex: parent, count, maps
                                s.u32(chunk, e + 8)
                                n = struct.unpack_from("<I", chunk, e + 12)[0]
                                m = e + esize
                                for _ in range(n):
                                    s.u32(chunk, m)
                                    s.value(chunk, m + 4)
                                    m += 12
                            else:
                                s.value(chunk, e + esize)
                    p += cs
        out += chunk
        off += csize
    struct.pack_into("<I", out, 4, len(out))
    return bytes(out)


def swap_xml(b, t1, t2):
    s = Swapper(t1, t2)
    b = bytearray(b)
    _, hsz, size = struct.unpack_from("<HHI", b, 0)
    p = hsz
    while p < size:
        ct, ch, cs = struct.unpack_from("<HHI", b, p)
        if ct == 0x0180:  # resource map
            for q in range(p + ch, p + cs, 4):
                s.u32(b, q)
        elif ct == 0x0102:  # start element
            ext = p + ch
            astart, asize, acount = struct.unpack_from("<HHH", b, ext + 8)
            for i in range(acount):
                s.value(b, ext + astart + i * asize + 12)
        elif ct == 0x0104:  # CDATA
            s.value(b, p + ch + 4)
        p += cs
    return bytes(b)


def swap_apk_types(apk, t1, t2):
    tmp = apk + ".tmp"
    with zipfile.ZipFile(apk) as zin, zipfile.ZipFile(tmp, "w") as zout:
        for info in zin.infolist():
            data = zin.read(info.filename)
            if info.filename == "resources.arsc":
                data = swap_arsc(data, t1, t2)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                data = swap_xml(data, t1, t2)
            zout.writestr(info, data)
    os.replace(tmp, apk)


# ---------------------------------------------------------------- 4. R classes
def read_rtxt(path):
    """{(type, name): (kind, value)} from an aapt/AGP R.txt."""
    syms = {}
    for line in open(path, encoding="utf-8"):
        line = line.strip()
        if not line:
            continue
        kind, typ, name, value = line.split(" ", 3)
        syms[(typ, name)] = (kind, value)
    return syms


def write_r(pkg, names, final, gen_dir):
    by_type = {}
    for (typ, name), (kind, _) in names.items():
        if (typ, name) in final:
            v = final[(typ, name)]
        else:
            m = re.fullmatch(r"(\w+)_android_(\w+)", name) if typ == "styleable" else None
            if m and (typ, "%s_compat_android_%s" % m.groups()) in final:
                v = final[(typ, "%s_compat_android_%s" % m.groups())]
            else:
                # left out of the table (e.g. only in values-v31): keep the field so classes link
                v = (kind, "{ }" if kind == "int[]" else "0")
        by_type.setdefault(typ, []).append((name, v))
    path = os.path.join(gen_dir, *pkg.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as w:
        w.write("/* Generated by scripts/android_res.py from the packaged resource table. */\n")
        w.write("package %s;\n\npublic final class R {\n    private R() {}\n" % pkg)
        for typ in sorted(by_type):
            w.write("    public static final class %s {\n        private %s() {}\n" % (typ, typ))
            for name, (kind, value) in sorted(by_type[typ]):
                if kind == "int[]":
                    w.write("        public static int[] %s = %s;\n" % (name, value))
                else:
                    w.write("        public static int %s = %s;\n" % (name, value))
            w.write("    }\n")
        w.write("}\n")


def gen_library_r(libs, final, keep, target):
    gen_dir = os.path.join(target, "generated-sources", "aapt-r")
    shutil.rmtree(gen_dir, ignore_errors=True)
    os.makedirs(gen_dir)
    done = []
    for name, pkg, d in libs:
        if pkg in keep:
            continue
        lib_rtxt = os.path.join(d, "R.txt")
        if not os.path.exists(lib_rtxt) or os.path.getsize(lib_rtxt) == 0:
            continue
        names = read_rtxt(lib_rtxt)
        missing = [n for n in names if n not in final]
        if missing:
            log("WARNING: %s: %d symbols of its R.txt are not in the table, e.g. %s"
                % (pkg, len(missing), "/".join(missing[0])))
        write_r(pkg, names, final, gen_dir)
        done.append(pkg)
    log("wrote R.java for %d library packages into %s" % (len(done), gen_dir))


# ---------------------------------------------------------------- 5. check hand-kept R
def check_hand_r(java_src, keep, final):
    bad = checked = 0
    for pkg, typ, name, kind, val in hand_r_fields(java_src, keep):
        got = final.get((typ, name))
        if got is None:
            continue  # only the names the code uses get a resource: the others are not checked
        checked += 1
        if kind == "int[]":
            exp = [int(x, 0) for x in re.findall(r"0x[0-9a-fA-F]+|\d+", got[1])]
        else:
            exp = int(got[1], 0)
        if exp != val:
            bad += 1
            log("MISMATCH %s.R.%s.%s: R.java %s, table %s" % (pkg, typ, name, val, exp))
    log("checked %d fields of hand-kept R.java files: %d mismatches" % (checked, bad))
    return bad


def main():
    a = parse_args()
    keep = [p for p in a.keep_r.split(",") if p]
    libs = unpack_aars(a.target)
    fw = framework_symbols(FRAMEWORK_RES)
    macros = collect_macros(libs)
    res_dirs = copy_res(libs, a.target, fw, MAX_API, macros)
    final = run_aapt(a, res_dirs, keep)
    gen_library_r(libs, final, keep, a.target)
    if check_hand_r(a.java_src, keep, final):
        sys.exit("hand-kept R.java ids differ from the packaged resource table (see above)")


if __name__ == "__main__":
    main()
