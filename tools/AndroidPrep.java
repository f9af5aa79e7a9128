// Build step of this app: the Android part that Maven does not do (AARs, aapt v1, R, Robolectric config).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Run by exec-maven-plugin in generate-sources as a single-file program (java AndroidPrep.java ...).
 * args: basedir buildDir frameworkApk extraPackages(colon separated, may be empty)
 * 1. every target/aar-files/*.aar: classes.jar + libs/*.jar unzipped into target/classes,
 *    res/ + AndroidManifest.xml into target/aar/NAME/ (res patched so that aapt v1 reads it);
 *    target/aar-test-files/*.aar: classes into target/test-classes
 * 2. one aapt v1 run: resource apk (with assets) + R.java for the app package and the extra packages;
 *    each AAR package gets a small R.java with just the symbols of its R.txt, valued from aapt's R.txt
 * 3. target/test-classes/com/android/tools/test_config.properties for Robolectric
 */
public class AndroidPrep {
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(?:/>|>\\s*</id>)");
  static final Pattern ATTR_FMT1 = Pattern.compile("<attr((?:\\s+[\\w:]+=\"[^\"]*\")*?)\\s+format=\"[^\"]*\"((?:\\s+[\\w:]+=\"[^\"]*\")*?\\s+name=\"android:)");
  static final Pattern ATTR_FMT2 = Pattern.compile("<attr(\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"");
  static final Pattern PACKAGE = Pattern.compile("<manifest[^>]*?\\spackage=\"([^\"]+)\"", Pattern.DOTALL);

  public static void main(String[] a) throws Exception {
    long start = System.nanoTime();
    Path base = Paths.get(a[0]), build = Paths.get(a[1]);
    String framework = a[2];
    String extra = a.length > 3 ? a[3].trim() : "";
    Path aarDir = build.resolve("aar"), classes = build.resolve("classes"), testClasses = build.resolve("test-classes");
    Path rDir = build.resolve("generated-sources/r"), apk = build.resolve("android/resources.ap_");
    Path manifest = base.resolve("src/main/AndroidManifest.xml"), res = base.resolve("src/main/res"), assets = base.resolve("src/main/assets");

    Map<String, Set<String>> libSymbols = new TreeMap<>(); // AAR package -> lines of its R.txt
    List<Path> resDirs = new ArrayList<>();
    for (Path aar : list(build.resolve("aar-files"))) {
      Path out = aarDir.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
      String pkg = unpack(aar, out, classes);
      if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res"));
      Path rTxt = out.resolve("R.txt");
      if (pkg != null && Files.isRegularFile(rTxt))
        for (String line : Files.readAllLines(rTxt)) if (!line.isBlank()) libSymbols.computeIfAbsent(pkg, k -> new TreeSet<>()).add(line);
    }
    for (Path aar : list(build.resolve("aar-test-files"))) unpack(aar, null, testClasses);

    String appPkg = firstMatch(PACKAGE, Files.readString(manifest));
    List<String> extras = new ArrayList<>();
    for (String p : extra.split(":")) if (!p.isEmpty() && !p.equals(appPkg)) extras.add(p);

    Files.createDirectories(rDir);
    Files.createDirectories(apk.getParent());
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-S", res.toString()));
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    cmd.addAll(List.of("-I", framework, "-J", rDir.toString(), "-F", apk.toString(),
        "--output-text-symbols", apk.getParent().toString()));
    if (!extras.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extras)); }
    long t0 = System.nanoTime();
    int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
    System.out.printf("[android-prep] aapt: %d res dirs, exit %d, %d ms%n",
        resDirs.size() + 1, rc, (System.nanoTime() - t0) / 1_000_000);
    if (rc != 0) { System.err.println(String.join(" ", cmd)); System.exit(rc); }

    // library R classes: only the library's own symbols, with the final ids of the app's table
    Map<String, String> values = new HashMap<>();
    for (String line : Files.readAllLines(apk.getParent().resolve("R.txt"))) {
      String[] f = line.split(" ", 4);
      if (f.length == 4) values.put(f[1] + " " + f[2], f[3]);
    }
    int missing = 0;
    for (Map.Entry<String, Set<String>> e : libSymbols.entrySet()) {
      if (e.getKey().equals(appPkg) || extras.contains(e.getKey())) continue;
      Map<String, StringBuilder> byType = new TreeMap<>();
      for (String line : e.getValue()) {
        String[] f = line.split(" ", 4);
        String v = values.get(f[1] + " " + f[2]);
        if (v == null) { missing++; continue; } // symbol of an older dependency version, gone from the merged table
        byType.computeIfAbsent(f[1], k -> new StringBuilder()).append("    public static final ")
            .append(f[0]).append(' ').append(f[2]).append(" = ").append(v).append(";\n");
      }
      StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
      byType.forEach((type, body) -> src.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
      write(rDir.resolve(e.getKey().replace('.', '/')).resolve("R.java"), src.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
    }
    System.out.printf("[android-prep] R.java: %s + %s + %d library packages (%d stale library symbols skipped)%n",
        appPkg, extras, libSymbols.size(), missing);

    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_resource_apk=" + apk + "\n"
        + "android_merged_manifest=" + manifest + "\n"
        + "android_custom_package=" + appPkg + "\n");
    System.out.printf("[android-prep] done in %d ms%n", (System.nanoTime() - start) / 1_000_000);
  }

  static List<Path> list(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) {
      return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
  }

  /** Unpacks one AAR; returns the package of its manifest. */
  static String unpack(Path aar, Path out, Path classesOut) throws IOException {
    String pkg = null;
    try (ZipFile z = new ZipFile(aar.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
          try (InputStream in = z.getInputStream(e)) { unzipJar(in, classesOut); }
        } else if (out != null && n.equals("R.txt")) {
          write(out.resolve(n), z.getInputStream(e).readAllBytes());
        } else if (out != null && n.equals("AndroidManifest.xml")) {
          String text = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
          pkg = firstMatch(PACKAGE, text);
          write(out.resolve(n), text.getBytes(StandardCharsets.UTF_8));
        } else if (out != null && n.startsWith("res/")) {
          byte[] data = z.getInputStream(e).readAllBytes();
          if (n.endsWith(".xml") && (n.startsWith("res/values") || n.startsWith("res/layout")))
            data = fixForAaptV1(n, new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
          write(out.resolve(n), data);
        }
      }
    }
    return pkg;
  }

  /** aapt2-era resource XML that aapt v1 rejects. */
  static String fixForAaptV1(String name, String s) {
    if (name.startsWith("res/values")) {
      s = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
      s = ATTR_FMT1.matcher(s).replaceAll("<attr$1$2");
      s = ATTR_FMT2.matcher(s).replaceAll("<attr$1");
    } else {
      s = s.replace("\"@id/", "\"@+id/"); // aapt v1 wants an id created before it is referenced
    }
    return s;
  }

  static void unzipJar(InputStream in, Path dest) throws IOException {
    ZipInputStream zin = new ZipInputStream(in);
    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
      write(dest.resolve(n), zin.readAllBytes());
    }
  }

  static void write(Path p, byte[] data) throws IOException {
    Files.createDirectories(p.getParent());
    Files.write(p, data);
  }

  static String firstMatch(Pattern p, String s) {
    Matcher m = p.matcher(s);
    return m.find() ? m.group(1) : null;
  }
}
