/*
 * Keeps a process-wide set of enabled debug categories for the Kerberos packages and prints
 * messages, hex dumps and exceptions for the categories that are on. The static initializer builds
 * two text tables, reads a configuration value through a privileged action, parses its tokens into
 * a BitSet of category flags and then builds the summary string that toString returns. Each
 * instance holds only a prefix and a hex encoder. The flags and the summary are static, so set and
 * unset on any instance change the output of every instance. When printing fails, the flags are
 * replaced by an empty set and the summary is rebuilt.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * This class handles debugging for all packages in krb5.
 */
public class Krb5Debug {

    /**
     * Category numbers serve as bit positions in enabledFlags and as indexes into labels; ALL and
     * OFF are control values rather than output categories.
     */
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;

    /**
     * isValidIndex accepts ALL through LAST, and FLAG_COUNT is one higher so that bit 13 and
     * labels[13] exist; a new category needs both raised.
     */
    public static final int LAST = 13;
    private static final int FLAG_COUNT = 14;

    /**
     * Shared by all instances, and replaced with a new empty BitSet rather than cleared whenever
     * debugging is switched off.
     */
    private static BitSet enabledFlags;
    /**
     * Result of DebugConfigAction; null means no configuration, which parseConfig records as OFF.
     */
    private static String configValue;
    /**
     * Printed just before System.exit when parseConfig meets one of the exit tokens.
     */
    private static String exitMessage;
    private HexDumpEncoder hexDumper;
    /**
     * Rebuilt by updateState after each flag change and returned by toString.
     */
    private static String state;
    private String prefix;
    /**
     * One entry per category number, indexed directly by debugClient and placed at the start of
     * each message.
     */
    private static final String[] labels;
    /**
     * Parser tokens, summary fragments and error prefixes, all looked up by fixed index elsewhere
     * in the class.
     */
    private static final String[] strings;

    static {
        // Each entry goes through toChars and then decode. Other methods refer to entries by
        // position, so reordering this table changes which token or fragment each use picks.
        String[] local = new String[39];
        local[0] = decode(toChars(""));
        local[1] = decode(toChars(""));
        local[2] = decode(toChars(""));
        local[3] = decode(toChars(""));
        local[4] = decode(toChars(""));
        local[5] = decode(toChars(""));
        local[6] = decode(toChars(""));
        local[7] = decode(toChars(""));
        local[8] = decode(toChars(""));
        local[9] = decode(toChars(""));
        local[10] = decode(toChars(""));
        local[11] = decode(toChars(""));
        local[12] = decode(toChars(""));
        local[13] = decode(toChars(""));
        local[14] = decode(toChars(""));
        local[15] = decode(toChars(""));
        local[16] = decode(toChars(""));
        local[17] = decode(toChars(""));
        local[18] = decode(toChars(""));
        local[19] = decode(toChars(""));
        local[20] = decode(toChars(""));
        local[21] = decode(toChars(""));
        local[22] = decode(toChars(""));
        local[23] = decode(toChars(""));
        local[24] = decode(toChars(""));
        local[25] = decode(toChars(""));
        local[26] = decode(toChars(""));
        local[27] = decode(toChars(""));
        local[28] = decode(toChars(""));
        local[29] = decode(toChars(""));
        local[30] = decode(toChars(""));
        local[31] = decode(toChars(""));
        local[32] = decode(toChars(""));
        local[33] = decode(toChars(""));
        local[34] = decode(toChars(""));
        local[35] = decode(toChars(""));
        local[36] = decode(toChars(""));
        local[37] = decode(toChars(""));
        local[38] = decode(toChars(""));
        strings = local;

        // Must exist before parseConfig runs and before the catch block below sets KDC.
        enabledFlags = new BitSet(FLAG_COUNT);

        local = new String[14];
        local[0] = decode(toChars(""));
        local[1] = decode(toChars(""));
        local[2] = decode(toChars(""));
        local[3] = decode(toChars(""));
        local[4] = decode(toChars(""));
        local[5] = decode(toChars(""));
        local[6] = decode(toChars(""));
        local[7] = decode(toChars(""));
        local[8] = decode(toChars(""));
        local[9] = decode(toChars(""));
        local[10] = decode(toChars(""));
        local[11] = decode(toChars(""));
        local[12] = decode(toChars(""));
        local[13] = decode(toChars(""));
        labels = local;

        String value = decode(toChars(""));
        try {
            exitMessage = value;

            // Runs DebugConfigAction under AccessController.doPrivileged and casts its result to
            // String.
            configValue =
                (String) AccessController.doPrivileged(
                    new DebugConfigAction());

            // The flags must be parsed before updateState reads them to build the summary.
            parseConfig();
            updateState();
        } catch (Exception e) {
            // On any setup failure, a line goes to standard error, configValue is discarded and
            // only KDC output stays enabled.
            System.err.println(decode(toChars("")) + e.toString());

            enabledFlags.set(KDC);
            configValue = null;
        }
    }

