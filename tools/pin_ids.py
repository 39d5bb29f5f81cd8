#!/usr/bin/env python3
"""Rewrites src/main/res/values/public.xml: pins every resource under src/main/res (and every @+id a layout
declares) to its id in the hand-kept src/main/java/com/pellaro/aoaoa/R.java, so that aapt numbers them alike.
Run it after adding or removing a resource."""
import os, re, sys

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
res = os.path.join(root, 'src/main/res')
r_ids = {}
kind = None
for line in open(os.path.join(root, 'src/main/java/com/pellaro/aoaoa/R.java'), encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r'\s*public static final int (\w+)\s*=\s*(\d+);', line)
    if m and kind != 'styleable':
        r_ids[(kind, m.group(1))] = int(m.group(2))

found = set()
for d in sorted(os.listdir(res)):
    base = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, d))):
        path = os.path.join(res, d, f)
        if base == 'values':
            if f == 'public.xml':
                continue
            text = open(path, encoding='utf-8').read()
            for tag, name in re.findall(r'<(string|color|dimen|style|string-array|integer-array|array|attr|item)\b[^>]*?name="([^"]+)"', text):
                t = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                if tag == 'item':
                    m = re.search(r'<item\b[^>]*type="(\w+)"[^>]*name="%s"|<item\b[^>]*name="%s"[^>]*type="(\w+)"' % (re.escape(name), re.escape(name)), text)
                    if not m:
                        continue
                    t = m.group(1) or m.group(2)
                found.add((t, name))
            for name in re.findall(r'@\+id/(\w+)', text):
                found.add(('id', name))
        else:
            found.add((base, f.split('.')[0]))
            if f.endswith('.xml'):
                for name in re.findall(r'@\+id/(\w+)', open(path, encoding='utf-8').read()):
                    found.add(('id', name))

missing = [k for k in found if (k[0], k[1].replace('.', '_')) not in r_ids]
if missing:
    sys.exit('not in R.java: %s' % sorted(missing))
out = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Written by tools/pin_ids.py: each resource keeps its id from R.java. -->', '<resources>']
for t, name in sorted(found):
    if t == 'id':
        out.append('    <item type="id" name="%s"/>' % name)
for t, name in sorted(found, key=lambda k: r_ids[(k[0], k[1].replace('.', '_'))]):
    out.append('    <public type="%s" name="%s" id="0x%08x"/>' % (t, name, r_ids[(t, name.replace('.', '_'))]))
out.append('</resources>')
open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8').write('\n'.join(out) + '\n')
print('pinned %d resources' % len(found))
