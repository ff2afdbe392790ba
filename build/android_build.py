#!/usr/bin/env python3
"""Android build step, run by Maven (exec-maven-plugin, generate-sources).

1. Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
   target/classes (androidx.test's to target/test-classes).
2. Links src/main/res with every AAR's res through Debian's aapt v1: R classes for the app and
   every library package, and target/resources.ap_, the resource table that Robolectric reads.
3. Generates a binding class per layout (com.tools.countdown.databinding.*Binding) and the
   layout-to-binding mapper that the data-binding stand-in in stubs/ calls.
4. Writes com/android/tools/test_config.properties for Robolectric.
"""
import glob
import os
import re
import subprocess
import zipfile
from xml.etree import ElementTree

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
AARS = os.path.join(TARGET, "aars")
UNPACKED = os.path.join(TARGET, "aar")
GEN = os.path.join(TARGET, "generated-sources", "android")
RES = os.path.join(ROOT, "src", "main", "res")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
AP = os.path.join(TARGET, "resources.ap_")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.monitorfy.assistant"
BINDING_PACKAGE = "com.tools.countdown.databinding"
# Packages whose R the code reads besides the libraries' own.
EXTRA_PACKAGES = ["com.jallenia.ad", "com.jallenia.tools"]
ANDROID = "{http://schemas.android.com/apk/res/android}"
FRAMEWORK_VIEWS = {"View": "android.view.View", "ViewStub": "android.view.ViewStub",
                   "SurfaceView": "android.view.SurfaceView", "TextureView": "android.view.TextureView",
                   "WebView": "android.webkit.WebView"}


def unpack_aars():
    """Returns the res folders and manifest packages of the AARs."""
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(AARS, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(UNPACKED, name)
        if not os.path.isdir(dest):
            zipfile.ZipFile(aar).extractall(dest)
        out = os.path.join(TARGET, "test-classes" if name.startswith("androidx.test") else "classes")
        stamp = os.path.join(out, "META-INF", "aar-" + name)
        if not os.path.exists(stamp):
            for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
                if os.path.exists(jar):
                    zipfile.ZipFile(jar).extractall(out)
            os.makedirs(os.path.dirname(stamp), exist_ok=True)
            open(stamp, "w").close()
        manifest = ElementTree.parse(os.path.join(dest, "AndroidManifest.xml")).getroot()
        packages.append(manifest.get("package"))
        res = os.path.join(dest, "res")
        if os.path.isdir(res) and os.listdir(res):
            fix_values(res)
            res_dirs.append(res)
    return res_dirs, packages


def fix_values(res):
    """aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (absent from API 29)."""
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
        fixed = fixed.replace("android:lStar", "android:fontVariationSettings")
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)


def run_aapt(res_dirs, packages):
    os.makedirs(GEN, exist_ok=True)
    extra = [p for p in packages + EXTRA_PACKAGES if p != APP_PACKAGE]
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-S", RES]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "-J", GEN, "-F", AP, "--extra-packages", ":".join(sorted(set(extra)))]
    subprocess.run(cmd, check=True)
    for path in glob.glob(os.path.join(GEN, "**", "R.java"), recursive=True):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        with open(path, "w", encoding="utf-8") as f:
            f.write(text.replace("ColorStateListItem_android_fontVariationSettings",
                                 "ColorStateListItem_android_lStar"))


def camel(name, upper=False):
    parts = name.split("_")
    head = parts[0][:1].upper() + parts[0][1:] if upper else parts[0]
    return head + "".join(p[:1].upper() + p[1:] for p in parts[1:])


def binding_name(layout):
    return camel(layout, upper=True) + "Binding"


def bound_views(element, path=()):
    """Yields (id, tag, include layout, child path) of every view with an id, in document order."""
    children = [c for c in element if c.tag not in ("requestFocus", "tag")]
    for index, child in enumerate(children):
        child_path = path + (index,)
        view_id = child.get(ANDROID + "id")
        if view_id:
            yield view_id.split("/")[-1], child.tag, child.get("layout"), child_path
        if child.tag != "include":
            yield from bound_views(child, child_path)


def write_binding(layout, root):
    name = binding_name(layout)
    fields, assigns = [], []
    views = list(bound_views(root))
    root_id = root.get(ANDROID + "id")
    if root_id:
        views.insert(0, (root_id.split("/")[-1], root.tag, None, ()))
    for view_id, tag, include, path in views:
        field = camel(view_id)
        lookup = "child(root%s)" % "".join(", %d" % i for i in path)
        if tag == "include":
            kind = binding_name(include.split("/")[-1])
            lookup = "%s.bind(%s)" % (kind, lookup)
        else:
            kind = tag if "." in tag else FRAMEWORK_VIEWS.get(tag, "android.widget." + tag)
        fields.append("    public final %s %s;\n" % (kind, field))
        assigns.append("        %s = %s;\n" % (field, lookup))
    source = (
        "package %(pkg)s;\n\n"
        "public class %(name)s extends androidx.databinding.ViewDataBinding {\n%(fields)s\n"
        "    private %(name)s(android.view.View root) {\n        super(root);\n%(assigns)s    }\n\n"
        "    public static %(name)s bind(android.view.View root) {\n        return new %(name)s(root);\n    }\n\n"
        "    public static %(name)s inflate(android.view.LayoutInflater inflater) {\n"
        "        return inflate(inflater, null, false);\n    }\n\n"
        "    public static %(name)s inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent,"
        " boolean attach) {\n"
        "        android.view.View root = inflater.inflate(%(app)s.R.layout.%(layout)s, parent, false);\n"
        "        if (attach) parent.addView(root);\n        return bind(root);\n    }\n}\n"
    ) % {"pkg": BINDING_PACKAGE, "name": name, "fields": "".join(fields), "assigns": "".join(assigns),
         "app": APP_PACKAGE, "layout": layout}
    directory = os.path.join(GEN, *BINDING_PACKAGE.split("."))
    os.makedirs(directory, exist_ok=True)
    with open(os.path.join(directory, name + ".java"), "w", encoding="utf-8") as f:
        f.write(source)


def generate_bindings():
    cases = []
    for path in sorted(glob.glob(os.path.join(RES, "layout", "*.xml"))):
        layout = os.path.basename(path)[:-4]
        write_binding(layout, ElementTree.parse(path).getroot())
        cases.append("            case %s.R.layout.%s: return %s.%s.bind(root);\n"
                     % (APP_PACKAGE, layout, BINDING_PACKAGE, binding_name(layout)))
    directory = os.path.join(GEN, "androidx", "databinding")
    os.makedirs(directory, exist_ok=True)
    with open(os.path.join(directory, "DataBinderMapperImpl.java"), "w", encoding="utf-8") as f:
        f.write("package androidx.databinding;\n\nclass DataBinderMapperImpl {\n"
                "    static ViewDataBinding bind(android.view.View root, int layoutId) {\n"
                "        switch (layoutId) {\n%s        }\n"
                "        throw new IllegalArgumentException(\"No binding for layout \" + layoutId);\n"
                "    }\n}\n" % "".join(cases))


def write_test_config():
    directory = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(directory, exist_ok=True)
    with open(os.path.join(directory, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (AP, MANIFEST, APP_PACKAGE))


if __name__ == "__main__":
    run_aapt(*unpack_aars())
    generate_bindings()
    write_test_config()
