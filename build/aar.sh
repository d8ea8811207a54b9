#!/usr/bin/env bash
# Maven resolves AARs but puts none of their classes on a class path. Run by exec-maven-plugin:
#   aar.sh main <framework-res.apk>  unpack the runtime AARs into target/classes, link res/ with aapt
#                                    and write R for the app and for every library package;
#   aar.sh test                      unpack the test-only AARs into target/test-classes.
set -euo pipefail
T=target
APP=dz.algerietelecom.rd.e_paiement

unpack() { # aar, classes dir
    local dir=$T/aar/$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
        [ -d "$dir/res" ] && rewrite "$dir/res"
    fi
    mkdir -p "$2"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}

rewrite() { # aapt v1 rejects some aapt2-era library resources
    find "$1" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
    find "$1" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' \
        -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" name="\1">\2</item>#g' {} +
    find "$1" \( -path '*/layout*/*.xml' -o -path '*/menu*/*.xml' -o -path '*/xml*/*.xml' \) \
        -exec sed -i 's#"@id/#"@+id/#g' {} +
}

if [ "$1" = test ]; then
    for aar in $T/aars/test/*.aar; do
        [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
    done
    exit 0
fi

gen=$T/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
res=(-S src/main/res)
packages=()
for aar in $T/aars/main/*.aar; do
    unpack "$aar" $T/classes
    dir=$T/aar/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -I "$2" -J "$gen" --output-text-symbols $T -F $T/app.ap_

# Library code reads its own R: give each library package an R whose inner classes extend the app's.
r=$gen/${APP//.//}/R.java
sed -i 's/public static final class/public static class/' "$r"
types=$(sed -n 's/.*public static class \([a-z]*\) {.*/\1/p' "$r")
for p in $(printf '%s\n' "${packages[@]}" | sort -u); do
    [ "$p" = $APP ] && continue
    mkdir -p "$gen/${p//.//}"
    {
        echo "package $p;"
        echo "public final class R {"
        for t in $types; do echo "    public static class $t extends $APP.R.$t {}"; done
        echo "}"
    } > "$gen/${p//.//}/R.java"
done