    {
        // Runs before either constructor body, so every instance has an encoder.
        hexDumper = new HexDumpEncoder();
    }

    public Krb5Debug() {
        this(null);
    }

    /**
     * A null prefix is stored as an empty string, so prefix is not null after construction.
     */
    public Krb5Debug(String prefix) {
        if (prefix != null) {
            this.prefix = prefix;
        } else {
            this.prefix = "";
        }
    }

    public void out(int debugClient, String str) {
        String threadName = Thread.currentThread().getName();

        // ALL and OFF are switches, not message categories
        if (debugClient == ALL || debugClient == OFF) {
            return;
        }

        try {
            // on also returns true when ALL is set, so every category prints under ALL.
            if (!on(debugClient)) {
                return;
            }
            String msg;
            if (prefix != null) {
                // The thread name is left out only when indexOf finds it after the first
                // character. With thread "main", a prefix of "[main]" gives index 1 and the name
                // is omitted, while a prefix of "main-x" gives 0 and the name is printed again.
                msg = labels[debugClient] + prefix + " " +
                    (prefix.indexOf(threadName) > 0 ? "" : threadName) + " " +
                    str;
            } else {
                msg = labels[debugClient] + " " +
                    (prefix.indexOf(threadName) > 0 ? "" : threadName) + " " +
                    str;
            }
            System.out.println(msg);
            System.out.flush();
        } catch (Exception e) {
            // Any failure, such as a category number past the end of labels, prints an error line
            // and turns every category off.
            System.out.println(strings[2] + e.toString());
            enabledFlags = new BitSet(FLAG_COUNT);
            updateState();
        }
    }

    /**
     * Prints a hex dump of bytes for an enabled category. Encoding happens only after the category
     * check passes, so disabled categories cost nothing.
     */
    public void out(int debugClient, byte[] bytes) {

        String threadName = Thread.currentThread().getName();

        // ALL and OFF are switches, not message categories
        if (debugClient == ALL || debugClient == OFF) {
            return;
        }

        try {
            if (!on(debugClient)) {
                return;
            }
            String msg;
            if (bytes != null) {
                String bytesStr = hexDumper.encodeBuffer(bytes);
                if (prefix != null) {
                    msg = labels[debugClient] + prefix + " " +
                    (prefix.indexOf(threadName) > 0 ? "" : threadName) + " " +
                     bytesStr;
                } else {
                    msg = labels[debugClient] + " " +
                    (prefix.indexOf(threadName) > 0 ? "" : threadName) + " " +
                     bytesStr;
                }

            } else {
                if (prefix != null) {
                    // A null array prints the label followed by a fixed text instead of a dump.
                    msg = labels[debugClient] + prefix + strings[0];
                } else {
                    msg = labels[debugClient] + strings[1];
                }
            }
            System.out.println(msg);
            System.out.flush();
        } catch (Throwable t) {
            // Catches Throwable rather than Exception, and turns every category off without
            // printing anything.
            enabledFlags = new BitSet(FLAG_COUNT);
            updateState();
        }
    }

    void debugBytes(int debugClient, byte[] bytes, String s) {
        this.out(debugClient, bytes);
    }

