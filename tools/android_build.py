#!/usr/bin/env python3
"""Android glue for the Maven build (no Android SDK, no Gradle).

  android_build.py unpack    BASEDIR TARGET
      For each AAR copied by maven-dependency-plugin to TARGET/aar/{main,test}/*.aar:
      extract it to TARGET/aar/{main,test}/<name>/ and explode its classes.jar (+ libs/*.jar)
      into TARGET/classes (main) or TARGET/test-classes (test), where kotlinc, javac and
      surefire find them.

  android_build.py resources BASEDIR TARGET
      Build one resource APK with Debian's aapt (v1) from the app's res/ + every AAR's res/,
      with the app ids pinned to the hand-written R.java through a generated public.xml;
      write R.java for every library package (--extra-packages) to
      TARGET/generated-test-sources/r, and Robolectric's
      com/android/tools/test_config.properties to TARGET/generated-test-resources/robolectric.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

APP_PACKAGE = "br.com.cyveza.noar"
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"


def log(msg):
    print("[android_build] " + msg, flush=True)


# ----------------------------------------------------------------------------- unpack
def unpack(basedir, target):
    for scope, classes in (("main", "classes"), ("test", "test-classes")):
        src = os.path.join(target, "aar", scope)
        dest_classes = os.path.join(target, classes)
        os.makedirs(dest_classes, exist_ok=True)
        if not os.path.isdir(src):
            continue
        n = 0
        for f in sorted(os.listdir(src)):
            if not f.endswith(".aar"):
                continue
            aar = os.path.join(src, f)
            out = os.path.join(src, f[:-4])
            stamp = os.path.join(out, ".unpacked")
            if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar) \
                    and os.path.exists(os.path.join(dest_classes, ".aar-" + f[:-4])):
                continue
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            jars = [os.path.join(out, "classes.jar")]
            libs = os.path.join(out, "libs")
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
            for jar in jars:
                if not os.path.exists(jar):
                    continue
                with zipfile.ZipFile(jar) as z:
                    for e in z.infolist():
                        if e.is_dir() or e.filename.upper() == "META-INF/MANIFEST.MF":
                            continue
                        z.extract(e, dest_classes)
            open(stamp, "w").close()
            open(os.path.join(dest_classes, ".aar-" + f[:-4]), "w").close()
            n += 1
        log("%s: exploded %d AAR(s) into %s" % (scope, n, dest_classes))


# ----------------------------------------------------------------------------- resources
R_FIELD = re.compile(r"public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);")


def parse_r_java(path):
    """{type: {name: id}} from the hand-written R.java (int fields only, no styleable arrays)."""
    ids, cur = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"public static final class (\w+)", line)
        if m:
            cur = m.group(1)
            continue
        m = R_FIELD.search(line)
        if m and cur and cur != "styleable":
            ids.setdefault(cur, {})[m.group(1)] = int(m.group(2), 0)
    return ids


VALUE_TAGS = {"string": "string", "plurals": "plurals", "style": "style", "color": "color",
              "dimen": "dimen", "bool": "bool", "integer": "integer", "array": "array",
              "string-array": "array", "integer-array": "array", "attr": "attr", "item": None}


def defined_resources(res_dir):
    """{type: set(name)} for the app's own res/ dir."""
    out = {}
    if not os.path.isdir(res_dir):
        return out
    for d in sorted(os.listdir(res_dir)):
        full = os.path.join(res_dir, d)
        typ = d.split("-")[0]
        for f in sorted(os.listdir(full)):
            if typ == "values":
                try:
                    root = ET.parse(os.path.join(full, f)).getroot()
                except ET.ParseError:
                    continue
                for el in root:
                    t = VALUE_TAGS.get(el.tag)
                    if el.tag == "item":
                        t = el.get("type")
                    if t and el.get("name"):
                        out.setdefault(t, set()).add(el.get("name").replace(".", "_"))
            else:
                out.setdefault(typ, set()).add(f.split(".")[0])
    return out


def write_public_xml(r_ids, defined, dest_values_dir):
    os.makedirs(dest_values_dir, exist_ok=True)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    n = 0
    for typ in sorted(defined):
        for name in sorted(defined[typ]):
            rid = r_ids.get(typ, {}).get(name)
            if rid is None:
                continue
            # style names use dots in XML but underscores in R
            xml_name = name
            if typ == "style":
                xml_name = _style_xml_names.get(name, name)
            lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (typ, xml_name, rid))
            n += 1
    lines.append("</resources>")
    open(os.path.join(dest_values_dir, "public.xml"), "w").write("\n".join(lines) + "\n")
    return n


_style_xml_names = {}


def collect_style_names(res_dir):
    vals = os.path.join(res_dir, "values")
    if not os.path.isdir(vals):
        return
    for f in os.listdir(vals):
        try:
            root = ET.parse(os.path.join(vals, f)).getroot()
        except ET.ParseError:
            continue
        for el in root:
            if el.tag == "style" and el.get("name"):
                _style_xml_names[el.get("name").replace(".", "_")] = el.get("name")


# Attributes/values that aapt 10 (framework API 29) does not know: drop them from AAR res.
NEWER_ATTRS = re.compile(r'\s+android:(lStar|alpha\b(?=="\?))[^=]*="[^"]*"')


