# Writes an R class for each R.txt given, in the package named before it (pkg=...), under out.
# An AAR's R.txt holds zero ids: each resource gets a distinct non-zero id, the same one in every R
# class that names it; styleable indexes and arrays keep their values.
function finish() {
  if (file) {
    print "  }\n}" > file
    close(file)
  }
  type = ""
}
FNR == 1 {
  finish()
  dir = pkg
  gsub(/\./, "/", dir)
  dir = out "/" dir
  system("mkdir -p " dir)
  file = dir "/R.java"
  print "package " pkg ";\n\npublic final class R {" > file
}
$2 != type { if (type) print "  }" > file; type = $2; print "  public static final class " type " {" > file }
$1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "    public static final int[] " $3 " = " v ";" > file; next }
$2 == "styleable" { print "    public static final int " $3 " = " $4 ";" > file; next }
{
  key = $2 "/" $3
  if (!(key in id)) id[key] = 2130706432 + (++n)
  printf "    public static final int %s = 0x%x;\n", $3, id[key] > file
}
END { finish() }
