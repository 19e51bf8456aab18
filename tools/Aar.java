/*
 * Prepares Android library archives for a plain Java build and its Robolectric tests. main takes a
 * file lock and calls run, which unpacks each archive in target/aar-test, spreads its jars into
 * the runtime or test class folders and gathers res folders and R.txt files from the runtime ones.
 * Timestamps on aar.stamp and R.txt skip unpacking and the aapt call when their inputs are
 * unchanged. After aapt, writeR gives each runtime library an R class built from the ids in the
 * app's R.txt.
 */
import java.io.*;
import java.nio.channels.FileChannel;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import static java.nio.file.StandardOpenOption.*;

/** Unpacks the AARs maven copied into target/aar (runtime) and target/aar-test (all), runs aapt and writes R classes. */
public class Aar {
    static final Path T = Path.of("target").toAbsolutePath(), GEN = T.resolve("generated-sources/r");

    public static void main(String[] args) throws Exception {
        Files.createDirectories(T);
        // The lock blocks until any other run holding aar.lock ends, so runs started together take
        // turns on the same target folders.
        try (FileChannel ch = FileChannel.open(T.resolve("aar.lock"), CREATE, WRITE); var lock = ch.lock()) {
            run();
        }
    }

    static long newest(Path p) throws IOException {
        if (!Files.exists(p)) return 0;
        try (var s = Files.walk(p)) {
            return s.mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
        }
    }

    static void run() throws Exception {
        Path stamp = T.resolve("aar.stamp"), rtxt = T.resolve("R.txt"), x = T.resolve("aar-x");
        // A missing stamp reads as time 0, so the first run unpacks whatever archives are present;
        // later runs unpack again only when an archive or a file under tools is newer than the
        // stamp.
        boolean unpack = stamp.toFile().lastModified() < Math.max(newest(T.resolve("aar-test")), newest(Path.of("tools")));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", GEN.toString(), "-F", T.resolve("resources.ap_").toString(),
                "--output-text-symbols", T.toString(), "-S", "src/main/res"));
        Map<String, Path> libs = new TreeMap<>();
        List<Path> aars;
        try (var s = Files.list(T.resolve("aar-test"))) { aars = s.sorted().toList(); }
        for (Path aar : aars) {
            String n = aar.getFileName().toString();
            // An archive counts as runtime only when a file of the same name was also copied to
            // target/aar; test-only archives give classes but no res folder and no R class.
            boolean main = Files.exists(T.resolve("aar").resolve(n));
            Path d = x.resolve(n);
            if (unpack) {
                unzip(aar, d, true);
                for (Path j : jars(d)) unzip(j, T.resolve(main ? "classes" : "test-classes"), false);
            }
            if (!main) continue;
            if (Files.isDirectory(d.resolve("res"))) { cmd.add("-S"); cmd.add(d.resolve("res").toString()); }
            Path m = d.resolve("AndroidManifest.xml"), r = d.resolve("R.txt");
            if (Files.exists(r) && Files.exists(m)) {
                var pm = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(m));
                // A manifest without a package attribute gives the library no R class; when two
                // archives name the same package, merge keeps the one that sorts first by file
                // name.
                if (pm.find()) libs.merge(pm.group(1), r, (a, b) -> a);
            }
        }
        // The stamp is written only after every archive unpacked, so a failed unpack leaves it old
        // and the next run unpacks again.
        if (unpack) Files.writeString(stamp, "");
        Path cp = T.resolve("cp.txt");
        // The startsWith check stops the two class folders from being prepended a second time when
        // the tool reruns over a cp.txt it already changed.
        if (Files.exists(cp) && !Files.readString(cp).startsWith(T.toString()))
            Files.writeString(cp, T.resolve("classes") + ":" + T.resolve("test-classes") + ":" + Files.readString(cp).trim());
        long in = Math.max(Math.max(newest(Path.of("src/main/res")), newest(Path.of("src/main/AndroidManifest.xml"))), stamp.toFile().lastModified());
        if (rtxt.toFile().lastModified() < in) {
            Files.createDirectories(GEN);
            // On failure R.txt is deleted, so its time reads 0 and the next run calls aapt again;
            // this run stops with status 1.
            if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) { Files.deleteIfExists(rtxt); System.exit(1); }
            Map<String, String> ids = new HashMap<>();
            // Lines are keyed by type and name: the line int color primary 0x7f050001 is stored
            // whole under color primary, for writeR to copy its type and value.
            for (String l : Files.readAllLines(rtxt)) { String[] t = l.split(" ", 4); ids.put(t[1] + " " + t[2], l); }
            for (var e : libs.entrySet()) writeR(e.getKey(), Files.readAllLines(e.getValue()), ids);
        }
        Path tc = T.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(tc.getParent());
        Files.writeString(tc, "android_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + T.resolve("resources.ap_") + "\nandroid_custom_package=com.galderel.scribefinder\n");
    }

    static List<Path> jars(Path d) throws IOException {
        List<Path> l = new ArrayList<>();
        if (Files.exists(d.resolve("classes.jar"))) l.add(d.resolve("classes.jar"));
        if (Files.isDirectory(d.resolve("libs"))) try (var s = Files.list(d.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(l::add); }
        return l;
    }

    /** Unzips; with fix, applies aapt v1's fix-ups to res xml files. */
    static void unzip(Path zip, Path to, boolean fix) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip.toFile()))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.equals("lint.jar")) continue;
                Path p = to.resolve(n);
                Files.createDirectories(p.getParent());
                byte[] b = z.readAllBytes();
                if (fix && n.startsWith("res/") && n.endsWith(".xml")) {
                    String s = new String(b, "UTF-8");
                    // In res/values files, <id name= becomes <item type="id" name=, and a format
                    // attribute is dropped from an attr named in the android namespace whether it
                    // stands before or after the name, e.g. <attr format="color"
                    // name="android:textColor"/> becomes <attr name="android:textColor"/>; Java's
                    // replacement puts nothing for the unmatched group, so $1$2 keeps only the
                    // kept part. Any other res xml gets "@id/ turned into "@+id/.
                    s = n.startsWith("res/values") ? s.replace("<id name=", "<item type=\"id\" name=")
                            .replaceAll("(<attr name=\"android:[^\"]*\") format=\"[^\"]*\"|(<attr) format=\"[^\"]*\"(?= name=\"android:)", "$1$2") : s.replace("\"@id/", "\"@+id/");
                    b = s.getBytes("UTF-8");
                }
                Files.write(p, b);
            }
        }
    }

    /** A library's R from its own R.txt, with the ids aapt gave the app (symbols aapt did not assign are left out). */
    static void writeR(String pkg, List<String> lines, Map<String, String> ids) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String l : lines) {
            String[] t = l.split(" ", 4);
            String a = t.length < 4 ? null : ids.get(t[1] + " " + t[2]);
            if (a == null) continue;
            String[] v = a.split(" ", 4);
            // Type and value come from the app's line: int color primary 0x7f050001 gives public
            // static int primary = 0x7f050001; inside class color, while an int[] styleable line
            // puts its braced value after new int[].
            types.computeIfAbsent(t[1], k -> new StringBuilder()).append("public static ").append(v[0]).append(' ').append(v[2])
                    .append(" = ").append(v[0].equals("int") ? v[3] : "new int[]" + v[3]).append(";\n");
        }
        if (types.isEmpty()) return;
        StringBuilder sb = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        types.forEach((k, v) -> sb.append("public static final class ").append(k).append(" {\n").append(v).append("}\n"));
        Path f = GEN.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.append("}\n"));
    }
}
