/*
 * Builds a fixed tool build label and, once at class load, looks up a runtime Version class by
 * name to record its build level and major version. Every method afterward only reads these
 * values, and main prints the label.
 */
package com.ibm.tools.rmic.iiop;

public class Version {
    public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
    public static final String BUILD = getBuildId();
    
    public static final String FULL = PROJECT_NAME+" build "+BUILD;
    
    /**
     * Stays null when the runtime class is not found, which runtimeIsLoadable reports; "unknown"
     * means the class loaded but lacks the getter.
     */
    private static String runtimeBuildLevel;
    
    //short like 0x0707 (or -27641 will show in hex as 0x9407)
    //if there is an exception, keep the value as unknown 0x0000
    private static short runtimeVersionMajor = 0; 

    //short like 0x0707 (or -27641 will show in hex as 0x9407)
    private static short inlineVersionMajor = 0x1800;

    
    static {
    try {
    // Looking the class up by name first sends a missing class to the ClassNotFoundException
    // branch before the direct calls below run.
    Class.forName("com.ibm.rmi.util.Version");
    try { runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel(); } catch (NoSuchMethodError e) { runtimeBuildLevel = "unknown"; }
    // A missing getter leaves the value at 0, so runtimeAndToolsAreCompatible returns false.
    try { runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor(); } catch (NoSuchMethodError e) {}
    } catch (ClassNotFoundException e) {
    runtimeBuildLevel = null;
    }
    }
    
    private static String getBuildId() {
    return "orb80ifx-20150520.00 (SR1+FP10+IX90164)";
    }
    public static String asString() {
	return FULL;
    }
    
    public static String getBuildLevel() {
	return BUILD;
    }
    
    public static String getRuntimeBuildLevel() {
	return runtimeBuildLevel;
    }
    
    public static boolean runtimeIsLoadable() {
	return runtimeBuildLevel != null;
    }

    public static boolean runtimeAndToolsAreCompatible() {
	return (runtimeVersionMajor == inlineVersionMajor);
    }
   
    public static short getVersionMajor() {
	return inlineVersionMajor;
    }

    public static short getRuntimeVersionMajor() {
    	return runtimeVersionMajor;
    }
        
    public static void main(String[] args) {
	System.out.println(FULL);
    }
}