    /**
     * True when ALL or any output category is set. OFF is not checked, so a set holding only OFF
     * counts as off.
     */
    public static boolean on() {
        return enabledFlags.get(ALL)
            || enabledFlags.get(KDC)
            || enabledFlags.get(CCACHE)
            || enabledFlags.get(CONFIG)
            || enabledFlags.get(EXCEPTION)
            || enabledFlags.get(CRYPTO)
            || enabledFlags.get(AS)
            || enabledFlags.get(TGS)
            || enabledFlags.get(KTAB)
            || enabledFlags.get(RCACHE)
            || enabledFlags.get(UTIL)
            || enabledFlags.get(TOOL);
    }

    public static boolean on(int debugClient) {
        // ALL acts as a wildcard. Numbers beyond the set read false, while a negative number makes
        // BitSet.get throw IndexOutOfBoundsException.
        return enabledFlags.get(debugClient) || enabledFlags.get(ALL);
    }

    public synchronized void set(int debugClient) {
        // OFF is tested before the range check because OFF lies inside ALL..LAST and would
        // otherwise just set bit 2. Out-of-range numbers are ignored, but the summary is still
        // rebuilt.
        if (debugClient == OFF) {
            enabledFlags = new BitSet(FLAG_COUNT);
        } else if (isValidIndex(debugClient)) {
            enabledFlags.set(debugClient);
        }
        updateState();
    }

    private boolean isValidIndex(int debugClient) {
        // Accepts 1 through 13, so 0 and 14 are rejected.
        return debugClient >= ALL && debugClient <= LAST;
    }

    public void unset(int debugClient) {
        // Unsetting OFF returns without rebuilding the summary, and unsetting ALL empties the
        // whole set, not just the ALL bit.
        if (debugClient == OFF) {
            return;
        } else if (debugClient == ALL) {
            enabledFlags = new BitSet(FLAG_COUNT);
        } else if (isValidIndex(debugClient)) {
            enabledFlags.clear(debugClient);
        }
        updateState();
    }

    @Override
    public String toString() {
        return state;
    }

    private static synchronized void updateState() {
        // Uses one fragment for ALL and another when nothing is on; otherwise it appends one
        // fragment per enabled category, in an order that differs from the category numbers.
        String base = strings[32];
        if (enabledFlags.get(ALL)) {
            state = base + strings[26];
        } else if (!on()) {
            state = base + strings[31];
        } else {
            StringBuffer sb = new StringBuffer(base);
            if (enabledFlags.get(KDC)) {
                sb.append(strings[33]);
            }
            if (enabledFlags.get(CONFIG)) {
                sb.append(strings[30]);
            }
            if (enabledFlags.get(EXCEPTION)) {
                sb.append(strings[25]);
            }
            if (enabledFlags.get(CCACHE)) {
                sb.append(strings[28]);
            }
            if (enabledFlags.get(AS)) {
                sb.append(strings[24]);
            }
            if (enabledFlags.get(TGS)) {
                sb.append(strings[36]);
            }
            if (enabledFlags.get(CRYPTO)) {
                sb.append(strings[35]);
            }
            if (enabledFlags.get(KTAB)) {
                sb.append(strings[29]);
            }
            if (enabledFlags.get(RCACHE)) {
                sb.append(strings[27]);
            }
            if (enabledFlags.get(UTIL)) {
                sb.append(strings[37]);
            }
            if (enabledFlags.get(TOOL)) {
                sb.append(strings[34]);
            }

            int index = sb.length() - 1;
            // A trailing space left by the last fragment becomes a closing bracket, so "x " ends
            // as "x]".
            if (sb.charAt(index) == ' ') {
                sb.setCharAt(index, ']');
            } else {
                sb.append("");
            }
            state = sb.toString();
        }
    }

    /**
     * Prints only e.toString(), with no label or prefix. A null exception returns at once.
     */
    public void out(int debugClient, Exception e) {
        if (e == null) {
            return;
        }
        try {
            // The check is skipped for EXCEPTION, so calls in that category print even while
            // EXCEPTION is off.
            if (debugClient != EXCEPTION && !on(debugClient)) {
                return;
            }
            System.out.println(e.toString());
            System.out.flush();
        } catch (Exception ee) {
            System.out.println(strings[38] + ee.toString());
            enabledFlags = new BitSet(FLAG_COUNT);
            updateState();
        }
    }

