/*
 * Maven report goal that, for each locale it runs with, gathers the project jar and its runtime
 * dependency jars, writes an applet HTML page and a Java Web Start JNLP file that point at them,
 * copies the jars under the site directory and renders a report page of launch links and binaries.
 * executeReport sets the order: getJARList builds the Jar records, the two launcher generators
 * write their files through LauncherGenerator, and copyJARsAndGenerateReport fills in each jar's
 * size before WebLaunchRenderer reads it. Launcher text comes from the plugin parameters plus a
 * subparameter map with project-derived defaults, which localizedResources can override per
 * language or per locale. The first call on an instance also writes both launchers at the site
 * root, and every call writes them under a subdirectory named after the locale.
 */
package selvilio.weblaunch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.project.MavenProject;
import org.apache.maven.reporting.AbstractMavenReport;
import org.apache.maven.reporting.AbstractMavenReportRenderer;
import org.apache.maven.reporting.MavenReportException;
import org.codehaus.doxia.sink.Sink;
import org.codehaus.doxia.site.renderer.SiteRenderer;

/**
 *
 * @goal makereport
 * @requiresDependencyResolution runtime
 *
 */
public class MakePageMojo extends AbstractMavenReport {

    /**
     * @parameter expression="${project}"
     * @readonly
     */
    private MavenProject project;

    /**
     * @component
     */
    private SiteRenderer siteRenderer;

    /**
     * @parameter expression="${project.build.directory}"
     * @readonly
     */
    private String outputDirectory;

    /**
     * @parameter expression="${project.artifact.file}"
     * @readonly
     */
    File artifactFile;

    /**
     * @parameter expression="${project.artifactMap}"
     * @readonly
     */
    Map artifactMap;

    /**
     * @parameter expression="${siteDirectory}"
     */
    String siteDirectory;

    /**
     * @parameter  expression="${project.build.directory}"
     * @required
     * @readonly
     */
    String targetDir;

    /**
     * @parameter alias="target"
     *            expression="${project.runtimeClasspathElements}"
     *            @required
     *            @readonly
     */
    List runtimeClasspathElements;

    List systemClasspathElements;

    /**
     * Line terminator for every generated launcher file and for the text written between rows of
     * the report table.
     */
    protected final static String EOL = "\r\n";

    /**
     * Size of the copy buffer in copy, 65536 bytes, so each read moves at most 64 KiB.
     */
    private static final int BUFFER_SIZE = 64*1024;

    /**
     * Codebase of the Webstart JNLP file.
     * The codebase attribute is required for Java Web Start applications.
     * @parameter  expression="${codebase}" codebase="${siteDirectory}"
     */
    String codebase;
    /**
     * Output filename of the applet html.
     * The value of the appletHTML in servlet world should match with
     * the appletHTML in pure HTML world.
     * @parameter  expression="${appletLauncherFilename}" default-value="server/download/applet.html"
     */
    String appletLauncherFilename;
    /**
     * Output filename of the JNLP launcher file.
     * The value of the webstartJNLP in servlet world should match with
     * the appletHTML in pure JNLP world.
     * @parameter  expression="${webstartLauncherFilename}" default-value="server/download/webstart.jnlp"
     */
    String webstartLauncherFilename;
    /**
     * Target subdirectory in the destination to contain the binaries of JNLP.
     *
     * @parameter  expression="${jarsDirectoryRelativeURL}" default-value="jnlp" description="./jnlp"
     */
    String jarsDirectoryRelativeURL;
    /**
     * The full qualified java class name which should be launched from the WebStart Console.
     * Set null to disable WebStart application launch.
     * @parameter  expression="${webstartMainClass}"
     */
    String webstartMainClass;
    /**
     * Command line arguments to be passed to the WebStart application.
     * @parameter  expression="${webstartArgs}"
     */
    List webstartArgs;
    /**
     * Whether the resulting application may be run offline.
     * @parameter  default-value="true" expression="${webstartOfflineAllowed}"
     */
    boolean webstartOfflineAllowed;
    /**
     * The full qualified java class name which should be launched from the WebStart Console.
     * Set null to disable Webstart applet launch.
     * @parameter  expression="${appletMainClass}"
     */
    String appletMainClass;
    /**
     * The name of the webstart applet
     * @parameter expression="${appletName}"
     */
    String appletName;
    /**
     * Command line arguments to be passed to the WebStart applet as parameters.
     * @parameter  expression="${appletArgs}"
     * Map<String name, String value>
     */
    Map appletArgs;
    /**
     * The width of the webstart applet
     * @parameter  default-value="500" expression="${appletWidth}"
     */
    int appletWidth;
    /**
     * The height of the webstart applet
     * @parameter default-value="400" expression="${appletHeight}"
     */
    int appletHeight;
    /**
     * Localized overrides of the launcher subparameters.
     * @parameter expression="${localizedResources}"
     */
    Map localizedResources;

