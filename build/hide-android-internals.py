#!/usr/bin/env python3
"""Copies classes of the Android runtime jar into the compile output with some @hide methods renamed.

android-all holds the platform's hidden methods too, which the SDK's android.jar leaves out; javac then
refuses app code that declares a method of the same name (WiseApplication's static getUserId() against
Context's hidden int getUserId()). The renamed copies are only for javac: the pom deletes them again
right after compiling, so the app runs on the real classes.

usage: hide-android-internals.py ANDROID_ALL_JAR OUTDIR CLASS:METHOD ...
"""
import os
import sys
import zipfile

jar, outdir = sys.argv[1], sys.argv[2]
with zipfile.ZipFile(jar) as z:
    for spec in sys.argv[3:]:
        cls, method = spec.split(":")
        path = cls.replace(".", "/") + ".class"
        data = z.read(path)
        name = method.encode()
        entry = b"\x01" + len(name).to_bytes(2, "big") + name
        hidden = b"\x01" + len(name).to_bytes(2, "big") + name[:-1] + b"_"
        if entry not in data:
            sys.exit("no method name %s in %s" % (method, path))
        target = os.path.join(outdir, path)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, "wb") as f:
            f.write(data.replace(entry, hidden))
