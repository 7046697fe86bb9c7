"""Build step: rewrites an unpacked AAR's res/values*/ XML into what Debian's older aapt reads:
folders for API levels past 30 (which its framework lacks) go, <id> tags become <item type="id">,
@id/ outside values becomes @+id/, <macro> values are put in place of @macro/ references, and
android: attributes named in a declare-styleable lose their format; a fraction dimen becomes an item;
android:lStar (API 31) becomes a local attr that keeps the R field name."""
import re, shutil, sys, pathlib
res = pathlib.Path(sys.argv[1])
for d in list(res.iterdir()):
    v = re.search(r'-v(\d+)', d.name)
    if v and int(v.group(1)) > 30:
        shutil.rmtree(d)
files = list(res.glob('*/*.xml'))
macros = {}
for f in files:
    for n, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read_text()):
        macros[n] = v
for f in files:
    s = f.read_text()
    t = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', s)
    t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
    t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
    t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)
    t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
    t = re.sub(r'<attr name="android:(lStar)"/>', r'<attr name="android_\1" format="float"/>', t)
    if not f.parent.name.startswith('values'):
        t = t.replace('"@id/', '"@+id/')
    if t != s:
        f.write_text(t)
