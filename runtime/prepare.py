#!/usr/bin/env python3
"""Lays out the Eclipse 4.31 runtime for run-ide.sh.

Usage: prepare.py [--app=ID --args=FILE --config=DIR] RUNTIME_DIR BUNDLE_JAR...
Reads RUNTIME_DIR/jars (filled by runtime/pom.xml), gives the plain jars of the CSS engine and of
Lucene (the help system's search) an OSGi manifest, and writes RUNTIME_DIR/launch.args: the java
arguments that start the IDE workbench with every bundle of the runtime and the project's
BUNDLE_JARs. The options start application ID instead (no product), and write the arguments to FILE
with the configuration area DIR (the OSGi test run).
"""
import os, re, sys, zipfile

opts = dict(a[2:].split('=', 1) for a in sys.argv[1:] if a.startswith('--'))
sys.argv[1:] = [a for a in sys.argv[1:] if not a.startswith('--')]
rt = sys.argv[1]
jars_dir = os.path.join(rt, 'jars')
plugins = os.path.join(rt, 'plugins')
os.makedirs(plugins, exist_ok=True)
jars = sorted(os.listdir(jars_dir))


def find(prefix):
    return os.path.join(jars_dir, next(j for j in jars if j.startswith(prefix)))


def manifest_text(headers):
    out = []
    for k, v in headers:
        line = f'{k}: {v}'
        out.append(line[:70])
        line = line[70:]
        while line:
            out.append(' ' + line[:69])
            line = line[69:]
    return '\r\n'.join(out) + '\r\n\r\n'


def packages(zf):
    return sorted({os.path.dirname(n).replace('/', '.') for n in zf.namelist()
                   if n.endswith('.class') and '/' in n and not n.startswith('META-INF')})


def wrap(target, sources, bsn, version, exports, imports):
    """Merges SOURCES into one bundle TARGET with the given manifest headers."""
    seen = set()
    with zipfile.ZipFile(target + '.tmp', 'w', zipfile.ZIP_DEFLATED) as out:
        headers = [('Manifest-Version', '1.0'), ('Bundle-ManifestVersion', '2'),
                   ('Bundle-SymbolicName', bsn), ('Bundle-Version', version),
                   ('Export-Package', ','.join(exports))]
        if imports:
            headers.append(('Import-Package', ','.join(imports)))
        out.writestr('META-INF/MANIFEST.MF', manifest_text(headers))
        for src in sources:
            with zipfile.ZipFile(src) as zf:
                for n in zf.namelist():
                    if n in seen or n.endswith('/') or n.upper() == 'META-INF/MANIFEST.MF' \
                            or re.match(r'META-INF/.*\.(SF|RSA|DSA)$', n, re.I):
                        continue
                    seen.add(n)
                    out.writestr(n, zf.read(n))
    os.replace(target + '.tmp', target)  # a run reading the old jar never sees a half-written one


plain = {'batik-', 'xmlgraphics-commons', 'commons-logging', 'xml-apis-ext', 'commons-jxpath', 'lucene-'}

batik = [find(p) for p in ('batik-css', 'batik-util', 'batik-constants', 'batik-i18n',
                           'batik-shared-resources', 'xmlgraphics-commons', 'commons-logging')]
pk = set()
for b in batik:
    with zipfile.ZipFile(b) as zf:
        pk.update(packages(zf))
wrap(os.path.join(plugins, 'org.apache.batik.css_1.17.0.jar'), batik, 'org.apache.batik.css', '1.17.0',
     [f'{p};version="1.17.0"' for p in sorted(pk)],
     ['org.w3c.css.sac;version="1.3.0"', 'org.w3c.dom.svg;resolution:=optional',
      'org.w3c.dom.smil;resolution:=optional'])

sac = find('xml-apis-ext')
with zipfile.ZipFile(sac) as zf:
    sac_pk = packages(zf)
wrap(os.path.join(plugins, 'org.w3c.css.sac_1.3.4.jar'), [sac], 'org.w3c.css.sac', '1.3.4',
     [f'{p};version="1.3.0"' for p in sac_pk], [])