    /**
     * Whether codebase is a emmulated local directory
     * @parameter default-value="false" expression="${localCodebase}"
     */
    boolean localCodebase;
    /**
     * Falvor of the webstart specification. 1.0+ and 1.5+
     * @parameter default-value="1.0+" expression="${webstartSpec}"
     */
    String webstartSpec;
    /**
     * All permission or not
     * Use of the <code>all-permission</code> makes this Webstart applet pawerful.
     * @parameter default-value="false" expression="${allPermissions}"
     */
    boolean allPermissions;




    /**
     * Charset that LauncherGenerator uses to write both launcher files. It matches the utf-8
     * declared in the HTML meta tag and in the XML declaration of the JNLP.
     */
    final String launcherOutputEncoding = "UTF-8";

    /**
     * Keys of the map built by getLocalizedSubparameters. In localizedResources each key can also
     * appear with a suffix of "." plus the language, or "." plus the full locale string, to
     * override it for that locale.
     */
    public static final String SUBPARAM_TITLE = "title" ;
    public static final String SUBPARAM_VENDOR = "vendor" ;
    public static final String SUBPARAM_HOMEPAGE = "homepage" ;
    public static final String SUBPARAM_DESCRIPTION_ONE_LINE = "description-one-line" ;
    public static final String SUBPARAM_DESCRIPTION_SHORT = "description-short" ;
    public static final String SUBPARAM_DESCRIPTION_TOOLTIP = "description-tooltip" ;
    public static final String SUBPARAM_ICON = "icon";
    public static final String SUBPARAM_ICON_SPLASH = "icon-splash";
    public static final String SUBPARAM_SHORTCUT_DESKTOP = "shortcut-desktop";
    public static final String SUBPARAM_SHORTCUT_MENU = "shortcut-menu";
    public static final String SUBPARAM_RELATED_CONTENTS = "related-contents";



    /**
     * Renderer injected by Maven and handed to the reporting base class.
     */
    protected SiteRenderer getSiteRenderer() {
        return siteRenderer;
    }

    /**
     * @see AbstractMavenReport#getDescription(Locale)
     */
    public String getDescription( Locale locale )
    {
      // The same project description is returned for every locale.
      return project.getDescription();
    }

    /**
     * @see AbstractMavenReport#getName(Locale)
     */
    public String getName( Locale locale )
    {
      // A fixed report name is used for every locale.
      return reportName;
    }

    /**
     * @see AbstractMavenReport#getOutputName()
     */
    public String getOutputName()
    {
      // Base name of the report page, so the site gets weblaunch-report plus the extension the
      // renderer adds.
      return reportOutputName;
    }

    protected MavenProject getProject() {
        return project;
    }

    protected String getOutputDirectory() {
        return outputDirectory;
    }


    List dependencies;



    private final String reportName = "WebLaunch Info";

    private final String reportOutputName = "weblaunch-report";

    /**
     * Set on the first executeReport call so the root-level launchers, which carry no locale
     * directory, are written only once per instance. Later locales only write their own
     * subdirectory copies.
     */
    private boolean defaultLocaleHasBeenExecuted = false;

