package com.lorridor.compatibility;

import com.lorridor.utils.NonNull;

import org.eclipse.osgi.util.NLS;

/**
 * Represents all NLS messages used in this package.
 */
public class Messages extends NLS {
  @NonNull
  private static final String BUNDLE_NAME = "com.lorridor.compatibility.messages"; //$NON-NLS-1$

  static {
    // Fills the public static String fields below from the properties bundle with matching keys.
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }
  private Messages() {
    /* null constructor */
  }
  
  /* Dialog box */  
  public static String Activator_DoNotShowAgain;
  /**
   * Format pattern whose first argument is the reported Java specification version.
   */
  public static String Activator_DialogMessage;
  public static String Activator_DialogTitle;
}
