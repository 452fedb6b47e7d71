package com.lorridor.compatibility;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.osgi.framework.log.FrameworkLog;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Runs the plug-in in a platform started in the test JVM.
 */
public class ActivatorTest {

  /** The workspace log. */
  private static File log;

  /** The plug-in's bundle. */
  private static Bundle bundle;

  /**
   * Starts the platform with the bundles that eclipse.sh installs.
   */
  @BeforeClass
  public static void startPlatform() throws Exception {
    List<File> jars = new ArrayList<>(Arrays.asList(new File("target/plugins").listFiles())); //$NON-NLS-1$
    for (String name : "batik-css batik-util batik-i18n batik-gui-util commons-jxpath".split(" ")) { //$NON-NLS-1$ //$NON-NLS-2$
      jars.add(new File("/usr/share/java/" + name + ".jar")); //$NON-NLS-1$ //$NON-NLS-2$
    }
    jars.add(new File("target/classes")); //$NON-NLS-1$
    StringJoiner bundles = new StringJoiner(","); //$NON-NLS-1$
    for (File jar : jars) {
      // Drops the version suffix, so "org.eclipse.osgi-3.18.0.jar" matches as "org.eclipse.osgi".
      String name = jar.getName().replaceFirst("-[0-9].*", ""); //$NON-NLS-1$ //$NON-NLS-2$
      // The framework and launcher are already running this JVM's EclipseStarter, so they are not
      // installed again as bundles.
      if (!name.matches("org.eclipse.(osgi|equinox.launcher)")) { //$NON-NLS-1$
        // "reference:" installs each jar in place; these bundles start at level 2 and the runtime
        // at the default level.
        bundles.add("reference:file:" + jar.getAbsolutePath() //$NON-NLS-1$
            + (name.matches("org.eclipse.equinox.(common|event)|org.apache.felix.scr") ? "@2:start" //$NON-NLS-1$ //$NON-NLS-2$
            : name.equals("org.eclipse.core.runtime") ? "@start" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
    }
    File instance = Files.createTempDirectory("instance").toFile(); //$NON-NLS-1$
    log = new File(instance, ".metadata/.log"); //$NON-NLS-1$
    log.getParentFile().mkdir();
    // With no application and no shutdown, startup returns and leaves the framework running for
    // the tests.
    EclipseStarter.setInitialProperties(Map.of("osgi.bundles", bundles.toString(), //$NON-NLS-1$
        "osgi.instance.area", instance.getPath(), //$NON-NLS-1$
        "osgi.configuration.area", Files.createTempDirectory("configuration").toString(), //$NON-NLS-1$ //$NON-NLS-2$
        "eclipse.ignoreApp", "true", "osgi.noShutdown", "true")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    BundleContext context = EclipseStarter.startup(new String[0], null);
    // Points the log at the workspace, as the IDE does when it opens one.
    context.getService(context.getServiceReference(FrameworkLog.class)).setFile(log, true);
    // Fails here if target/classes does not hold the plug-in's bundle.
    bundle = Arrays.stream(context.getBundles()).filter(each -> Activator.PLUGIN_ID.equals(each.getSymbolicName()))
        .findFirst().get();
  }

  /**
   * Returns the plug-in's log entries, each as its severity, a space and its message.
   */
  private static List<String> entries() throws Exception {
    List<String> entries = new ArrayList<>();
    // A missing log yields the empty result list, so the loop does nothing.
    List<String> lines = log.exists() ? Files.readAllLines(log.toPath()) : entries;
    for (int i = 0; i + 1 < lines.size(); i++) {
      String[] entry = lines.get(i).split(" "); //$NON-NLS-1$
      if (entry[0].equals("!ENTRY") && entry[1].equals(Activator.PLUGIN_ID)) { //$NON-NLS-1$
        // The message is on the next line; its leading space stays, giving "2 while running" for a
        // warning.
        entries.add(entry[2] + lines.get(i + 1).substring("!MESSAGE".length())); //$NON-NLS-1$
      }
    }
    return entries;
  }

  /**
   * The JRE check logs an error on Java 1.5 only.
   */
  @Test
  public void checksJre() throws Exception {
    List<String> before = entries();
    bundle.start();
    assertEquals(before, entries());
    bundle.stop();
    String version = System.getProperty("java.specification.version"); //$NON-NLS-1$
    // Restored in finally so later tests see the real version.
    System.setProperty("java.specification.version", "1.5"); //$NON-NLS-1$ //$NON-NLS-2$
    try {
      bundle.start();
    } finally {
      System.setProperty("java.specification.version", version); //$NON-NLS-1$
    }
    bundle.stop();
    String message = MessageFormat.format(ResourceBundle.getBundle("com.lorridor.compatibility.messages") //$NON-NLS-1$
        .getString("Activator_DialogMessage"), "1.5"); //$NON-NLS-1$ //$NON-NLS-2$
    // Ensures the check below depends on the version being in the message.
    assertTrue(message.contains("1.5")); //$NON-NLS-1$
    assertTrue(entries().contains(IStatus.ERROR + " " + message)); //$NON-NLS-1$
  }

  /**
   * The shared instance and the log live from start to stop; the plug-in's files are found.
   */
  @Test
  public void lifeCycle() throws Exception {
    // The bundle's own copy of the class holds the static state, not the test classpath's.
    Class<?> activator = bundle.loadClass(Activator.class.getName());
    Method getDefault = activator.getMethod("getDefault"); //$NON-NLS-1$
    Method logAppend = activator.getMethod("logAppend", int.class, String.class, Throwable.class); //$NON-NLS-1$
    bundle.start();
    assertNotNull(getDefault.invoke(null));
    logAppend.invoke(null, IStatus.WARNING, "while running", null); //$NON-NLS-1$
    assertTrue(entries().contains("2 while running")); //$NON-NLS-1$
    assertNotNull(activator.getMethod("getImageDescriptor", String.class).invoke(null, "plugin.xml")); //$NON-NLS-1$ //$NON-NLS-2$
    bundle.stop();
    assertNull(getDefault.invoke(null));
    logAppend.invoke(null, IStatus.WARNING, "after stop", null); //$NON-NLS-1$
    assertFalse(entries().contains("2 after stop")); //$NON-NLS-1$
  }
}
