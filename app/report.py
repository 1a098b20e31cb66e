#!/usr/bin/env python3
"""Compiles all first-commit sources, the excluded ones too, and prints the errors per part.

Run after a build (`mvn -B package -DskipTests`), which leaves the class path and R here:
  python3 app/report.py                   errors per part (../shared/parts/*.txt); never fails
  python3 app/report.py --part app-core   and that part's errors, file by file
  python3 app/report.py --exclusions      rewrites app/excluded.txt: the files that fail to
                                          compile once every failing file is left out
The numbered pieces (X.2.java ...) stand apart: they are members still to be merged into X.java.
The whole listing goes to app/target/all-sources-errors.txt.
"""
import collections, glob, os, re, shutil, subprocess, sys, tempfile

import prepare

here = os.path.dirname(os.path.abspath(__file__))
root = os.path.dirname(here)
target = os.path.join(here, 'target')
java_root = os.path.join(root, 'src', 'main', 'java')
PIECE = re.compile(r'\.\d+\.java$')
ERROR = re.compile(r'^(/[^:]+\.(?:java|kt)):(\d+):(?:\d+:)? error: (.*)$')
KT_ERROR = re.compile(r'^([^:\s]+\.kt):(\d+):\d+: error: (.*)$')
M2 = os.path.expanduser('~/.m2/repository')


def rel(path):
    return os.path.relpath(path, root)


def sources():
    out = []
    for folder, _, files in os.walk(java_root):
        out += [os.path.join(folder, f) for f in files if f.endswith(('.java', '.kt'))]
    return sorted(out)


def extra_sources(work):
    """R as linked now from src/main/res (the last build's R where that fails), and stubs/."""
    r = os.path.join(work, 'generated-sources', 'r')
    if prepare.aapt(work):
        print('aapt failed (above): the report uses the last build\'s R', flush=True)
        r = os.path.join(target, 'generated-sources', 'r')
    out = []
    for folder in (r, os.path.join(root, 'stubs')):
        for d, _, files in os.walk(folder):
            out += [os.path.join(d, f) for f in files if f.endswith('.java')]
    return out


def classpath():
    path = os.path.join(target, 'classpath.txt')
    if not os.path.exists(path):
        sys.exit('no app/target/classpath.txt: build first (mvn -B package -DskipTests)')
    return open(path).read().strip()


def kotlin_compiler():
    jars = [f'{M2}/org/jetbrains/kotlin/kotlin-compiler/1.9.22/kotlin-compiler-1.9.22.jar',
            f'{M2}/org/jetbrains/kotlin/kotlin-stdlib/1.9.22/kotlin-stdlib-1.9.22.jar',
            f'{M2}/org/jetbrains/kotlin/kotlin-script-runtime/1.9.22/kotlin-script-runtime-1.9.22.jar']
    for pattern in ('org/jetbrains/kotlin/kotlin-reflect/*/*.jar', 'org/jetbrains/intellij/deps/trove4j/*/*.jar',
                    'org/jetbrains/annotations/13.0/*.jar',
                    'org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/*/*.jar'):
        jars += sorted(glob.glob(os.path.join(M2, pattern)))[-1:]
    return ':'.join(j for j in jars if os.path.exists(j))


def run_kotlin(kt, java, cp, out):
    """Errors of the Kotlin files, by file; the classes land in out when there are none."""
    errors = collections.defaultdict(list)
    if not kt:
        return errors
    cmd = ['java', '-Xmx2g', '-cp', kotlin_compiler(), 'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler',
           '-nowarn', '-Xskip-metadata-version-check', '-jvm-target', '17', '-cp', cp, '-d', out] + kt + java
    done = subprocess.run(cmd, capture_output=True, text=True)
    for line in (done.stdout + done.stderr).splitlines():
        m = KT_ERROR.match(line)
        if m:
            path = os.path.abspath(m.group(1))
            errors[path].append(f'{rel(path)}:{m.group(2)}: {m.group(3)}')
    if done.returncode and not errors:
        errors[kt[0]].append(f'{rel(kt[0])}: kotlinc failed: {(done.stdout + done.stderr)[-2000:]}')
    return errors


def run_javac(java, cp, out):
    errors = collections.defaultdict(list)
    with tempfile.NamedTemporaryFile('w', suffix='.args', delete=False) as args:
        args.write('\n'.join(f'"{p}"' for p in java))
    cmd = ['javac', '-J-Xmx2500m', '--release', '17', '-encoding', 'UTF-8', '-proc:none', '-nowarn',
           '-Xmaxerrs', '1000000', '-XDshould-stop.ifError=FLOW', '-implicit:none',
           '-cp', cp, '-d', out, '@' + args.name]
    done = subprocess.run(cmd, capture_output=True, text=True)
    os.unlink(args.name)
    lines = done.stderr.splitlines()
    for i, line in enumerate(lines):
        m = ERROR.match(line)
        if m:
            detail = [l.strip() for l in lines[i + 1:i + 5] if l.startswith(('  symbol:', '  location:'))]
            errors[m.group(1)].append(f'{rel(m.group(1))}:{m.group(2)}: {m.group(3)}' + ''.join(f' [{d}]' for d in detail))
    if done.returncode and not errors:
        errors['javac'].append(done.stderr[-2000:])
    return errors