    /**
     * @see org.apache.maven.reporting.AbstractMavenReport#executeReport(java.util.Locale)
     */
    public void executeReport( Locale locale )
    throws MavenReportException
    {
      // Each call rebuilds the jar list and copies the jars again, so every locale's report shows
      // sizes taken from its own copy.
      try {
        List jars = getJARList(locale);
        // The root launchers use the first locale's subparameters. With locale ja_JP first,
        // site/server/download/applet.html and site/ja_JP/server/download/applet.html get the same
        // content.
        if (!defaultLocaleHasBeenExecuted) {
          defaultLocaleHasBeenExecuted = true;
          generateAppletHtml(jars, null, locale);
          generateWebstartJnlp(jars, null, locale);
        }
        String genDir = locale.toString();
        generateAppletHtml(jars, genDir, locale);
        generateWebstartJnlp(jars, genDir, locale);
        copyJARsAndGenerateReport(jars, locale);
      } catch (MavenReportException ex) {
        throw ex;
      } catch (Throwable ex) {
        MavenReportException wex = new MavenReportException("Unsupecified Error");
        wex.initCause(ex);
        throw wex;
      }
    }




    /**
     * Record for one jar as it moves through the goal. from is the source file, to is its place in
     * the jars directory, artifact stays null when no dependency matches, and size is filled in
     * only by copyJARsAndGenerateReport.
     */
    protected static class Jar {
      String name;
      File from;
      File to;
      Artifact artifact = null;
      String description;
      String projectUrl;
      long size;
    }




    /**
     * Builds the ordered jar list: the project artifact first, then the runtime classpath entries
     * that lie outside the build directory. Because the project jar comes first, it is also first
     * in the JNLP resources and in the applet archive.
     */
    protected List getJARList(Locale locale) throws MavenReportException {
      // siteDirectory and the jars directory are created as needed before the copies.
      File distDir = new File(siteDirectory, jarsDirectoryRelativeURL);
      distDir.mkdirs();
      // A null artifact file means the package phase has not produced the jar in this build, so
      // there is nothing to publish.
      if (artifactFile == null) {
        throw new MavenReportException("Must specify \"package\" and \"site\" at the same time.");
      }
      List jars = new ArrayList();
      { // First jar is that of the project
        final Jar jar = new Jar();
        jar.name = artifactFile.getName();
        jar.from = artifactFile;
        jar.to = new File(distDir, jar.name);
        jar.description = project.getName();
        jar.projectUrl = project.getUrl();
        jar.artifact = project.getArtifact();
        jars.add(jar);
      }
      for (Iterator i = runtimeClasspathElements.iterator(); i.hasNext();) {
        final String path = (String) i.next();
        // Entries under the build directory, such as target/classes, are skipped because the
        // project jar already stands for them. Both separators are checked. With targetDir
        // /p/target, the entry /p/target/classes is dropped and /r/lib-1.0.jar is kept.
        if (path != null && !path .startsWith(targetDir + File.separator)
                         && !path.startsWith(targetDir  + "/") ) {
          final Jar jar = new Jar();
          jar.from = new File(path);
          jar.name = jar.from.getName();
          jar.to = new File(distDir, jar.name);
          jar.description = " ";
          jar.projectUrl = null;
          // Finds the dependency artifact for this file by a file-name prefix. For artifactId lib
          // and version 1.0, the file lib-1.0.jar matches. The first match in the map's iteration
          // order wins because of the break.
          for (Iterator artifacts = artifactMap.values().iterator(); artifacts .hasNext();) {
            final Artifact af = (Artifact) artifacts.next();
            if (jar.name.startsWith(af.getArtifactId() + "-" + af.getVersion())) {
              jar.artifact = af;
              // Anchor into the dependencies report in group:artifact:type form, for example
              // dependencies.html#org.x:lib:jar. The renderer uses it only when an artifact
              // matched.
              jar.projectUrl = "dependencies.html#"
                + jar.artifact.getGroupId()
                + ":"   + jar.artifact.getArtifactId()
                + ":"  + jar.artifact.getType();
              break;
            }
          }
          jars.add(jar);
        }
      }

      return jars;
    }