    /**
     * Prints the label and prefix to standard output, then the stack trace, which printStackTrace
     * writes to standard error.
     */
    public void exception(int debugClient, Exception e) {

        if (e == null) {
            return;
        }

        try {
            if (debugClient != EXCEPTION && !on(debugClient)) {
                return;
            }
            String msg;
            if (prefix != null) {
                msg = labels[debugClient] + prefix;
            } else {
                msg = labels[debugClient];
            }
            System.out.println(msg);
            e.printStackTrace();
            System.out.flush();
        } catch (Exception ee) {
            System.out.println(strings[23] + ee.toString());
            enabledFlags = new BitSet(FLAG_COUNT);
            updateState();
        }
    }

    private static void parseConfig() {
        // A null configuration sets only OFF, which on() ignores, so nothing prints.
        if (configValue == null) {
            enabledFlags.set(OFF);
        } else {
            StringTokenizer tokens =
                new StringTokenizer(configValue, strings[16]);

            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken();
                if (token.equalsIgnoreCase(strings[6])) {
                    enabledFlags = new BitSet(FLAG_COUNT);
                    // Returning here skips the KDC fallback below, so this token leaves every
                    // category off.
                    return;
                } else if (token.equalsIgnoreCase(strings[17])) {
                    enabledFlags.set(ALL);
                    // The loop stops at ALL, and the fallback check then finds the set non-empty.
                    break;
                } else if (token.equalsIgnoreCase(strings[8])) {
                    enabledFlags.set(KDC);
                } else if (token.equalsIgnoreCase(strings[20])) {
                    enabledFlags.set(CCACHE);
                } else if (token.equalsIgnoreCase(strings[11])) {
                    enabledFlags.set(AS);
                } else if (token.equalsIgnoreCase(strings[9])) {
                    enabledFlags.set(TGS);
                } else if (token.equalsIgnoreCase(strings[18])) {
                    enabledFlags.set(CRYPTO);
                } else if (token.equalsIgnoreCase(strings[4]) ||
                           token.equalsIgnoreCase(strings[12])) {
                    // Two different tokens select CONFIG, and EXCEPTION and TOOL likewise accept
                    // two tokens each.
                    enabledFlags.set(CONFIG);
                } else if (token.equalsIgnoreCase(strings[10])) {
                    enabledFlags.set(KTAB);
                } else if (token.equalsIgnoreCase(strings[15]) ||
                           token.equalsIgnoreCase(strings[21])) {
                    enabledFlags.set(EXCEPTION);
                } else if (token.equalsIgnoreCase(strings[22])) {
                    enabledFlags.set(RCACHE);
                } else if (token.equalsIgnoreCase(strings[13])) {
                    enabledFlags.set(UTIL);
                } else if (token.equalsIgnoreCase(strings[14]) ||
                           token.equalsIgnoreCase(strings[3])) {
                    enabledFlags.set(TOOL);
                } else if (token.equalsIgnoreCase(strings[7]) ||
                           token.equalsIgnoreCase(strings[19]) ||
                           token.equalsIgnoreCase("") ||
                           token.equalsIgnoreCase(strings[5])) {
                    // Any of these tokens ends the process with status 0 after printing
                    // exitMessage, so later tokens are never read.
                    System.out.println(exitMessage);
                    System.out.flush();
                    System.exit(0);
                }
            }

            if (enabledFlags.isEmpty()) {
                // If configuration text exists but no token matched, only KDC output is enabled.
                enabledFlags.set(KDC);
            }
        }
    }

    // Single-character constants carry an extra XOR on their only character.
    private static char[] toChars(String str) {
        // Returns the array untouched unless it holds exactly one character, which is first XORed
        // with 0x5a before decode applies its own key.
        char[] chars = str.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x5a;
        return chars;
    }

    // Reverses the rotating XOR applied to the string constants.
    private static String decode(char[] chars) {
        int length = chars.length;
        int i = 0;
        // Each character is XORed in place with a key chosen by its index modulo 5, so the keys
        // repeat every five characters: indexes 0 and 5 share a key, as do 3 and 8.
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // intern returns the pooled instance, so equal constants share one String.
        return new String(chars).intern();
    }
}
