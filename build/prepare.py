#!/usr/bin/env python3
"""Android steps of the Maven build: unpacks the AARs that Maven resolved (target/aars.txt), jetifies
the two built against the old support library, puts their classes on the classpath, runs Debian's
aapt on src/main/res with the AARs' resources (R, resources.ap_) and writes each library's R."""
import glob, os, re, shutil, subprocess, zipfile

TARGET = "target"
APP_PACKAGE = "nearby.apps.hot.popular.com.hotappsnearby"
JETIFY = ("graphview", "material-dialogs", "materialprogressbar")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(aar, into):
    if os.path.isdir(into):
        return
    if any(name in aar for name in JETIFY):
        cp_file = os.path.join(TARGET, "jetifier-cp.txt")
        if not os.path.exists(cp_file):
            subprocess.run(["mvn", "-q", "-f", "build/jetifier.xml", "dependency:build-classpath",
                            "-Dmdep.outputFile=" + os.path.abspath(cp_file)], check=True)
        jetified = into + ".aar"
        subprocess.run(["java", "-cp", open(cp_file).read().strip(), "build/Jetify.java", aar, jetified],
                       check=True)
        aar = jetified
    with zipfile.ZipFile(aar) as z:
        z.extractall(into)
    # aapt 10 cannot read <id name="x"/> in values files
    for values in glob.glob(os.path.join(into, "res", "values*", "*.xml")):
        text = open(values, encoding="utf-8").read()
        fixed = re.sub(r"<id name=", '<item type="id" name=', text)
        if fixed != text:
            open(values, "w", encoding="utf-8").write(fixed)


def symbols(path):
    table = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def write_r(package, names, merged):
    classes = {}
    for (kind, name) in names:
        if (kind, name) in merged:
            java_type, value = merged[(kind, name)]
            classes.setdefault(kind, []).append(
                "        public static final %s %s = %s;" % (java_type, name, value.replace("{", "new int[] {")))
    out = os.path.join(TARGET, "generated-sources", "r", *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w", encoding="utf-8") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for kind, lines in sorted(classes.items()):
            f.write("    public static final class %s {\n%s\n    }\n" % (kind, "\n".join(lines)))
        f.write("}\n")


def main():
    aars = [a for a in open(os.path.join(TARGET, "aars.txt")).read().strip().split(os.pathsep) if a]
    libraries = []
    for aar in aars:
        into = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
        unpack(aar, into)
        classes = os.path.join(TARGET, "test-classes" if "/androidx/test/" in aar else "classes")
        for jar in [os.path.join(into, "classes.jar")] + glob.glob(os.path.join(into, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes)
        libraries.append(into)

    generated = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
               "-S", "src/main/res"]
    for lib in libraries:
        res = os.path.join(lib, "res")
        if os.path.isdir(res) and os.listdir(res):
            command += ["-S", res]
    command += ["-I", FRAMEWORK, "-J", generated, "--output-text-symbols", TARGET,
                "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)

    merged = symbols(os.path.join(TARGET, "R.txt"))
    for lib in libraries:
        r_txt = os.path.join(lib, "R.txt")
        manifest = os.path.join(lib, "AndroidManifest.xml")
        if not (os.path.exists(r_txt) and os.path.exists(manifest)):
            continue
        package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        if package != APP_PACKAGE:
            write_r(package, symbols(r_txt).keys(), merged)


if __name__ == "__main__":
    main()
