#!/usr/bin/env python3
"""Unpacks the AARs that maven-dependency-plugin copied to <target>/aars.

- classes.jar and libs/*.jar of each AAR go into <target>/classes, so the module's jar
  puts them on the app's class path;
- res/ of each AAR goes into <target>/aar-res/<artifact>/, rewritten where Debian's aapt
  (Android 10) can't read what newer library versions hold; the library's package name
  is listed in <target>/aar-res/packages.txt for aapt's --extra-packages.
"""
import io, os, re, shutil, sys, zipfile

target = sys.argv[1]
aars = os.path.join(target, 'aars')
classes = os.path.join(target, 'classes')
res_out = os.path.join(target, 'aar-res')
shutil.rmtree(res_out, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(res_out)


def unpack_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            name = entry.filename
            if entry.is_dir() or name.startswith('META-INF/') and not name.startswith('META-INF/services/'):
                continue
            dest = os.path.join(classes, name)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, 'wb') as out:
                out.write(jar.read(entry))


# Material's <macro> definitions, read first so that each @macro/ reference takes its value.
macros = {}
order = sorted(os.listdir(aars), key=lambda n: (not n.startswith('material-'), n))
for name in order:
    with zipfile.ZipFile(os.path.join(aars, name)) as aar:
        for entry in aar.namelist():
            if entry.startswith('res/values') and entry.endswith('.xml'):
                text = aar.read(entry).decode('utf-8')
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[m.group(1)] = m.group(2).strip()

ids = set()
packages = []
NEWER = re.compile(r'-v(\d+)')
for name in order:
    base = re.sub(r'\.aar$', '', name)
    with zipfile.ZipFile(os.path.join(aars, name)) as aar:
        entries = aar.namelist()
        for entry in entries:
            if entry == 'classes.jar' or entry.startswith('libs/') and entry.endswith('.jar'):
                unpack_jar(aar.read(entry))
        manifest = aar.read('AndroidManifest.xml').decode('utf-8')
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        has_res = False
        for entry in entries:
            if not entry.startswith('res/') or entry.endswith('/'):
                continue
            folder = entry.split('/')[1]
            m = NEWER.search(folder)
            if m and int(m.group(1)) >= 31:
                continue
            data = aar.read(entry)
            if entry.endswith('.xml'):
                text = data.decode('utf-8')
                for idm in re.finditer(r'@\+id/([A-Za-z0-9_.]+)', text):
                    ids.add(idm.group(1))
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
                text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda mm: macros[mm.group(1)], text)
                text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]+"', r'\1', text)
                text = re.sub(r'<attr format="[^"]+" (name="android:[^"]+")', r'<attr \1', text)
                text = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>',
                              r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
                if base.startswith('core-') and folder == 'values':
                    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                    text = text.replace('name="android:lStar"', 'name="android_lStar"')
                text = text.replace('android:lStar', 'lStar')
                data = text.encode('utf-8')
            dest = os.path.join(res_out, base, entry)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, 'wb') as out:
                out.write(data)
            has_res = True
        if has_res:
            packages.append((base, package))

with open(os.path.join(res_out, 'packages.txt'), 'w') as out:
    for base, package in packages:
        out.write(f'{base}\t{package}\n')
os.makedirs(os.path.join(res_out, 'ids', 'values'))
with open(os.path.join(res_out, 'ids', 'values', 'ids.xml'), 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for i in sorted(ids):
        out.write(f'  <item type="id" name="{i}"/>\n')
    out.write('</resources>\n')
