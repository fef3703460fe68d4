#!/usr/bin/env python3
"""Finds the main source files that compile together and writes the rest into pom.xml's excludes list.

Run after `mvn -q generate-sources` (R and the AARs' classes must be there). It compiles every file
under src/main/java with javac, drops each file that javac reports an error in, and repeats until
the rest compiles clean. The files dropped go between the EXCLUDES markers in pom.xml.
Usage: python3 build/excludes.py [--keep-current]  (--keep-current starts from the pom's list)"""
import os, re, subprocess, sys, tempfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(root)
src = "src/main/java"
cpfile = "target/cp.txt"
if not os.path.exists(cpfile):
    subprocess.run(["mvn", "-q", "-B", "dependency:build-classpath", "-Dmdep.outputFile=" + cpfile,
                    "-Dmdep.includeScope=compile"], check=True)
cp = open(cpfile).read().strip() + ":target/classes"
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
with tempfile.TemporaryDirectory() as tmp:
    while True:
        todo = [f for f in files if f not in out] + stubs
        with open(os.path.join(tmp, "args"), "w") as a:
            a.write("\n".join(todo + gen))
        r = subprocess.run(["javac", "-nowarn", "-Xmaxerrs", "1000000", "-encoding", "UTF-8", "--release", "17",
                            "-proc:none", "-implicit:none", "-sourcepath", "", "-cp", cp, "-d", tmp + "/out", "@" + tmp + "/args"],
                           capture_output=True, text=True)
        bad = {os.path.relpath(m.group(1), root) for m in map(err.match, r.stderr.splitlines()) if m}
        bad -= set(gen)
        if bad & set(stubs):
            sys.exit("stubs/sdk does not compile:\n" + r.stderr[-3000:])
        if r.returncode == 0:
            break
        if not bad:
            sys.exit("javac failed without a file to drop:\n" + r.stderr[-3000:])
        out |= bad
        print(f"dropped {len(bad)}, {len(files) - len(out)} left", flush=True)
rows = "".join(f"\n            <exclude>{f[len(src) + 1:]}</exclude>" for f in sorted(out))
pom = pom[:pom.index(begin) + len(begin)] + rows + "\n            " + pom[pom.index(end):]
open("pom.xml", "w").write(pom)
print(f"{len(files) - len(out)} of {len(files)} files compile; {len(out)} excluded")
