#!/usr/bin/env python3
"""Android steps Maven cannot do alone, run by pom.xml before compiling.

Puts the AndroidX libraries of build/android-deps.txt (group:artifact:version:type:scope) on the class
paths (their classes unpacked into target/classes, test-only ones into target/test-classes), makes the R
classes of the app and of every library package plus the resources APK with aapt, and writes the
test_config.properties through which Robolectric finds the manifest and resources.
"""
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def copy_dependencies():
    rows = [l.strip().split(":") for l in open(os.path.join(ROOT, "build/android-deps.txt")) if l.strip()]
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>"
        f"<scope>{s}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion>"
        "</exclusions></dependency>" for g, a, v, t, s in rows)
    pom = os.path.join(T, "android-deps-pom.xml")
    with open(pom, "w") as f:
        f.write("<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-deps"
                f"</artifactId><version>1</version><dependencies>{deps}</dependencies></project>")
    subprocess.run(["mvn", "-q", "-B", "-f", pom,
                    "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies",
                    "-Dmdep.prependGroupId=true", "-Dmdep.useSubDirectoryPerScope=true",
                    "-DoutputDirectory=" + os.path.join(T, "android-deps")], check=True)


def unpack(jar, out):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if not (n.startswith("META-INF/versions/") or n.endswith("module-info.class")):
                z.extract(n, out)


def unpack_all():
    """Returns the res folders and manifest packages of the AARs."""
    res, packages = [], []
    for scope in ("compile", "test"):
        folder = os.path.join(T, "android-deps", scope)
        out = os.path.join(T, "classes" if scope == "compile" else "test-classes")
        for name in sorted(os.listdir(folder)):
            path = os.path.join(folder, name)
            if name.endswith(".jar"):
                unpack(path, out)
                continue
            aar = os.path.join(T, "aar", name[:-4])
            zipfile.ZipFile(path).extractall(aar)
            jars = [os.path.join(aar, "classes.jar")]
            libs = os.path.join(aar, "libs")
            jars += [os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else []
            for j in jars:
                if os.path.isfile(j):
                    unpack(j, out)
            manifest = open(os.path.join(aar, "AndroidManifest.xml")).read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            if os.path.isdir(os.path.join(aar, "res")) and os.listdir(os.path.join(aar, "res")):
                res.append(os.path.join(aar, "res"))
    return res, sorted(set(packages))


def framework_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+)", dump))


def rewrite(res_dirs, known):
    """aapt 1 with the API 29 framework rejects some library resources: rewrite them in place."""
    def newer(m):
        return m.group(1) not in known
    for res in res_dirs:
        for folder, _, files in os.walk(res):
            for name in files:
                if not name.endswith(".xml"):
                    continue
                path = os.path.join(folder, name)
                text = old = open(path, encoding="utf-8").read()
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
                text = re.sub(r'<attr name="android:(\w+)"\s*/>',
                              lambda m: f'<attr name="android_{m.group(1)}" format="reference|color|float|dimension'
                                        '|boolean|integer|string"/>' if newer(m) else m.group(0), text)
                text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                              lambda m: "" if newer(m) else m.group(0), text)
                text = re.sub(r'\sandroid:(\w+)="[^"]*"', lambda m: "" if newer(m) else m.group(0), text)
                if text != old:
                    open(path, "w", encoding="utf-8").write(text)


def aapt(res_dirs, packages):
    gen = os.path.join(T, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-S", os.path.join(ROOT, "src/main/res")]
    for r in res_dirs:
        cmd += ["-S", r]
    cmd += ["-I", FRAMEWORK, "-J", gen, "--extra-packages", ":".join(packages),
            "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(cmd, check=True)


def main():
    done = os.path.join(T, "android.done")
    if os.path.exists(done):
        return
    shutil.rmtree(os.path.join(T, "aar"), ignore_errors=True)
    os.makedirs(T, exist_ok=True)
    copy_dependencies()
    res, packages = unpack_all()
    rewrite(res, framework_attrs())
    aapt(res, packages)
    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n"
                f"android_resource_apk={T}/resources.ap_\n"
                f"android_merged_assets={ROOT}/src/main/assets\n"
                "android_custom_package=com.belberio.app\n")
    open(done, "w").close()


if __name__ == "__main__":
    main()
