#!/usr/bin/env python3
"""Unpacks the AAR libraries Maven copied to target/aar (and target/aar-test) and makes R and
target/resources.ap_ with Debian's aapt from src/main/res and each library's res.

Classes of the main AARs go to target/classes, those of the test AARs to target/test-libs.
Library resources are rewritten where aapt 1 (API 29) cannot read them; the project's own
resources are never touched."""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
QUALIFIED_V = re.compile(r"-v(\d+)(-|$)")


def extract_classes(aar, zf, dest):
    names = zf.namelist()
    jars = [n for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
    for jar in jars:
        tmp = os.path.join(TARGET, "aar-tmp.jar")
        with open(tmp, "wb") as out:
            out.write(zf.read(jar))
        with zipfile.ZipFile(tmp) as jz:
            for entry in jz.infolist():
                name = entry.filename
                if entry.is_dir() or re.search(r"META-INF/.*\.(SF|RSA|DSA)$", name):
                    continue
                path = os.path.join(dest, name)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as out:
                    out.write(jz.read(entry))
        os.remove(tmp)


def rewrite_values(text, macros):
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<macro\s+name=\"[^\"]+\"\s*>[^<]*</macro>", "", text)
    text = re.sub(r"<dimen\s+name=\"([^\"]+)\">\s*([-0-9.]+%)\s*</dimen>",
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r"<attr\s+format=\"[^\"]*\"\s+name=\"(android:[^\"]+)\"", r'<attr name="\1"', text)
    text = re.sub(r"<attr\s+name=\"(android:[^\"]+)\"\s+format=\"[^\"]*\"", r'<attr name="\1"', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return text


def inline_macros(text, macros):
    return re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)


def unpack_res(name, zf, dest):
    entries = [n for n in zf.namelist() if n.startswith("res/") and not n.endswith("/")]
    if not entries:
        return False
    macros = {}
    for n in entries:
        if n.startswith("res/values") and n.endswith(".xml"):
            for m in re.finditer(r"<macro\s+name=\"([^\"]+)\"\s*>([^<]*)</macro>", zf.read(n).decode("utf-8")):
                macros[m.group(1)] = m.group(2).strip()
    for n in entries:
        folder = n.split("/")[1]
        v = QUALIFIED_V.search(folder)
        if v and int(v.group(1)) >= 30:
            continue
        data = zf.read(n)
        if n.endswith(".xml"):
            text = data.decode("utf-8")
            if folder.startswith("values"):
                text = rewrite_values(text, macros)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            text = inline_macros(text, macros)
            data = text.encode("utf-8")
        path = os.path.join(dest, n)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as out:
            out.write(data)
    return True


def main():
    classes = os.path.join(TARGET, "classes")
    test_libs = os.path.join(TARGET, "test-libs")
    res_root = os.path.join(TARGET, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_libs, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar-test", "*.aar"))):
        with zipfile.ZipFile(aar) as zf:
            extract_classes(aar, zf, test_libs)
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as zf:
            extract_classes(aar, zf, classes)
            dest = os.path.join(res_root, name)
            if unpack_res(name, zf, dest):
                res_dirs.append(os.path.join(dest, "res"))
                manifest = zf.read("AndroidManifest.xml").decode("utf-8")
                pkg = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
                if pkg not in packages:
                    packages.append(pkg)
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(BASE, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(BASE, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    assets = os.path.join(BASE, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "-J", gen, "-F", os.path.join(TARGET, "resources.ap_")]
    result = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    for line in result.stdout.splitlines():
        if not line.startswith("nothing matches overlay file"):
            print(line, file=sys.stderr)
    sys.exit(result.returncode)


if __name__ == "__main__":
    main()
