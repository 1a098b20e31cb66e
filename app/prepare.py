#!/usr/bin/env python3
"""Before the app compiles (generate-sources):

1. target/sources: the first commit's src/main/java less the files listed in excluded.txt;
2. aapt links src/main/res with the libraries' resources (unpacked by libs/unpack_aars.py)
   into target/resources.ap_ and writes R for the app and the libraries' packages; as aapt 1
   wants attr at type 0x01 and the code's ids have anim there and attr at 0x04, aapt gets
   public.xml with the two swapped, and retype.py swaps them back in the .ap_ and R;
3. the test class path gets com/android/tools/test_config.properties, where Robolectric
   finds the manifest, the linked resources and the assets.
"""
import os, re, shutil, subprocess, sys

import retype

here = os.path.dirname(os.path.abspath(__file__))
root = os.path.dirname(here)
target = os.path.join(here, 'target')
java = os.path.join(root, 'src', 'main', 'java')
main = os.path.join(root, 'src', 'main')
PACKAGE = 'com.pelverex.ai'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def excluded():
    with open(os.path.join(here, 'excluded.txt')) as f:
        return {l.strip() for l in f if l.strip() and not l.startswith('#')}


def link(src, dest):
    try:
        os.link(src, dest)
    except OSError:
        shutil.copy2(src, dest)


def link_sources():
    out = os.path.join(target, 'sources')
    shutil.rmtree(out, ignore_errors=True)
    skip = excluded()
    for folder, _, files in os.walk(java):
        for name in files:
            src = os.path.join(folder, name)
            rel = os.path.relpath(src, root)
            if rel in skip or not name.endswith(('.java', '.kt')):
                continue
            dest = os.path.join(out, os.path.relpath(src, java))
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            link(src, dest)


def library_res():
    aar_res = os.path.join(root, 'libs', 'target', 'aar-res')
    rows = [l.rstrip('\n').split('\t') for l in open(os.path.join(aar_res, 'packages.txt')) if l.strip()]
    # material first, core last: later folders are overlaid by earlier ones' definitions
    rows.sort(key=lambda r: (0 if r[0].startswith('material-') else 2 if r[0].startswith('core-1') else 1))
    return [os.path.join(aar_res, r[0], 'res') for r in rows] + [os.path.join(aar_res, 'ids')], [r[1] for r in rows]


def app_ids(res, work):
    """Every @+id of the app's layouts and menus, declared ahead for aapt 1."""
    ids = set()
    for folder, _, files in os.walk(res):
        for name in files:
            if name.endswith('.xml'):
                ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', open(os.path.join(folder, name), encoding='utf-8').read()))
    out = os.path.join(work, 'app-ids', 'values')
    shutil.rmtree(os.path.dirname(out), ignore_errors=True)
    os.makedirs(out)
    with open(os.path.join(out, 'ids.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        f.writelines(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids))
        f.write('</resources>\n')
    return os.path.dirname(out)


def swapped_res(res, work):
    """res linked into work/res, with values/public.xml's anim and attr ids swapped (retype.py)."""
    out = os.path.join(work, 'res')
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(res, out, copy_function=link)
    public = os.path.join(out, 'values', 'public.xml')
    if os.path.exists(public):
        text = retype.swap_ids(open(public, encoding='utf-8').read())
        os.remove(public)
        with open(public, 'w', encoding='utf-8') as f:
            f.write(text)
    return out


def aapt(work=target):
    """Links the resources; R goes to work/generated-sources/r, the linked ones to work/resources.ap_."""
    res = os.path.join(main, 'res')
    assets = os.path.join(main, 'assets')
    manifest = os.path.join(main, 'AndroidManifest.xml')
    gen = os.path.join(work, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    lib_dirs, packages = library_res()
    apk = os.path.join(work, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-S', swapped_res(res, work)]
    for d in lib_dirs + [app_ids(res, work)]:
        cmd += ['-S', d]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', FRAMEWORK, '-J', gen, '--extra-packages', ':'.join(packages), '-F', apk]
    done = subprocess.run(cmd)
    if not done.returncode:
        retype.retype(apk, gen)
    if done.returncode or work != target:
        return done.returncode
    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={manifest}\n')
        f.write(f'android_resource_apk={apk}\n')
        f.write(f'android_merged_assets={assets}\n')
        f.write(f'android_custom_package={PACKAGE}\n')


if __name__ == '__main__':
    link_sources()
    sys.exit(aapt())
