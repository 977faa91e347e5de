#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): puts the AARs' classes on the class paths, compiles
src/main/res with the AARs' res through Debian's aapt into target/resources.ap_ (ids pinned to the
committed R.java through a generated values/public.xml), generates the libraries' R classes, checks
that every pinned id came out as R.java says, and writes Robolectric's test_config.properties."""
import glob
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

T = os.path.relpath(sys.argv[1]) if len(sys.argv) > 1 else 'target'
GEN = f'{T}/generated-sources/aapt'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
FILE_TYPES = {'anim', 'animator', 'color', 'drawable', 'font', 'layout', 'menu', 'mipmap', 'raw', 'xml',
              'interpolator', 'transition'}


def unpack(folder, classes, skip=()):
    found = []
    for aar in sorted(glob.glob(f'{T}/{folder}/*.aar')):
        name = os.path.basename(aar)[:-4]
        if name in skip:
            continue
        d = f'{T}/aar/{name}'
        if not os.path.isdir(d):
            zipfile.ZipFile(aar).extractall(d)
        for jar in [f'{d}/classes.jar'] + sorted(glob.glob(f'{d}/libs/*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
        found.append(name)
    return found


def existing(res_dirs):
    """(type, name) of every resource the res folders define, with styles under their real names."""
    have, styles = set(), {}
    for res in res_dirs:
        for sub in sorted(os.listdir(res)):
            kind = sub.split('-')[0]
            path = os.path.join(res, sub)
            if kind == 'values':
                for f in glob.glob(f'{path}/*.xml'):
                    for el in ET.parse(f).getroot():
                        name = el.get('name')
                        if name is None:
                            continue
                        tag = el.get('type') if el.tag == 'item' else el.tag
                        tag = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'styleable'}.get(tag, tag)
                        if tag == 'styleable':
                            for a in el.iter('attr'):
                                if not a.get('name', '').startswith('android:'):
                                    have.add(('attr', a.get('name')))
                        if tag == 'style':
                            styles[name.replace('.', '_')] = name
                        have.add((tag, name))
            elif kind in FILE_TYPES:
                for f in os.listdir(path):
                    have.add((kind, f.split('.')[0]))
                    if kind == 'layout' and f.endswith('.xml'):
                        for i in re.findall(r'@\+id/(\w+)', open(os.path.join(path, f), encoding='utf-8').read()):
                            have.add(('id', i))
    return have, styles


def committed_r():
    entries, kind = [], None
    for line in open('src/main/java/com/BrariLin/R.java', encoding='utf-8'):
        m = re.search(r'class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'int (\w+) = (\d+);', line)
        if m and kind not in ('styleable', 'anim'):
            entries.append((kind, m.group(1), int(m.group(2))))
    return entries


def main():
    runtime = unpack('aars', f'{T}/classes')
    unpack('test-aars', f'{T}/test-classes', set(runtime))
    aar_res = [f'{T}/aar/{n}/res' for n in runtime if os.path.isdir(f'{T}/aar/{n}/res')]

    work = f'{T}/res-app'
    shutil.rmtree(work, ignore_errors=True)
    shutil.copytree('src/main/res', work)
    have, styles = existing([work] + aar_res)
    entries = committed_r()
    lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
    pinned = []
    for kind, name, value in entries:
        if kind == 'id':
            lines.append(f'    <item type="id" name="{name}"/>')
        real = styles.get(name, name) if kind == 'style' else name
        if kind != 'id' and (kind, real) not in have:
            continue
        if kind == 'attr':
            value = (value & 0xff00ffff) | 0x00010000
        else:
            pinned.append((kind, name, value))
        lines.append(f'    <public type="{kind}" name="{real}" id="0x{value:08x}"/>')
    lines.append('</resources>')
    with open(f'{work}/values/public.xml', 'w', encoding='utf-8') as f:
        f.write('\n'.join(lines) + '\n')

    packages = []
    for n in runtime:
        r_txt = f'{T}/aar/{n}/R.txt'
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            packages.append(ET.parse(f'{T}/aar/{n}/AndroidManifest.xml').getroot().get('package'))
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-S', work]
    for r in aar_res:
        cmd += ['-S', r]
    cmd += ['-J', GEN, '--extra-packages', ':'.join(sorted(set(packages))), '-F', f'{T}/resources.ap_']
    subprocess.run(cmd, check=True)

    made = {}
    kind = None
    app_r = f'{GEN}/com/BrariLin/R.java'
    for line in open(app_r, encoding='utf-8'):
        m = re.search(r'class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'int (\w+)=0x([0-9a-f]+);', line)
        if m:
            made[(kind, m.group(1))] = int(m.group(2), 16)
    wrong = [f'{k}.{n}: R.java {v:#x}, aapt {made.get((k, n), 0):#x}' for k, n, v in pinned if made.get((k, n)) != v]
    if wrong:
        sys.exit('resource ids differ from R.java:\n' + '\n'.join(wrong))
    os.replace(app_r, f'{T}/aapt-R.java')

    props = f'{T}/test-classes/com/android/tools'
    os.makedirs(props, exist_ok=True)
    base = os.path.abspath('.')
    with open(f'{props}/test_config.properties', 'w') as f:
        f.write(f'android_merged_manifest={base}/src/main/AndroidManifest.xml\n'
                f'android_resource_apk={os.path.abspath(T)}/resources.ap_\nandroid_custom_package=com.BrariLin\n')


main()