jx = find('commons-jxpath')
with zipfile.ZipFile(jx) as zf:
    mf = zf.read('META-INF/MANIFEST.MF').decode()
mf = re.sub(r'\r?\n ', '', mf)
headers = [tuple(l.split(': ', 1)) for l in mf.splitlines() if ': ' in l]
imp = dict(headers).get('Import-Package', '')
parts = re.findall(r'((?:[^,"]|"[^"]*")+)', imp)
fixed = [p if not re.match(r'\s*(javax\.servlet|org\.jdom|org\.apache\.commons\.beanutils)', p)
         or 'resolution:=' in p else p + ';resolution:=optional' for p in parts]
headers = [(k, ','.join(fixed) if k == 'Import-Package' else v) for k, v in headers]
jx_target = os.path.join(plugins, 'org.apache.commons.jxpath_1.3.0.jar')
with zipfile.ZipFile(jx) as zf, zipfile.ZipFile(jx_target + '.tmp', 'w', zipfile.ZIP_DEFLATED) as out:
    out.writestr('META-INF/MANIFEST.MF', manifest_text(headers))
    for n in zf.namelist():
        if n != 'META-INF/MANIFEST.MF' and not n.endswith('/'):
            out.writestr(n, zf.read(n))
os.replace(jx_target + '.tmp', jx_target)

# Lucene for the help system's search: each jar its own bundle, by the names org.eclipse.help.base requires.
lucene_pk = []
for part in ('core', 'analysis-common', 'analysis-smartcn'):
    src = find(f'lucene-{part}-')
    with zipfile.ZipFile(src) as zf:
        pk = packages(zf)
    wrap(os.path.join(plugins, f'org.apache.lucene.{part}_9.10.0.jar'), [src], f'org.apache.lucene.{part}', '9.10.0',
         [f'{p};version="9.10.0"' for p in pk], [f'{p};version="[9.10.0,10)"' for p in lucene_pk])
    lucene_pk += pk

start2 = ('org.eclipse.equinox.common', 'org.apache.felix.scr', 'org.eclipse.equinox.event')
bundles = []
osgi = launcher = None
found = [os.path.join(jars_dir, j) for j in jars if not any(j.startswith(p) for p in plain)]
found += [os.path.join(plugins, j) for j in sorted(os.listdir(plugins))]
for path in found + sys.argv[2:]:
    name = os.path.basename(path)
    if name.startswith('org.eclipse.osgi-'):
        osgi = os.path.realpath(path)
        continue
    if name.startswith('org.eclipse.equinox.launcher-'):
        launcher = os.path.realpath(path)
    flag = ''
    if any(name.startswith(s + '-') for s in start2):
        flag = '@2:start'
    elif name.startswith('org.eclipse.core.runtime-'):
        flag = '@start'
    bundles.append(f'reference:file:{os.path.realpath(path)}{flag}')

args = [f'-Dosgi.bundles={",".join(bundles)}', '-Dosgi.bundles.defaultStartLevel=4',
        f'-Dosgi.install.area=file:{os.path.abspath(rt)}/',
        f'-Dosgi.configuration.area=file:{os.path.abspath(opts.get("config", rt + "/configuration"))}/',
        '-Dosgi.clean=true',
        # apache-jsp requires a service loader extender; none is installed, so the framework offers the capability.
        '-Dorg.osgi.framework.system.capabilities.extra=osgi.extender;osgi.extender="osgi.serviceloader.processor";version:Version="1.0"',
        f'-Declipse.application={opts.get("app", "org.eclipse.ui.ide.workbench")}',
        *([] if 'app' in opts else ['-Declipse.product=org.eclipse.platform.ide']),
        # The test run would otherwise read the extension registry that the IDE cached in RUNTIME_DIR/configuration.
        *(['-Declipse.noRegistryCache=true'] if 'config' in opts else []),
        # The launcher ends the JVM with the application's exit code once the framework has stopped.
        f'-Dosgi.framework=file:{osgi}', '-cp', launcher, 'org.eclipse.equinox.launcher.Main']
with open(opts.get('args', os.path.join(rt, 'launch.args')), 'w') as f:
    f.write('\n'.join(f'"{a}"' if ' ' in a else a for a in args) + '\n')
