/*
 * Holds the localized strings for the build analyzer tables; the static block fills each public
 * field from the resource bundle named by BUNDLE_NAME when the class first loads.
 */
package com.st.stm32cube.ide.mcu.buildanalyzer;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

  /**
   * Field names must match keys in this bundle's properties file, because NLS assigns values by
   * field name.
   */
  private static final String BUNDLE_NAME = "com.st.stm32cube.ide.mcu.buildanalyzer.messages"; //$NON-NLS-1$

  public static String MemDetailsComposite_LMA;
  public static String MemDetailsComposite_Name;
  public static String MemDetailsComposite_Search;
  public static String MemDetailsComposite_Selection;
  public static String MemDetailsComposite_Selections;
  public static String MemDetailsComposite_Size;
  public static String MemDetailsComposite_UnableToFindSymbol;
  public static String MemDetailsComposite_VMA;
  public static String MemDetailsComposite_TheSymbolXXXWasNotFoundInYourWorkspace;

  public static String MemUsageComposite_EndAddress;
  public static String MemUsageComposite_Free;
  public static String MemUsageComposite_Region;
  public static String MemUsageComposite_Size;
  public static String MemUsageComposite_StartAddress;
  public static String MemUsageComposite_Usage;
  public static String MemUsageComposite_Used;
 
  
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * The private constructor keeps the class from being instantiated; only its static fields are
   * used.
   */
  private Messages() {}
}
