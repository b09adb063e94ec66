#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AAR dependencies, links the app's res/
with the AARs' res through Debian's aapt into R.java and a resource apk, and writes the
test_config.properties that Robolectric reads.

usage: android.py BUILD_DIR BASEDIR
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
build, base = sys.argv[1], sys.argv[2]
aars = sorted(glob.glob(os.path.join(build, 'aar-files', '*.aar')))
classes = os.path.join(build, 'aar-classes')
res_root = os.path.join(build, 'aar-res')
for d in (classes, res_root):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)

packages, res_dirs = [], []
for aar in aars:
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        manifest = z.read('AndroidManifest.xml').decode('utf-8')
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        # classes.jar and libs/*.jar of each AAR go into one folder on the class paths
        for jar in [n for n in names if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]:
            tmp = os.path.join(build, 'aar-tmp.jar')
            with open(tmp, 'wb') as f:
                f.write(z.read(jar))
            with zipfile.ZipFile(tmp) as j:
                for entry in j.namelist():
                    if not entry.endswith('/') and not entry.startswith('META-INF/versions/'):
                        j.extract(entry, classes)
            os.remove(tmp)
        res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
        if not res:
            continue
        out = os.path.join(res_root, name)
        for n in res:
            z.extract(n, out)
    packages.append(package)
    res_dirs.append(os.path.join(out, 'res'))
    # API 31+ resources name framework values that the API 29 framework-res lacks
    for newer in glob.glob(os.path.join(out, 'res', '*-v3[1-9]*')):
        shutil.rmtree(newer)
    # aapt2-only forms rewritten for Debian's aapt (NOTES.md)
    for path in glob.glob(os.path.join(out, 'res', '*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', new)
        new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
        new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%p?)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        if '/layout' in os.path.dirname(path):
            new = re.sub(r'"@id/', '"@+id/', new)
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)

gen = os.path.join(build, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(build, 'resources.ap_')
extra = ['com.quarorix.quarorix'] + [p for p in dict.fromkeys(packages) if p != 'com.drarolia.consumer']
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', os.path.join(base, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
       '-S', os.path.join(base, 'src/main/res')]
for r in res_dirs:
    cmd += ['-S', r]
if os.path.isdir(os.path.join(base, 'src/main/assets')):
    cmd += ['-A', os.path.join(base, 'src/main/assets')]
cmd += ['--extra-packages', ':'.join(extra), '-J', gen, '-F', apk]
subprocess.run(cmd, check=True)

config = os.path.join(build, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\n' % os.path.join(base, 'src/main/AndroidManifest.xml'))
    f.write('android_resource_apk=%s\n' % apk)
    f.write('android_custom_package=com.drarolia.consumer\n')
