package com.lorridor.compatibility;

import com.lorridor.utils.NonNull;

import java.text.MessageFormat;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.progress.UIJob;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin implements IStartup {

  /** Key for JRE error dialog enablement  */   
  @NonNull
  private static final String JRE_DIALOG_KEY = "SHOW_JRE_ERROR_DIALOG"; //$NON-NLS-1$

  /** The plug-in ID. */
  @NonNull
  public static final String PLUGIN_ID = "com.freescale.lorridor.compatibility"; //$NON-NLS-1$

  /** The shared instance. */
  private static Activator plugin;
  
  /**
   * The constructor.
   */
  public Activator() {
    /* null constructor */
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
   */
  @Override
  public void start(final BundleContext context) throws Exception {
    super.start(context);
    plugin = this;
    checkJRE();
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
   */
  @Override
  public void stop(final BundleContext context) throws Exception {
    plugin = null;
    super.stop(context);
  }

  /**
   * Returns the shared instance.
   * 
   * @return the shared instance
   */
  public static Activator getDefault() {
    return plugin;
  }

  /**
   * Returns an image descriptor for the image file at the given plug-in relative path.
   * 
   * @param path the path
   * @return the image descriptor
   */
  public static ImageDescriptor getImageDescriptor(final String path) {
    return imageDescriptorFromPlugin(PLUGIN_ID, path);
  }

  public void earlyStartup() {
    /* null implementation */
  }

  /**
   * Checks java compatibility.
   */
  protected void checkJRE() {
    final String jreVersion = System.getProperty("java.specification.version"); //$NON-NLS-1$
    // Java version 1.5 is not supported
    if ("1.5".equals(jreVersion)) { //$NON-NLS-1$
      final String errorMessage = MessageFormat.format(Messages.Activator_DialogMessage, jreVersion);
      // Reads through the shared instance, so it relies on start() having set plugin before
      // calling checkJRE().
      IPreferenceStore preferenceStore = plugin.getPreferenceStore();
      /*
       * Set the default of the JRE error dialog preference to "prompt"
       */
      preferenceStore.setDefault(JRE_DIALOG_KEY, "prompt"); //$NON-NLS-1$
      String prefValue = preferenceStore.getString(JRE_DIALOG_KEY);
      Display display = Display.getDefault();
      if (display != null) {
        // Any stored value other than "prompt" skips the dialog, but the error is still logged
        // below.
        if ("prompt".equals(prefValue)) { //$NON-NLS-1$
          // The dialog is deferred to a UI job because start() may run off the UI thread and must
          // not block on a modal dialog.
          UIJob job = new UIJob("Show warning dialog") {   //$NON-NLS-1$

             @Override
             public IStatus runInUIThread(final IProgressMonitor monitor) {
                Display display = Display.getCurrent();
                // With no current display or active shell the dialog opens with a null parent.
                Shell shell = display != null ? display.getActiveShell() : null;
                // Passing the store and key lets the toggle persist the user's choice, which the
                // check above reads on the next start.
                MessageDialogWithToggle.openWarning(
                    shell,
                    Messages.Activator_DialogTitle,
                    errorMessage,
                    Messages.Activator_DoNotShowAgain,
                    false,
                    plugin.getPreferenceStore(),
                    JRE_DIALOG_KEY);
                return Status.OK_STATUS;
             }
          };
          // Marks the job as a system job so it stays out of the progress views.
          job.setSystem(true);
          job.schedule();
        }
      }
      // Runs whether or not a display exists or the dialog is suppressed.
      logAppend(IStatus.ERROR, errorMessage, null);
    }
  }
  
  /**
   * Appends a specified message to the log.
   *
   * @param severity the severity.
   * @param message the message.
   */
  public static void logAppend(int severity, final String message, final Throwable throwable) {
    // Before start() or after stop() the message is dropped silently.
    if (plugin != null) {
      ILog log = plugin.getLog();
      if (log != null) {
        log.log(new Status(severity, plugin.getBundle().getSymbolicName(), 0, message, throwable));
      }
    }
  }
}
