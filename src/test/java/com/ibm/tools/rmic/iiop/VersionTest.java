/*
 * Checks the rmic tools' Version class: the line its main prints, and its runtime getters, which
 * must agree with com.ibm.rmi.util.Version.
 */
package com.ibm.tools.rmic.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void mainPrintsTheFullLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped out to capture what main prints, and it is restored in finally so
        // that later output goes to the console even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim drops any trailing line separator.
        assertEquals(Version.PROJECT_NAME + " build " + Version.BUILD, printed.toString().trim());
    }

    @Test
    void runtimeIsReadFromTheRuntimeVersionClass() {
        assertEquals(com.ibm.rmi.util.Version.getBuildLevel(), Version.getRuntimeBuildLevel());
        assertTrue(Version.runtimeIsLoadable());
        assertEquals(com.ibm.rmi.util.Version.getVersionMajor(), Version.getRuntimeVersionMajor());
        // Compatibility is expected exactly when the two major versions are equal.
        assertEquals(com.ibm.rmi.util.Version.getVersionMajor() == Version.getVersionMajor(),
                Version.runtimeAndToolsAreCompatible());
    }
}
