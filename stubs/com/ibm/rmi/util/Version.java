// Stand-in for the ORB runtime's version class, which is outside code and not part of this
// project. It holds only the members that com.ibm.tools.rmic.iiop.Version calls, and describes a
// runtime whose major version matches the tools.
package com.ibm.rmi.util;

public class Version {
    public static final String BUILD_LEVEL = "stand-in runtime";

    public static final short VERSION_MAJOR = 0x1800;

    public static String getBuildLevel() {
	return BUILD_LEVEL;
    }

    public static short getVersionMajor() {
	return VERSION_MAJOR;
    }
}
