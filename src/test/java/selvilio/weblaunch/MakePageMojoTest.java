/*
 * Tests a Maven site report that writes Web Start JNLP files, an applet HTML page and a report
 * page of launch types and binaries, and that copies the runtime jars into the site. setUp fills
 * the mojo's fields by reflection, as Maven would, and builds a project whose packaged jar and two
 * classpath jars live in a temporary folder. Each test then calls generate, getJARList, copy or
 * generateAppletHtml. It checks the files written under the site directory or the markup captured
 * in the page writer.
 */
package selvilio.weblaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.artifact.versioning.VersionRange;
import org.apache.maven.model.Model;
import org.apache.maven.project.MavenProject;
import org.apache.maven.reporting.MavenReportException;
import org.codehaus.doxia.module.xdoc.XdocSink;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MakePageMojoTest {

    /**
     * The rule makes a fresh folder for each test, so the jars, site and target paths never leak
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MakePageMojo mojo;
    private File site;
    /**
     * Every sink from sink() writes into this one writer, and rendersLaunchTypesAndBinaries reads
     * the report markup back from it.
     */
    private final StringWriter page = new StringWriter();

    /** Sets a field of the mojo as Maven injects it. */
    private void inject(String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on MakePageMojo itself, and setAccessible
        // lets the private ones be set.
        Field f = MakePageMojo.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(mojo, value);
    }

    /** A string sink that keeps raw text, as the site's own sink does. */
    private XdocSink sink() {
        // Sending rawText to markup writes the mojo's literal tags such as td and a href as given,
        // so the regex assertions can match them.
        return new XdocSink(page) {
            public void rawText(String text) {
                markup(text);
            }
        };
    }

    /**
     * The range is built from a single version, so getVersion returns it; the test relies on this
     * when it asserts "1.10.0".
     */
    private static Artifact artifact(String groupId, String artifactId, String version) {
        return new DefaultArtifact(groupId, artifactId, VersionRange.createFromVersion(version),
            "runtime", "jar", null, new DefaultArtifactHandler("jar"));
    }

    /**
     * The file holds size zero bytes, so its length equals size; copy results and report cells are
     * checked against these sizes, such as 200 and 5.
     */
    private File file(String path, int size) throws IOException {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(site, path).toPath()), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        mojo = new MakePageMojo();
        site = new File(tmp.getRoot(), "site");
        Model model = new Model();
        model.setGroupId("example");
        model.setArtifactId("hello");
        model.setVersion("1.0");
        model.setName("Hello");
        model.setDescription("Says hello");
        model.setUrl("http://localhost/hello/");
        MavenProject project = new MavenProject(model);
        project.setArtifact(artifact("example", "hello", "1.0"));
        // Only commons-text is keyed here, as groupId:artifactId, so other.jar has no artifact;
        // the tests expect a null artifact and project URL for it.
        Map artifacts = new HashMap();
        artifacts.put("org.apache.commons:commons-text", artifact("org.apache.commons", "commons-text", "1.10.0"));
        // The classes directory is on the classpath but never created, and the tests expect three
        // jars: the packaged jar, then the two repo jars.
        String target = new File(tmp.getRoot(), "target").getPath();

        inject("project", project);
        inject("artifactFile", file("target/hello-1.0.jar", 30));
        inject("artifactMap", artifacts);
        inject("siteDirectory", site.getPath());
        inject("targetDir", target);
        inject("runtimeClasspathElements", Arrays.asList(
            target + "/classes", file("repo/commons-text-1.10.0.jar", 200).getPath(), file("repo/other.jar", 5).getPath()));
        inject("codebase", "http://localhost/hello/");
        inject("appletLauncherFilename", "server/download/applet.html");
        inject("webstartLauncherFilename", "server/download/webstart.jnlp");
        inject("jarsDirectoryRelativeURL", "jnlp");
        inject("webstartMainClass", "example.Hello");
        inject("webstartArgs", Arrays.asList("--greeting", "hello"));
        inject("appletMainClass", "example.HelloApplet");
        inject("appletName", "HelloApplet");
        // LinkedHashMap keeps the parameter order; the null-valued "size" is expected to be left
        // out of every param list.
        Map params = new LinkedHashMap();
        params.put("color", "blue");
        params.put("size", null);
        inject("appletArgs", params);
        inject("appletWidth", 500);
        inject("appletHeight", 400);
        inject("webstartSpec", "1.0+");
        Map resources = new HashMap();
        // The "title.ja" key supplies the Japanese title, while English runs fall back to the
        // model name "Hello".
        resources.put("title.ja", "Hello JA");
        inject("localizedResources", resources);
    }

    @Test
    public void writesJnlpAtRootAndInEachLocaleFolder() throws Exception {
        mojo.generate(sink(), Locale.ENGLISH);
        // allPermissions is switched on between the two runs, so only the Japanese JNLP is
        // expected to carry a security block.
        inject("allPermissions", true);
        mojo.generate(sink(), Locale.JAPANESE);

        String root = read("server/download/webstart.jnlp");
        assertTrue(root.contains("href=\"server/download/webstart.jnlp\""));
        assertTrue(root.contains("<title>Hello</title>"));
        // Lines end in CRLF, and each jar href takes the "jnlp" prefix in classpath order, with
        // the packaged jar first.
        assertTrue(root.contains("    <jar href=\"jnlp/hello-1.0.jar\" />\r\n"
            + "    <jar href=\"jnlp/commons-text-1.10.0.jar\" />\r\n    <jar href=\"jnlp/other.jar\" />\r\n"));
        assertTrue(root.contains("<application-desc main-class=\"example.Hello\">\r\n"
            + "    <argument>--greeting</argument>\r\n    <argument>hello</argument>\r\n"));
        assertTrue(root.contains("<applet-desc main-class=\"example.HelloApplet\" name=\"HelloApplet\" width=\"500\" height=\"400\">\r\n"
            + "    <param name=\"color\" value=\"blue\"/>\r\n  </applet-desc>"));
        // The root file must lack any security element, even though the Japanese run had
        // allPermissions set.
        assertFalse(root.contains("security"));
        // Once "Locale=en" is stripped and the href is given the "en/" prefix, the root file must
        // match the English copy exactly.
        assertEquals(root.replace("Locale=en", "").replace("href=\"server", "href=\"en/server"),
            read("en/server/download/webstart.jnlp").replace("Locale=en", ""));

        String ja = read("ja/server/download/webstart.jnlp");
        assertTrue(ja.contains("href=\"ja/server/download/webstart.jnlp\""));
        assertTrue(ja.contains("<title>Hello JA</title>"));
        assertTrue(ja.contains("  </information>\r\n  <security>\r\n    <all-permissions/>\r\n  </security>\r\n  <resources>"));
    }

    @Test
    public void listsAndCopiesTheJars() throws Exception {
        List jars = mojo.getJARList(Locale.ENGLISH);
        assertEquals(3, jars.size());
        MakePageMojo.Jar own = (MakePageMojo.Jar) jars.get(0);
        assertEquals("hello-1.0.jar", own.name);
        assertEquals("http://localhost/hello/", own.projectUrl);
        MakePageMojo.Jar text = (MakePageMojo.Jar) jars.get(1);
        // A dependency's link is the anchor groupId:artifactId:type on dependencies.html.
        assertEquals("dependencies.html#org.apache.commons:commons-text:jar", text.projectUrl);
        assertEquals("1.10.0", text.artifact.getVersion());
        MakePageMojo.Jar other = (MakePageMojo.Jar) jars.get(2);
        assertNull(other.artifact);
        assertNull(other.projectUrl);

        // copy returns the number of bytes written, 200 for this jar.
        assertEquals(200, mojo.copy(text.from, text.to));
        assertEquals(200, new File(site, "jnlp/commons-text-1.10.0.jar").length());
    }

    @Test
    public void rendersLaunchTypesAndBinaries() throws Exception {
        // With no application main class, the application row should read N/A while the applet row
        // still links to the JNLP.
        inject("webstartMainClass", null);
        mojo.generate(sink(), Locale.ENGLISH);
        // Whitespace is collapsed so the regexes match whatever line breaks and indentation the
        // sink emits.
        String html = page.toString().replaceAll("\\s+", " ");
        assertTrue(html, html.contains("Supported type of launching"));
        assertTrue(html, html.matches(".*WebStart application</td> <td>N/A</td>.*"));
        assertTrue(html, html.matches(".*WebStart applet</td> <td>\\[<a href=\"server/download/webstart.jnlp\">launch</a>\\]</td>.*"));
        assertTrue(html, html.matches(".*Raw Applet</td> <td>N/A</td>.*"));
        assertTrue(html, html.contains("The binaries"));
        assertTrue(html, html.matches(".*<a href=\"dependencies.html#org.apache.commons:commons-text:jar\">commons-text-1.10.0.jar</a></td> <td>200</td> <td>1.10.0</td>.*"));
        // A jar with no artifact shows its bare name, no link, its size and an empty version cell.
        assertTrue(html, html.matches(".*<td>other.jar</td> <td>5</td> <td> </td>.*"));
        // generate itself copies the jars into the jnlp folder, as the 5-byte copy shows.
        assertEquals(5, new File(site, "jnlp/other.jar").length());
    }

    @Test
    public void failsWithoutThePackagedJar() throws Exception {
        // A null packaged jar stands for a build run without the package phase, which generate
        // must reject.
        inject("artifactFile", null);
        try {
            mojo.generate(sink(), Locale.ENGLISH);
            fail();
        } catch (MavenReportException ex) {
            assertEquals("Must specify \"package\" and \"site\" at the same time.", ex.getMessage());
        }
    }

    @Test
    public void writesTheAppletPageForALocale() throws Exception {
        // The locale folder "ja" is passed directly, and the page goes only there; the root applet
        // page must not appear.
        mojo.generateAppletHtml(mojo.getJARList(Locale.JAPANESE), "ja", Locale.JAPANESE);
        String html = read("ja/server/download/applet.html");
        assertTrue(html.contains("<title>Hello JA</title>"));
        assertTrue(html.contains("  <applet code=\"example.HelloApplet\" name=\"HelloApplet\" width=\"500\" height=\"400\"\r\n"
            + "    codebase=\"http://localhost/hello/\"\r\n"
            + "    archive=\"jnlp/hello-1.0.jar,jnlp/commons-text-1.10.0.jar,jnlp/other.jar\">\r\n"
            + "    <param name=\"color\" value=\"blue\"/>\r\n  </applet>\r\n"));
        assertFalse(new File(site, "server/download/applet.html").exists());

        // Without an applet class the page is still written, but it holds no applet tag.
        inject("appletMainClass", null);
        mojo.generateAppletHtml(mojo.getJARList(Locale.JAPANESE), "ja", Locale.JAPANESE);
        assertFalse(read("ja/server/download/applet.html").contains("<applet"));
    }
}
