# Writes R.kt for AAR libraries from their R.txt, as an Android app build does: every (type, name)
# gets one application id 0x7fTTEEEE shared by all libraries (styleables left out: unused here).
# usage: python3 gen-r.py OUT_DIR PACKAGE=path/to/R.txt ...
import os, sys
out_dir, libs = sys.argv[1], [a.split("=", 1) for a in sys.argv[2:]]
ids, entries = {}, {}
for pkg, path in libs:
    rows = [l.split(None, 3) for l in open(path)]
    entries[pkg] = [(t, n) for k, t, n, _ in rows if k == "int" and t != "styleable"]
    for t, n in entries[pkg]:
        ids.setdefault(t, {}).setdefault(n, None)
for ti, t in enumerate(ids):
    for ei, n in enumerate(ids[t]):
        ids[t][n] = 0x7f000000 | (ti + 1) << 16 | ei
for pkg, ents in entries.items():
    lines = ["package " + pkg, "", "// Generated from the library's R.txt (an Android app build generates this class).",
             "@Suppress(\"ClassName\")", "object R {"]
    for t in dict.fromkeys(t for t, _ in ents):
        lines.append("  object %s {" % t)
        lines += ["    const val %s = 0x%08x" % (n, ids[t][n]) for tt, n in ents if tt == t]
        lines.append("  }")
    lines.append("}")
    d = os.path.join(out_dir, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "R.kt"), "w").write("\n".join(lines) + "\n")
