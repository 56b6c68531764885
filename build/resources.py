#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

1. Stages the sources to compile: every file of src/main/java, less the parts that
   build/left-out.txt lists, linked into target/src.
2. Unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test}: their
   classes into target/classes (test-only ones into target/test-classes), their res/ into
   target/aar/<name>/res, rewritten where aapt v1 can't read aapt2's syntax.
3. Runs Debian's aapt over src/main/res (its appType set from APP_TYPE, when given) and the
   AARs' res/, writing R.java and the resource apk that Robolectric reads, then one small R per
   library package whose inner classes extend the app's R.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base, framework, package = sys.argv[1:4]
target = os.path.join(base, 'target')
java = os.path.join(base, 'src/main/java')

# 1. sources
left = []
with open(os.path.join(base, 'build/left-out.txt')) as f:
    for line in f:
        line = line.split('#')[0].strip()
        if line:
            left.append(line)
staged = os.path.join(target, 'src')
shutil.rmtree(staged, ignore_errors=True)
for root, _, files in os.walk(java):
    for name in files:
        rel = os.path.relpath(os.path.join(root, name), java)
        if any(rel == l or rel.startswith(l.rstrip('/') + '/') for l in left):
            continue
        dest = os.path.join(staged, rel)
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        os.symlink(os.path.join(root, name), dest)


# 2. AARs
def unzip_jar(jar, out):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            # Kotlin finds the libraries' top-level functions through their META-INF/*.kotlin_module
            if n.endswith('/') or n.startswith('META-INF/') and not (
                    n.startswith('META-INF/services') or n.endswith('.kotlin_module')):
                continue
            z.extract(n, out)


main = {os.path.basename(p) for p in glob.glob(os.path.join(target, 'aars/main/*.aar'))}
aars = sorted(glob.glob(os.path.join(target, 'aars/main/*.aar'))) + sorted(
    p for p in glob.glob(os.path.join(target, 'aars/test/*.aar')) if os.path.basename(p) not in main)
res_dirs, packages = [], set()
for aar in aars:
    name = os.path.basename(aar)[:-4]
    out = os.path.join(target, 'aar', name)
    classes = os.path.join(target, 'classes' if os.path.basename(aar) in main else 'test-classes')
    if not os.path.exists(os.path.join(out, '.done')):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        res = os.path.join(out, 'res')
        for d in glob.glob(os.path.join(res, '*-v3?')):
            shutil.rmtree(d)
        for path in glob.glob(os.path.join(res, '**/*.xml'), recursive=True):
            with open(path, encoding='utf-8') as f:
                text = f.read()
            new = text.replace('<id name=', '<item type="id" name=')
            new = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r'\1', new)
            new = re.sub(r'(<attr format="[^"]*"\s+)(name="android:[^"]*")', r'<attr \2', new)
            new = re.sub(r'\s*android:lStar="[^"]*"', '', new)
            new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', new)
            new = re.sub(r'<dimen name="([^"]*)">(-?[\d.]+%)</dimen>',
                         r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
            if '/layout' in path:
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(new)
        open(os.path.join(out, '.done'), 'w').close()
    marker = os.path.join(classes, '.aar-' + name)
    if not os.path.exists(marker):
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs/*.jar')):
            if os.path.exists(jar):
                unzip_jar(jar, classes)
        os.makedirs(classes, exist_ok=True)
        open(marker, 'w').close()
    with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
        m = re.search(r'package="([^"]+)"', f.read())
    if m:
        packages.add(m.group(1))
    if os.path.isdir(os.path.join(out, 'res')):
        res_dirs.append(os.path.join(out, 'res'))

# material's <macro>s are used as @macro/name in its own files: expand them everywhere
macros = {}
for res in res_dirs:
    for path in glob.glob(os.path.join(res, 'values*/*.xml')):
        with open(path, encoding='utf-8') as f:
            macros.update(re.findall(r'<macro name="([^"]*)">([^<]*)</macro>', f.read()))
for res in res_dirs:
    for path in glob.glob(os.path.join(res, '**/*.xml'), recursive=True):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        new = re.sub(r'\s*<macro name="[^"]*">[^<]*</macro>', '', text)
        while '@macro/' in new:
            new = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], new)
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)

# 3. aapt
gen = os.path.join(target, 'generated-sources/aapt')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', os.path.join(base, 'src/main/AndroidManifest.xml'), '-I', framework]
# APP_TYPE (Separated, Single, Compact or the number) builds that type: its appType comes first
app_type = os.environ.get('APP_TYPE')
if app_type:
    app_type = {'Separated': '0', 'Single': '1', 'Compact': '2'}.get(app_type, app_type)
    values = os.path.join(target, 'app-type/values')
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, 'app_type.xml'), 'w', encoding='utf-8') as f:
        f.write('<resources>\n    <integer name="appType">%d</integer>\n</resources>\n' % int(app_type))
    cmd += ['-S', os.path.dirname(values)]
cmd += ['-S', os.path.join(base, 'src/main/res')]
for res in res_dirs:
    cmd += ['-S', res]
assets = os.path.join(base, 'src/main/assets')
if os.path.isdir(assets):
    cmd += ['-A', assets]
cmd += ['-J', gen, '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(cmd, check=True)

r_path = os.path.join(gen, *package.split('.'), 'R.java')
with open(r_path, encoding='utf-8') as f:
    r = f.read()
r = r.replace('public static final class', 'public static class')
# lStar was stripped from the libraries' files; keep the index names their code reads
for m in re.finditer(r'public static final int (\w+)_lStar = (\d+);', r):
    r = r.replace(m.group(0), m.group(0) + '\n        public static final int %s_android_lStar = %s;' % (m.group(1), m.group(2)))
with open(r_path, 'w', encoding='utf-8') as f:
    f.write(r)
inner = re.findall(r'public static class (\w+) \{', r)

# One R for each library package, and for the packages of the app's own code that read R
for pkg in sorted(packages | {'app', 'app.resources', 'resources', 'app.donate'}):
    if pkg == package:
        continue
    d = os.path.join(gen, *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    body = ''.join('    public static final class %s extends %s.R.%s {}\n' % (c, package, c) for c in inner)
    with open(os.path.join(d, 'R.java'), 'w', encoding='utf-8') as f:
        f.write('package %s;\n\npublic final class R {\n%s}\n' % (pkg, body))
