#!/usr/bin/env python3
"""Finds the main source files that compile together and writes the rest into pom.xml's excludes list.

Run after `mvn -q generate-sources` (R and the AARs' classes must be there). It compiles every file
under src/main/java with javac, drops each file that javac reports an error in, and repeats until
the rest compiles clean. The files dropped go between the EXCLUDES markers in pom.xml.
Then it does the same for the test sources (src/test/java; stubs/server and stubs/device must compile), into testExcludes.
Usage: python3 build/excludes.py [--keep-current]  (--keep-current starts from the pom's list)"""
import os, re, subprocess, sys, tempfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(root)
src = "src/main/java"
cpfile = "target/cp.txt"
if not os.path.exists(cpfile):
    subprocess.run(["mvn", "-q", "-B", "dependency:build-classpath", "-Dmdep.outputFile=" + cpfile,
                    "-Dmdep.includeScope=compile"], check=True)
cp = open(cpfile).read().strip() + ":target/aar-classes"
files = sorted(os.path.join(d, f) for d, _, fs in os.walk(src) for f in fs if f.endswith(".java"))
stubs = sorted(os.path.join(d, f) for d, _, fs in os.walk("stubs/sdk") for f in fs if f.endswith(".java"))
pom = open("pom.xml").read()
begin = "<!-- EXCLUDES BEGIN: files that do not compile yet (kept by build/excludes.py) -->"
end = "<!-- EXCLUDES END -->"
out = set()
if "--keep-current" in sys.argv:
    seg = pom[pom.index(begin):pom.index(end)]
    out = {src + "/" + m for m in re.findall(r"<exclude>(.*?)</exclude>", seg)}
gen = [os.path.join(d, f) for d, _, fs in os.walk("target/generated-sources/r") for f in fs if f.endswith(".java")]
err = re.compile(r"^(\S+\.java):\d+: error:")


def fixpoint(files, fixed, out, cp, dest, what):
    """Drops from files the ones javac reports errors in until the rest, with fixed (which must compile), compiles."""
    while True:
        todo = [f for f in files if f not in out] + fixed
        with open(dest + ".args", "w") as a:
            a.write("\n".join(todo))
        r = subprocess.run(["javac", "-nowarn", "-Xmaxerrs", "1000000", "-encoding", "UTF-8", "--release", "17",
                            "-proc:none", "-implicit:none", "-sourcepath", "", "-cp", cp, "-d", dest, "@" + dest + ".args"],
                           capture_output=True, text=True)
        bad = {os.path.relpath(m.group(1), root) for m in map(err.match, r.stderr.splitlines()) if m}
        if bad & set(fixed):
            sys.exit(what + ": a file that must compile does not:\n" + r.stderr[-3000:])
        if r.returncode == 0:
            return out
        if not bad:
            sys.exit("javac failed without a file to drop:\n" + r.stderr[-3000:])
        out |= bad
        print(f"{what}: dropped {len(bad)}, {len(files) - len(out)} left", flush=True)


def write(pom, tag, begin, end, out, root_dir):
    rows = "".join(f"\n            <{tag}>{f[len(root_dir) + 1:]}</{tag}>" for f in sorted(out))
    return pom[:pom.index(begin) + len(begin)] + rows + "\n            " + pom[pom.index(end):]


with tempfile.TemporaryDirectory() as tmp:
    out = fixpoint(files, stubs + gen, out, cp, tmp + "/main", "main")
    pom = write(pom, "exclude", begin, end, out, src)
    print(f"{len(files) - len(out)} of {len(files)} files compile; {len(out)} excluded")
    test_cpfile = "target/test-cp.txt"
    if not os.path.exists(test_cpfile):
        subprocess.run(["mvn", "-q", "-B", "dependency:build-classpath", "-Dmdep.outputFile=" + test_cpfile,
                        "-Dmdep.includeScope=test"], check=True)
    tests = sorted(os.path.join(d, f) for d, _, fs in os.walk("src/test/java") for f in fs if f.endswith(".java"))
    hosts = sorted(os.path.join(d, f) for r in ("stubs/server", "stubs/device") for d, _, fs in os.walk(r) for f in fs if f.endswith(".java"))
    tout = fixpoint(tests, hosts, set(), tmp + "/main:target/aar-test-classes:" + open(test_cpfile).read().strip() + ":target/aar-classes",
                    tmp + "/test", "test")
    pom = write(pom, "testExclude", "<!-- TEST EXCLUDES BEGIN -->", "<!-- TEST EXCLUDES END -->", tout, "src/test/java")
    print(f"{len(tests) - len(tout)} of {len(tests)} test files compile; {len(tout)} excluded")
open("pom.xml", "w").write(pom)