def sanitize_lib_res(src_res, dest_res):
    """Copy an AAR's res/ dropping what aapt 10 rejects (values-v30+ dirs, android:lStar ...)."""
    dropped = []
    for d in sorted(os.listdir(src_res)):
        m = re.search(r"-v(\d+)(?:$|-)", d)
        if m and int(m.group(1)) > 29:
            dropped.append(d)
            continue
        sd, dd = os.path.join(src_res, d), os.path.join(dest_res, d)
        os.makedirs(dd, exist_ok=True)
        for f in os.listdir(sd):
            data = open(os.path.join(sd, f), "rb").read()
            if f.endswith(".xml"):
                text = data.decode("utf-8")
                new = re.sub(r'\s+android:lStar="[^"]*"', "", text)
                new = re.sub(r'<item name="android:lStar">[^<]*</item>', "", new)
                new = re.sub(r'<attr name="android:lStar"\s*/>', "", new)
                if new != text:
                    dropped.append(d + "/" + f + " (android:lStar)")
                text = new
                # aapt2-only shorthand: <id name="x"/> is <item type="id" name="x"/> for aapt 1
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                data = new.encode("utf-8")
            open(os.path.join(dd, f), "wb").write(data)
    return dropped


def aar_package(aar_dir):
    man = os.path.join(aar_dir, "AndroidManifest.xml")
    if not os.path.exists(man):
        return None
    return ET.parse(man).getroot().get("package")


def resources(basedir, target):
    manifest = os.path.join(basedir, "src", "main", "AndroidManifest.xml")
    app_res = os.path.join(basedir, "src", "main", "res")
    r_java = os.path.join(basedir, "src", "main", "java", *APP_PACKAGE.split("."), "R.java")
    work = os.path.join(target, "android")
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(work)
    gen_r = os.path.join(target, "generated-test-sources", "r")
    shutil.rmtree(gen_r, ignore_errors=True)
    os.makedirs(gen_r)
    if not os.path.exists(manifest):
        log("no %s: skipping resources" % manifest)
        return

    # app ids pinned to R.java
    r_ids = parse_r_java(r_java) if os.path.exists(r_java) else {}
    defined = defined_resources(app_res)
    collect_style_names(app_res)
    public_res = os.path.join(work, "public-res")
    n_pub = write_public_xml(r_ids, defined, os.path.join(public_res, "values"))
    log("public.xml pins %d app resource id(s) from R.java" % n_pub)

    # library res, each AAR once (main before test)
    lib_res, packages = [], []
    for scope in ("main", "test"):
        d = os.path.join(target, "aar", scope)
        if not os.path.isdir(d):
            continue
        for name in sorted(os.listdir(d)):
            aar_dir = os.path.join(d, name)
            if not os.path.isdir(aar_dir):
                continue
            pkg = aar_package(aar_dir)
            if pkg and pkg not in packages and pkg != APP_PACKAGE:
                packages.append(pkg)
            res = os.path.join(aar_dir, "res")
            if os.path.isdir(res) and any(os.scandir(res)):
                dest = os.path.join(work, "lib-res", name)
                dropped = sanitize_lib_res(res, dest)
                if dropped:
                    log("%s: left out for aapt 10: %s" % (name, ", ".join(dropped)))
                lib_res.append(dest)

    # aapt 10 (framework API 29) does not know android:localeConfig (API 33): it gets a copy of the
    # manifest without it; Robolectric reads the real one.
    aapt_manifest = os.path.join(work, "AndroidManifest.xml")
    with open(aapt_manifest, "w", encoding="utf-8") as f:
        f.write(re.sub(r'\s+android:localeConfig="[^"]*"', "", open(manifest, encoding="utf-8").read()))

    apk = os.path.join(work, "resources.ap_")
    rsrc = os.path.join(work, "r-src")
    os.makedirs(rsrc)
    # -m: one package dir per R.java under -J (without it every R.java is written to -J/R.java)
    cmd = ["aapt", "package", "-m", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", aapt_manifest, "-I", FRAMEWORK_RES, "-F", apk, "-J", rsrc]
    if os.path.isdir(app_res):
        cmd += ["-S", app_res]
    cmd += ["-S", public_res]
    for r in lib_res:
        cmd += ["-S", r]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    open(os.path.join(work, "aapt-command.txt"), "w").write(" ".join(cmd) + "\n")
    p = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if p.returncode != 0:
        sys.stdout.write(p.stdout)
        log("aapt failed (command in %s)" % os.path.join(work, "aapt-command.txt"))
        sys.exit(1)

    # check the app ids aapt gave against R.java, then drop aapt's app R (R.java stays hand-written)
    app_r = os.path.join(rsrc, *APP_PACKAGE.split("."), "R.java")
    got = parse_r_java(app_r)
    bad = []
    for typ, names in defined.items():
        for name in names:
            want = r_ids.get(typ, {}).get(name)
            have = got.get(typ, {}).get(name)
            if want is not None and have != want:
                bad.append("%s/%s R.java=0x%08x aapt=%s" % (typ, name, want, hex(have) if have else None))
            if want is None:
                bad.append("%s/%s is in res/ but not in R.java" % (typ, name))
    if bad:
        log("resource ids that do not match R.java:\n  " + "\n  ".join(sorted(bad)))
        sys.exit(1)
    shutil.rmtree(os.path.join(rsrc, *APP_PACKAGE.split(".")))
    shutil.copytree(rsrc, gen_r, dirs_exist_ok=True)
    log("resource APK %s; R classes for %d library package(s)" % (apk, len(packages)))

    cfg_dir = os.path.join(target, "generated-test-resources", "robolectric", "com", "android", "tools")
    os.makedirs(cfg_dir, exist_ok=True)
    assets = os.path.join(basedir, "src", "main", "assets")
    with open(os.path.join(cfg_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_resource_apk=%s\n" % apk)
        if os.path.isdir(assets):
            f.write("android_merged_assets=%s\n" % assets)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    cmd, basedir, target = sys.argv[1], sys.argv[2], sys.argv[3]
    {"unpack": unpack, "resources": resources}[cmd](basedir, target)