    /**
     *
     * @param from
     * @param to
     * @return Size in bytes.
     * @throws MavenReportException
     */
    protected long copy(File from, File to) throws MavenReportException, IOException {
      // Streams from one file into another and returns the source length, read before copying. The
      // destination is created or overwritten. An IOException from opening or reading either file
      // goes to the caller.
      getLog().debug (" Copy \"" + from + "\" to \"" + to + "\".");
      long size = from.length();
      byte[] buf = new byte[BUFFER_SIZE];
      final FileInputStream fi = new FileInputStream(from);
      try {
        final FileOutputStream fo = new FileOutputStream(to);
        try {
          int len;
          // read returns -1 only at end of file, and the buffer is never empty, so every chunk
          // read is written.
          while ((len = fi.read(buf)) >= 0) {
            fo.write(buf, 0, len);
          }
        } finally {
          // The output is closed in its own finally and the input in the outer one, so the input
          // is closed even when opening the output fails.
          fo.close();
        }
      } finally {
        fi.close();
      }
      return size;
    }



    /**
     * Copies every jar to its destination and then renders the report. The order matters because
     * the binaries table prints the size each copy records. An IOException is logged and rethrown
     * as a report exception.
     */
    protected void copyJARsAndGenerateReport(List /* of Jar */ jars, Locale locale) throws MavenReportException {
      try {
        getLog().info("Copy jars to directory \"" + jarsDirectoryRelativeURL + "\".");
        for (Iterator i = jars.iterator(); i.hasNext();) {
          Jar jar = (Jar) i.next();
          jar.size = copy(jar.from, jar.to);
        }
        new WebLaunchRenderer(this, jars, locale).render();
      } catch (IOException ex) {
        getLog().error(ex);
        throw new MavenReportException("Fails coping jars", ex);
      }
    }


    /**
     * Writes the report body through the mojo's sink: a table of launch types with links to the
     * generated launchers, then a table of the published jars with their sizes and versions.
     */
    protected static class WebLaunchRenderer extends AbstractMavenReportRenderer {

      private final Locale locale ;
      private List /* of Jar */ jars;
      private final MakePageMojo mojo;

      public WebLaunchRenderer(MakePageMojo mojo, List jars, Locale locale) {
        super(mojo.getSink());
        this.mojo = mojo;
        this.jars = jars;
        this.locale = locale;
      }

      public String getTitle() {
        return "Launcher Info of "  + mojo.getProject().getName();
      }

      /**
       * startSection and endSection wrap both second-level sections. Each section opens and closes
       * its own table, so the two tables are independent.
       */
      public void renderBody() {
        final Sink sink = mojo.getSink();
        startSection(getTitle());
        { // supported launching methods
          sink.section2();
          sink.sectionTitle2();
          text("Supported type of launching");
          sink.sectionTitle2_();
          startTable();
          tableHeader(new String[] { "Launch Type", "Launch Test"} );

          // Raw HTML comments and line breaks go straight into the page to separate the rows in
          // the output. They do not change how the page displays.
          sink.text(EOL);sink.rawText("<!-- WebStartApplication -->");
          sink.tableRow();
          tableCell("WebStart application");
          sink.tableCell();
          // The link is relative to the report page and points to the root-level JNLP, which
          // carries an application-desc only when webstartMainClass is set.
          if (mojo.webstartMainClass != null) {
            sink.rawText("[<a href=\"" + mojo.webstartLauncherFilename + "\">launch</a>]");
          } else {
            sink.text("N/A");
          }
          sink.tableCell_();
          sink.tableRow_();

          sink.text(EOL);
          sink.text(EOL);sink.rawText("<!-- WebStart applet -->");
          sink.tableRow();
          tableCell("WebStart applet");
          sink.tableCell();
          // The applet row also links to the JNLP file, because that file holds the applet-desc
          // whenever appletMainClass is set.
          if (mojo.appletMainClass != null) {
            sink.rawText("[<a href=\"" + mojo.webstartLauncherFilename + "\">launch</a>]");
          } else {
            sink.text("N/A");
          }
          sink.tableCell_();
          sink.tableRow_();

          sink.text(EOL);
          sink.text(EOL);sink.rawText("<!-- Raw Applet -->");
          sink.tableRow();
          tableCell("Raw Applet");
          sink.tableCell();
          // The raw applet row always shows N/A, even though the applet HTML page is generated.
          sink.text("N/A");
          sink.tableCell_();
          sink.tableRow_();

          sink.text(EOL);
          sink.text(EOL);sink.rawText("<!--Binaries  -->");

          endTable();
          sink.section2_();
        }
        { // Binaries
          sink.section2();
          sink.sectionTitle2();
          text("The binaries");
          sink.sectionTitle2_();

          startTable();
          tableHeader(new String[] { "Jar", "Byte", "Version"} );

          for (Iterator i = jars.iterator(); i.hasNext();) {
            Jar jar = (Jar) i.next();
            sink.tableRow();
            sink.tableCell();

            // Only jars matched to an artifact get a link. The project jar links to the project
            // URL, and a dependency links to its anchor in the dependencies report.
            if (jar.artifact == null) {
              text(jar.name);
            } else {
              link(jar.projectUrl, jar.name);
            }
            sink.tableCell_();

            // MessageFormat formats the Long with the default locale's number format. In an
            // English locale a size of 65536 shows as 65,536.
            tableCell(MessageFormat.format("{0}", new Long(jar.size)));
            if (jar.artifact == null) {
              tableCell(" ");
            } else {
              tableCell(jar.artifact.getVersion());
            }
            sink.tableRow_();
          }

          endTable();
          sink.section2_();
        }
        endSection();

      }
    }

