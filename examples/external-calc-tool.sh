#!/bin/sh
# The outside tool of examples/external-calc.3df: reads the calculation file that
# <exportexternalcalcdata> wrote, computes the bending moment of a simply supported beam
# under an even load (load * length * length / 8) and writes the result file next to it.
#
# Arguments, as <runexternalprogram params="%scriptoutputbase% IN OUT"/> passes them:
#   1. the script's folder from %scriptoutputbase% (its slashes turned into backslashes and
#      the leading one dropped, as ScriptPlayer.resolveScriptBaseVariables gives it)
#   2. the name of the calculation file, 3. the name of the result file, both beside the script
base=$(printf '%s\n' "$1" | tr '\\' '/')
case "$base" in
  /*) ;;
  *) base="/$base" ;;
esac
dir=${base%/}
in="$dir/$2"
out="$dir/$3"

value() {
  sed -n "s/.* id=\"$1\".* value=\"\([^\"]*\)\".*/\1/p" "$in"
}

length=$(value length)
load=$(value load)
moment=$(awk -v l="$length" -v q="$load" 'BEGIN { print q * l * l / 8 }')

# the result is the calculation file with the output filled in; written aside, then moved in place
sed "s/\( id=\"moment\".* value=\)\"[^\"]*\"/\1\"$moment\"/" "$in" > "$out.part" && mv "$out.part" "$out"