def compile_all(files):
    """Compiles the files (Kotlin first); returns the errors by file."""
    work = tempfile.mkdtemp(prefix='all-sources-')
    out = os.path.join(work, 'classes')
    try:
        kt = [f for f in files if f.endswith('.kt')]
        java = [f for f in files if f.endswith('.java')] + extra_sources(work)
        cp = classpath()
        errors = run_kotlin(kt, java, cp, out)
        # kotlinc writes no class while any Kotlin file fails: compile the clean ones again for javac
        clean = [f for f in kt if f not in errors]
        while errors and clean:
            again = run_kotlin(clean, java, cp, out)
            if not again:
                break
            errors.update(again)
            clean = [f for f in clean if f not in again]
        errors.update(run_javac(java, cp + ':' + out, out))
        return errors
    finally:
        shutil.rmtree(work, ignore_errors=True)


def parts():
    owner = {}
    for path in sorted(glob.glob(os.path.join(root, '..', 'shared', 'parts', '*.txt'))):
        part = os.path.basename(path)[:-4]
        if part == 'shared-gaps':
            continue
        for line in open(path):
            owner[line.strip()] = part
    # a first-commit file renamed since keeps its part
    first = subprocess.run(['git', '-C', root, 'rev-list', '--max-parents=0', 'HEAD'], capture_output=True, text=True).stdout.split()
    if first:
        renames = subprocess.run(['git', '-C', root, 'diff', '-M', '--name-status', '--diff-filter=R', first[0], 'HEAD'],
                                 capture_output=True, text=True).stdout
        for line in renames.splitlines():
            _, old, new = line.split('\t')
            if old in owner:
                owner[new] = owner[old]
    return {p: o for p, o in owner.items() if os.path.exists(os.path.join(root, p))}


def exclusions():
    files = [f for f in sources() if not PIECE.search(f)]
    left_out = set()
    while True:
        errors = compile_all([f for f in files if f not in left_out])
        failing = {f for f in errors if f in files}
        if not failing:
            break
        if not failing - left_out:
            sys.exit('errors outside the first-commit files: ' + '\n'.join(sum(errors.values(), [])[:20]))
        left_out |= failing
        print(f'{len(left_out)} files left out so far', flush=True)
    pieces = [f for f in sources() if PIECE.search(f)]
    with open(os.path.join(here, 'excluded.txt'), 'w') as out:
        out.write("# First-commit files that don't compile yet, one path a line (see README)\n")
        out.writelines(rel(f) + '\n' for f in sorted(left_out) + pieces)
    print(f'{len(left_out) + len(pieces)} files excluded, {len(files) - len(left_out)} compile')


def report(show):
    files = [f for f in sources() if not PIECE.search(f)]
    errors = compile_all(files)
    owner = parts()
    per_part = collections.defaultdict(lambda: [0, 0])
    listing = os.environ.get('REPORT_LISTING', os.path.join(target, 'all-sources-errors.txt'))
    with open(listing, 'w') as out:
        for f in sorted(errors):
            part = owner.get(rel(f), 'other')
            per_part[part][0] += 1
            per_part[part][1] += len(errors[f])
            out.writelines(e + '\n' for e in errors[f])
    excluded = {l.strip() for l in open(os.path.join(here, 'excluded.txt')) if not l.startswith('#')}
    # excluded, yet no error of its own: it waits on excluded files it uses
    waiting = {p for p in excluded if os.path.join(root, p) not in errors and not PIECE.search(p)}
    print(f'{"part":32} {"files":>6} {"excluded":>9} {"failing":>8} {"errors":>7} {"waiting":>8}')
    for part in sorted(set(owner.values())) + ['other']:
        mine = [p for p, o in owner.items() if o == part]
        if part == 'other' and not per_part.get('other'):
            continue
        fail, count = per_part.get(part, (0, 0))
        print(f'{part:32} {len(mine):>6} {len([p for p in mine if p in excluded]):>9} {fail:>8} {count:>7}'
              f' {len([p for p in mine if p in waiting]):>8}')
    print(f'{"all":32} {len(files):>6} {len(excluded):>9} {len(errors):>8} {sum(map(len, errors.values())):>7} {len(waiting):>8}')
    if show:
        for f in sorted(errors):
            if owner.get(rel(f), 'other') == show:
                print('\n'.join(errors[f]))
        for p in sorted(waiting):
            if owner.get(p, 'other') == show:
                print(f'{p}: no error of its own; waits on excluded files it uses')


if __name__ == '__main__':
    if '--exclusions' in sys.argv:
        exclusions()
    else:
        report(sys.argv[sys.argv.index('--part') + 1] if '--part' in sys.argv else None)