    /**
     * Writes a launcher file in the launcher output encoding.
     */
    protected abstract class LauncherGenerator {
      /**
       * Subclasses supply the output file, the locale and the content. generate itself calls only
       * getOutputFile and writeTo.
       */
      protected abstract File getOutputFile() throws MavenReportException;

      protected abstract Locale getLocale() throws MavenReportException;

      protected abstract void writeTo(Writer w) throws MavenReportException, IOException;

      /**
       * Opens the output file, writes the content in UTF-8 through writeTo, and flushes. It wraps
       * any IOException into a report exception, while report exceptions from the hooks pass
       * through as they are.
       */
      protected void generate() throws MavenReportException {
        getLog().info(" Generate the launcher \"" + getOutputFile().getName() + "\".");
        getLog().debug(" writing \"" + getOutputFile() + "\".");
        Writer w = null;
        FileOutputStream fos = null;
        try {
          try {
            // The stream is opened before the writer so the finally blocks can still close the
            // stream if creating the writer fails.
            fos = new FileOutputStream(getOutputFile());
            w = new OutputStreamWriter(fos, launcherOutputEncoding);
            writeTo(w);
            // The flush pushes buffered characters to the file so a write error is reported before
            // the close steps run.
            w.flush();
          } finally {
            try {
              if (w != null) {
                // Closing the writer also closes the stream. The separate close of fos covers the
                // case where the writer was never created, and closing an already closed stream
                // has no effect.
                w.close();
              }
            } finally {
              if (fos != null) {
                fos.close();
              }
            }
          }
        } catch (IOException ex) {
          getLog().error(ex);
          throw new MavenReportException("Fails coping jars", ex);
        }
      }
    }

    /**
     * Builds the subparameters for one locale. Title and tooltip default to the project name,
     * vendor to the group id, both descriptions to the project description, and homepage to the
     * project URL. The icon, splash, shortcut and related-contents entries default to null. The
     * resulting map is logged and then returned.
     */
    protected Map getLocalizedSubparameters(Locale locale) {
      getLog().info("  LocalizedResources: " + localizedResources);
      final Map map = new HashMap();
      putSubparameter(map, locale, SUBPARAM_TITLE                 , project.getName());
      putSubparameter(map, locale, SUBPARAM_VENDOR                , project.getGroupId());
      putSubparameter(map, locale, SUBPARAM_DESCRIPTION_TOOLTIP   , project.getName());
      putSubparameter(map, locale, SUBPARAM_DESCRIPTION_ONE_LINE  , project.getDescription());
      putSubparameter(map, locale, SUBPARAM_DESCRIPTION_SHORT     , project.getDescription());
      putSubparameter(map, locale, SUBPARAM_HOMEPAGE              , project.getUrl());
      putSubparameter(map, locale, SUBPARAM_ICON                  , null);
      putSubparameter(map, locale, SUBPARAM_ICON_SPLASH           , null);
      putSubparameter(map, locale, SUBPARAM_SHORTCUT_DESKTOP      , null);
      putSubparameter(map, locale, SUBPARAM_SHORTCUT_MENU         , null);
      putSubparameter(map, locale, SUBPARAM_RELATED_CONTENTS      , null);
      getLog().info("  Effective LocalizedParameters:");
      // The log order follows HashMap iteration, so it is not the order in which the entries were
      // put.
      for (Iterator i = map.keySet().iterator(); i.hasNext();) {
        String key = (String) i.next();
        getLog().info("    " + key + "=" + map.get(key));
      }
      return map;
    }

