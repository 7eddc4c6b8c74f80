// Build step run by pom.xml: compiles the app's and the AARs' resources with Debian's aapt (aapt1, framework API 29)
// into target/resources.ap_ and R classes, keeping the committed R classes' ids (see ../shared/android-build.md).
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Runs as one pass: it reads the framework symbols, unpacks the AARs, collects macros, stages the
 * app and library resources, runs one aapt package and then writes the test config. The framework
 * sets and the macro map must be filled before rewrite runs, because every rewrite looks them up.
 */
public class BuildRes {
    static final String FW = "/usr/share/android-framework-res/framework-res.apk";
    static final Path T = Paths.get("target");
    /**
     * Names of the framework's public attrs and colors, filled from the dump in main and read only
     * by rewrite.
     */
    static final Set<String> fwAttr = new HashSet<>(), fwColor = new HashSet<>();
    /**
     * Macro name mapped to its trimmed body; if a name repeats across libraries, the last sorted
     * library's body wins, since put overwrites.
     */
    static final Map<String, String> macros = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String l : run(false, "aapt", "dump", "resources", FW).split("\n")) {
            // Only public specs match; for example, "spec resource 0x... android:attr/foo:
            // flags=0x40000000" adds foo to fwAttr.
            Matcher m = Pattern.compile("spec resource 0x\\w+ android:(\\w+)/(\\w+): flags=0x40000000").matcher(l);
            // Public specs of other types go into a throwaway set and are dropped.
            if (m.find()) (m.group(1).equals("attr") ? fwAttr : m.group(1).equals("color") ? fwColor : new HashSet<String>()).add(m.group(2));
        }
        // Wiped first so that AARs removed since the last run leave no folders behind.
        delete(T.resolve("aars"));
        for (Path aar : files(T.resolve("aar-files"))) unzip(aar, T.resolve("aars").resolve(aar.getFileName().toString().replace(".aar", "")));
        // Test AARs contribute only classes, never resources.
        for (Path aar : files(T.resolve("test-aar-files"))) unzipClasses(aar, T.resolve("test-classes"));
        List<Path> libs = new ArrayList<>();
        try (Stream<Path> s = Files.list(T.resolve("aars"))) {
            // Sorted so the class overwrite order and the later -S order stay the same from run to
            // run.
            for (Path lib : s.sorted().collect(Collectors.toList())) {
                // files walks recursively, so jars nested inside the AAR are merged into
                // target/classes too.
                for (Path j : files(lib)) if (j.toString().endsWith(".jar")) unzip(j, T.resolve("classes"));
                if (Files.isDirectory(lib.resolve("res"))) libs.add(lib);
            }
        }
        // Matches only macro bodies without nested tags.
        Pattern macro = Pattern.compile("<macro name=\"(\\w+)\">([^<]*)</macro>");
        for (Path lib : libs) for (Path f : files(lib.resolve("res")))
            if (f.getParent().getFileName().toString().startsWith("values")) {
                Matcher m = macro.matcher(read(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        Path out = T.resolve("aar-res");
        delete(out);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "-M", "src/main/AndroidManifest.xml"));
        Path app = T.resolve("app-res");
        delete(app);
        // App resources are copied to a staging folder so that public.xml can be added there
        // without writing into src.
        for (Path f : files(Paths.get("src/main/res"))) copy(f, app.resolve(Paths.get("src/main/res").relativize(f)));
        Files.createDirectories(app.resolve("values"));
        Files.writeString(app.resolve("values/public.xml"), publicXml());
        cmd.addAll(List.of("-S", app.toString()));
        Set<String> pkgs = new TreeSet<>();
        for (Path lib : libs) {
            Path res = out.resolve(lib.getFileName()).resolve("res");
            for (Path f : files(lib.resolve("res"))) {
                Path to = res.resolve(lib.resolve("res").relativize(f));
                Files.createDirectories(to.getParent());
                // Values XML and other XML get different rewrites; non-XML files such as images
                // are copied unchanged into the freshly deleted tree.
                if (f.toString().endsWith(".xml")) Files.writeString(to, rewrite(read(f), f.getParent().getFileName().toString().startsWith("values")));
                else Files.copy(f, to);
            }
            cmd.addAll(List.of("-S", res.toString()));
            // The TreeSet removes repeated package names and keeps them sorted for
            // --extra-packages.
            Matcher m = Pattern.compile("package=\"([\\w.]+)\"").matcher(read(lib.resolve("AndroidManifest.xml")));
            if (m.find()) pkgs.add(m.group(1));
        }
        Path gen = T.resolve("generated-sources/r");
        delete(gen);
        Files.createDirectories(gen);
        // --auto-add-overlay lets later -S folders add resources that earlier ones lack, and
        // --extra-packages generates an R class for each library package.
        cmd.addAll(List.of("--auto-add-overlay", "--non-constant-id", "--extra-packages", String.join(":", pkgs),
                "-I", FW, "-F", T.resolve("resources.ap_").toString(), "-J", gen.toString()));
        // Prints aapt's output; a non-zero exit throws.
        run(true, cmd.toArray(new String[0]));
        // The committed R classes of these two packages are compiled instead; public.xml kept their ids.
        Files.deleteIfExists(gen.resolve("com/briviro/news/R.java"));
        Files.deleteIfExists(gen.resolve("androidx/recyclerview/R.java"));
        // Three keys point at the absolute packaged resources, the app manifest and the custom
        // package.
        Path cfg = T.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_resource_apk=" + T.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_custom_package=com.briviro.news\n");
    }

    /** public.xml entries for every non-attr id of the committed R classes. */
    static String publicXml() throws IOException {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String r : List.of("src/main/java/com/briviro/news/R.java", "src/main/java/androidx/recyclerview/R.java")) {
            // Holds the most recently declared nested class, so each field is filed under the
            // class above it.
            String type = null;
            for (String l : read(Paths.get(r)).split("\n")) {
                // Only int fields with decimal values match, so hex literals and int[] arrays are
                // not picked up.
                Matcher c = Pattern.compile("class (\\w+) \\{").matcher(l), f = Pattern.compile("static int (\\w+) = (\\d+);").matcher(l);
                if (c.find()) type = c.group(1);
                else if (f.find() && !"attr".equals(type) && !"styleable".equals(type)) {
                    // R field names use underscores where style names use dots, so Theme_App
                    // becomes Theme.App.
                    String name = "style".equals(type) ? f.group(1).replace('_', '.') : f.group(1);
                    // For example, 2131230720 is written as id="0x7f080000".
                    b.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, Long.parseLong(f.group(2))));
                }
            }
        }
        return b.append("</resources>\n").toString();
    }

    /** The rewrites that let aapt1 read a library's resources. */
    static String rewrite(String x, boolean values) {
        if (values) {
            // Both the self-closing form and the empty-body form of an id tag become an id item.
            x = x.replaceAll("<id\\b([^>]*?)/>", "<item type=\"id\"$1/>").replaceAll("<id\\b([^>]*?)>\\s*</id>", "<item type=\"id\"$1/>");
            // Definitions are dropped; their uses are inlined at the end of rewrite.
            x = x.replaceAll("<macro name=\"\\w+\">[^<]*</macro>", "");
            // A dimen whose value ends in % is turned into a generic dimen item.
            x = x.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
            // A known framework attr keeps its declaration without format; an unknown one is
            // renamed, so android:foo becomes android_foo with format float. group 2 keeps a
            // trailing slash so self-closing tags stay closed.
            x = replace(x, "<attr\\b[^>]*name=\"android:(\\w+)\"[^>]*?(/?)>", m -> fwAttr.contains(m.group(1))
                    ? m.group().replaceAll("\\s*format=\"[^\"]*\"", "")
                    : "<attr name=\"android_" + m.group(1) + "\" format=\"float\"" + m.group(2) + ">");
            // Style items that set unknown framework attrs are removed entirely.
            x = replace(x, "<item name=\"android:(\\w+)\"[^>]*>[^<]*</item>", m -> fwAttr.contains(m.group(1)) ? m.group() : "");
        } else {
            // Turns id references into declarations so that an id defined nowhere else still
            // exists.
            x = x.replace("=\"@id/", "=\"@+id/");
            // Unknown framework attributes are removed, but their leading whitespace character is
            // kept.
            x = replace(x, "(\\s)android:(\\w+)=\"[^\"]*\"", m -> fwAttr.contains(m.group(2)) ? m.group() : m.group(1));
        }
        x = replace(x, "@macro/(\\w+)", m -> macros.get(m.group(1)));
        // Unknown framework colors become opaque grey.
        return replace(x, "@android:color/(\\w+)", m -> fwColor.contains(m.group(1)) ? m.group() : "#FF808080");
    }

    static String replace(String x, String re, java.util.function.Function<Matcher, String> f) {
        // Calls f once per match; quoteReplacement makes any $ or \ in the returned text literal.
        Matcher m = Pattern.compile(re).matcher(x);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(f.apply(m)));
        return m.appendTail(b).toString();
    }

    /** Unpacks a zip (an AAR or a jar), leaving out jar manifests and signatures. */
    static void unzip(Path zip, Path to) throws IOException {
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip.toFile())) {
            for (java.util.zip.ZipEntry e : Collections.list(z.entries())) {
                // Skips directories, jar manifests and signature files.
                if (e.isDirectory() || e.getName().startsWith("META-INF/MANIFEST") || e.getName().matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
                Path f = to.resolve(e.getName()).normalize();
                Files.createDirectories(f.getParent());
                // Later archives overwrite same-named files from earlier ones.
                Files.copy(z.getInputStream(e), f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Unpacks an AAR's classes.jar into a class folder. */
    static void unzipClasses(Path aar, Path to) throws IOException {
        // Uses one shared temp folder, cleared before and after each AAR.
        Path tmp = T.resolve("aar-tmp");
        delete(tmp);
        unzip(aar, tmp);
        unzip(tmp.resolve("classes.jar"), to);
        delete(tmp);
    }

    static List<Path> files(Path dir) throws IOException {
        // A missing folder yields an empty list, so optional folders need no check; results are
        // sorted for a stable order.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    }

    static void copy(Path f, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
    }

    static String read(Path p) throws IOException { return Files.readString(p, StandardCharsets.UTF_8); }

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order places children before their parents, so each folder is empty when it
            // is deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    static String run(boolean show, String... cmd) throws Exception {
        // stderr is merged, and the whole output is read before waitFor so a full pipe cannot
        // stall the process.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String o = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exception message names only the first two arguments; the full output goes to
        // stderr.
        if (p.waitFor() != 0) { System.err.println(o); throw new IllegalStateException("failed: " + cmd[0] + " " + cmd[1]); }
        if (show && !o.isBlank()) System.out.println(o);
        return o;
    }
}