    /**
     * Puts the default and then lets each more specific key replace it, so the locale-specific key
     * wins over the language key, which wins over the plain key. For ja_JP, title.ja_JP beats
     * title.ja, which beats title. A null found at any level leaves the earlier value.
     */
    private void putSubparameter(Map map, Locale locale, String subparam, Object dflt) {
      final Map res = localizedResources;
      map.put(subparam, dflt);
      if (res != null) {
        Object found;
        found = res.get(subparam);
        if (found != null) {
          map.put(subparam, found);
        }
        found = res.get(subparam + "." + locale.getLanguage());
        if (found != null) {
          map.put(subparam, found);
        }
        found = res.get(subparam + "." +  locale.toString());
        if (found != null) {
          map.put(subparam, found);
        }
      }
    }

    /**
     *
     * @param jars List of {@link Jar}.
     * @param genDir
     * @throws MavenReportException
     */
    protected void generateAppletHtml(final List jars, String genDir, final Locale locale) throws MavenReportException {
      // The output file is resolved first, and that step also creates its parent directories.
      final File genFileName = getLauncherFile(genDir, appletLauncherFilename);
      final Map subparams = getLocalizedSubparameters(locale);
      getLog().info("Generate applet html \"" + genFileName + "\".");
      new LauncherGenerator() {
        protected File getOutputFile() {
          return genFileName;
        }
        protected Locale getLocale() {
          return locale;
        }
        protected void writeTo(Writer w) throws IOException {
          // The archive holds the same jars as the JNLP, relative to the same codebase.
          StringBuffer archive = new StringBuffer();
          for (Iterator i = jars.iterator(); i.hasNext();) {
            Jar jar = (Jar) i.next();
            // A comma goes before every entry except the first. For two jars it gives
            // jnlp/app.jar,jnlp/lib-1.0.jar with the default jars directory.
            archive.append(archive.length() == 0 ? "" : ",");
            archive.append(jarsDirectoryRelativeURL + "/" + jar.name);
          }
          w.write("<html>" + EOL + "<head>" + EOL +
            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" + EOL +
            "<title>" + subparams.get(SUBPARAM_TITLE) + "</title>" + EOL +
            "</head>" + EOL + "<body>" + EOL);
          // With no main class the page has no applet, as the JNLP then has no applet-desc.
          if (appletMainClass != null) {
            // The codebase comes from the same method the JNLP uses, and the param lines come from
            // the same appletArgs, so both launchers start the applet the same way.
            w.write("  <applet code=\"" + appletMainClass + "\" name=\"" + appletName +
              "\" width=\"" + appletWidth + "\" height=\"" + appletHeight + "\"" + EOL +
              "    codebase=\"" + getLauncherCodebase() + "\"" + EOL +
              "    archive=\"" + archive + "\">" + EOL +
              createAppletParams() +
              "  </applet>" + EOL);
          }
          w.write("</body>" + EOL + "</html>" + EOL);
        }
      }.generate();
    }

    /**
     * The launcher file under siteDirectory, or under siteDirectory/genDir when genDir is given.
     */
    private File getLauncherFile(String genDir, String filename) {
      // For genDir ja_JP and the default filename this gives
      // site/ja_JP/server/download/applet.html. For a null genDir it gives
      // site/server/download/applet.html.
      final File outputDir  = genDir != null ? new File(siteDirectory,  genDir) : new File(siteDirectory);
      // The parent directories of the launcher filename are created as needed.
      final File outputFile = new File(outputDir, filename);
      // This creates every missing directory up to the file's parent, so the writer can open the
      // file without failing on a missing folder.
      outputFile.getParentFile().mkdirs();
      return outputFile;
    }

    /**
     * The codebase of the launchers: the site directory as a file URL when localCodebase is set.
     */
    private String getLauncherCodebase() {
      if (localCodebase) {
        return "file:///" + siteDirectory.replace(File.separator, "/");
      } else {
        return codebase;
      }
    }

    /**
     * A param line for each appletArgs entry, shared by the JNLP and the applet page.
     */
    private String createAppletParams() {
      StringBuffer sb = new StringBuffer();
      if (appletArgs != null) {
        for (Iterator j = appletArgs.keySet().iterator(); j.hasNext();) {
          String name = (String) j.next();
          String value = (String) appletArgs.get(name);
          // Entries with a null name or a null value are skipped. The others are written in the
          // map's iteration order, with the value placed as given.
          if (name != null && value != null ) {
            sb.append("    <param name=\"");
            sb.append(name);
            sb.append("\" value=\"");
            sb.append(value);
            sb.append("\"/>");
            sb.append(EOL);
          }
        }
      }
      return sb.toString();
    }

    /**
     *
     * @param jars List of {@link Jar}.
     * @param genDir
     * @throws MavenReportException
     */
    protected void generateWebstartJnlp(final List /* of Jar */ jars, final String genDir, final Locale locale) throws MavenReportException {
      try {
        // The subdirectory path is handled by getLauncherFile. The same genDir is also written
        // into the href below, so the JNLP names its own location relative to the codebase.
        final File outputFile = getLauncherFile(genDir, webstartLauncherFilename);
        final Map subparams = getLocalizedSubparameters(locale);
        getLog().info("Generate Webstart JNLP launcher \"" + outputFile + "\".");
        LauncherGenerator g =
          new LauncherGenerator() {
            protected File getOutputFile() throws MavenReportException {
              return outputFile;
            }
            protected Locale getLocale() throws MavenReportException {
              return locale;
            }

            // Writes one jar element for each Jar, in list order with the project jar first, using
            // the same relative paths that are in the applet archive. A null list gives no
            // elements.
            private String createJarElements() {
              StringBuffer sb = new StringBuffer();
              if (jars != null) {
                for (Iterator i = jars.iterator(); i.hasNext(); ) {
                  Jar jar = (Jar) i.next();
                  sb.append("    <jar href=\"");
                  sb.append(jarsDirectoryRelativeURL);
                  sb.append("/");
                  sb.append(jar.name);
                  sb.append("\" />");
                  sb.append(EOL);
                }
              }
              return sb.toString();
            }

            // Writes an application-desc only when webstartMainClass is set. Each argument in
            // webstartArgs becomes an argument element in order, and a null argument becomes an
            // empty one.
            private String createApplicationDesc() {
              StringBuffer sb = new StringBuffer();
              if (webstartMainClass != null) {
                sb.append("  <application-desc main-class=\"");
                sb.append(webstartMainClass);
                sb.append("\">");
                sb.append(EOL);
                if (webstartArgs != null) {
                  for (Iterator j = webstartArgs.iterator(); j.hasNext();) {
                    String arg = (String) j.next();
                    sb.append("    <argument>");
                    sb.append(arg == null ? "" : arg);
                    sb.append("</argument>");
                    sb.append(EOL);
                  }
                }
                sb.append("  </application-desc>");
                sb.append(EOL);
              }
              return sb.toString();
            }
            // Writes an applet-desc only when appletMainClass is set, with the name, size and
            // param lines used by the applet page. When both main classes are set, both
            // descriptors go into the file.
            private String createAppletDesc() {
              StringBuffer sb = new StringBuffer();
              if (appletMainClass != null) {
                sb.append("  <applet-desc main-class=\"");
                sb.append(appletMainClass);
                sb.append("\" name=\"");
                sb.append(appletName);
                sb.append("\" width=\"");
                sb.append(appletWidth);
                sb.append("\" height=\"");
                sb.append(appletHeight);
                sb.append("\">");
                sb.append(EOL);
                sb.append(createAppletParams());
                sb.append("  </applet-desc>");
                sb.append(EOL);
              }
              return sb.toString();
            }
            // The shortcut element appears only when the desktop or menu subparameter is non-null,
            // which happens only through localizedResources. For desktop only presence matters,
            // and the menu value becomes the submenu name.
            private String createShortcutAndRelatedContents() {
              StringBuffer sb = new StringBuffer();
              String desktop = (String)subparams.get(SUBPARAM_SHORTCUT_DESKTOP);
              String menu = (String)subparams.get(SUBPARAM_SHORTCUT_MENU);
              List conts = (List) subparams.get(SUBPARAM_RELATED_CONTENTS);
              if (desktop != null || menu != null) {
                // online="false" is written on every shortcut this method produces.
                sb.append("    <shortcut online=\"false\">");
                sb.append(EOL);
                if (desktop != null) {
                  sb.append("      <desktop/>");
                }
                sb.append(EOL);
                if (menu != null) {
                  sb.append("      <menu submenu=\"" + menu + "\"/>");
                }
                sb.append(EOL);
                sb.append("    </shortcut>");
                sb.append(EOL);
              }
              return sb.toString();
            }
            protected void writeTo(Writer w) throws MavenReportException, IOException {
              // An icon line is written only when its subparameter is non-null, which again
              // requires an entry in localizedResources.
              String icon = (String)subparams.get(SUBPARAM_ICON);
              String iconSplash = (String)subparams.get(SUBPARAM_ICON_SPLASH);

              // Assembled as one string. With genDir ja_JP the href is
              // ja_JP/server/download/webstart.jnlp. The security block appears only with
              // allPermissions, and offline-allowed appears when webstartOfflineAllowed is true,
              // which is its default. The j2se version is fixed at 1.2+.
              String jnlp =
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + EOL +
                "<!-- Encoding Fixer: \u5384 \u866b \u9000 \u6563 -->" + EOL +
                "<!-- WebLaunch generated JNLP File  Locale=" + locale + " -->" + EOL +
                "<jnlp" +
                "  spec=\"" + webstartSpec + "\"" + EOL +
                "  codebase=\"" + getLauncherCodebase() + "\"" + EOL +
                "  href=\"" + (genDir == null ? "" : genDir+"/") + webstartLauncherFilename + "\">" + EOL +
                "  <information>" + EOL +
                "    <title>" + subparams.get(SUBPARAM_TITLE) + "</title>" + EOL +
                "    <vendor>" + subparams.get(SUBPARAM_VENDOR) + "</vendor>" + EOL +
                "    <homepage href=\"" + subparams.get(SUBPARAM_HOMEPAGE) + "\"/>" + EOL +
                "    <description kind=\"short\">" + subparams.get(SUBPARAM_DESCRIPTION_SHORT) + "</description>" + EOL +
                "    <description>" + subparams.get(SUBPARAM_DESCRIPTION_ONE_LINE) + "</description>" + EOL +
                "    <description kind=\"tooltip\">" + subparams.get(SUBPARAM_DESCRIPTION_TOOLTIP) + "</description>" +
                (icon == null ? "" : ("" + EOL + "    <icon href=\"images/swingset2.jpg\"/>")) +
                (iconSplash == null ? "" : ("" + EOL + "    <icon kind=\"splash\" href=\"images/splash.gif\"/>")) +
                (webstartOfflineAllowed ?  (EOL + "    <offline-allowed/> ") : "") + EOL +
                EOL +
                createShortcutAndRelatedContents() +
                "  </information>" + EOL +
                (allPermissions ? "  <security>" + EOL + "    <all-permissions/>" + EOL + "  </security>" + EOL : "") +
                "  <resources>" + EOL +
                "    <j2se version=\"1.2+\" />" + EOL +
                createJarElements() +
                "  </resources>" + EOL + EOL +
                createApplicationDesc() + EOL +
                createAppletDesc() + EOL +
                "</jnlp> " + EOL;
              // The whole document is written in one call, and LauncherGenerator.generate does the
              // flushing and closing.
              w.write(jnlp);
            }
        };
        // Failures from generate reach the caller through the catch below, without being wrapped.
        g.generate();
      } catch (Throwable ex) {
        // A MavenReportException from generate passes through as itself, and so does any
        // runtime error.
        throw ex;
      }
    }
}
