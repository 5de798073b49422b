/*
 * Sorts debug trace output into categories, each a bit in a BitSet, and prints the enabled
 * categories' messages, or hex dumps of byte arrays, to standard output with a category label and
 * the current thread name. At construction, the enabled categories come from a property string.
 * The static initializer reads that string once through a privileged action and keeps it in a
 * static field that every instance shares. The static initializer also builds the two string
 * tables that hold the option keywords, category labels and message texts used by parsing,
 * printing and toString. After construction, set and unset change the bits, and on reports whether
 * a category would print.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {
    /**
     * OPTS_ALL and OPTS_OFF are switches, not printable categories: out ignores both, on(int)
     * treats the OPTS_ALL bit as enabling every category, and set or unset with them replace the
     * whole bit set.
     */
    public static final int OPTS_ALL = 1;
    public static final int OPTS_OFF = 2;
    /**
     * Values 3 to 11 are the printable categories; each is both a bit index in options and the
     * index of its label in categoryLabels.
     */
    public static final int OPTS_CAT_APPLICATION = 3;
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6;
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10;
    public static final int OPTS_CAT_QOP = 11;
    private final int bitCount = 12;
    /**
     * Replaced by a fresh empty set, rather than cleared, whenever debugging is switched off or an
     * output call fails.
     */
    private BitSet options = new BitSet(bitCount);
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    /**
     * Read once by the static initializer and used by every instance's parseOptions; when the read
     * fails it is null, and parsing falls back to the application category alone.
     */
    private static String debugProperty;
    /**
     * Printed just before parseOptions ends the process for its matching keyword.
     */
    private static String tagFilter;
    private static final String[] categoryLabels;
    /**
     * Holds the parser's keywords, its token delimiters, and the texts printed on failures and by
     * toString, each selected by a fixed index.
     */
    private static final String[] lookupTable;

    /**
     * Any failure while parsing leaves debugging fully off rather than partly configured.
     */
    public Debug() {
        try {
            this.parseOptions();
        } catch (Exception ex) {
            System.out.println(lookupTable[1] + ex.toString());
            this.options = new BitSet(bitCount);
        }

    }

    /**
     * A non-null argument becomes the live bit set without a copy, so later set and unset calls
     * change the caller's BitSet too, until set(OPTS_OFF) or unset(OPTS_ALL) swaps in a new set.
     * With null, options come from the property, but a parsing failure here keeps whatever bits
     * were set before it.
     */
    public Debug(BitSet initialOptions) {
        try {
            if (initialOptions != null) {
                this.options = initialOptions;
            } else {
                this.parseOptions();
            }
        } catch (Exception ex) {
            System.out.println(lookupTable[0] + ex.toString());
        }

    }

    /**
     * Prints only when the category's bit or OPTS_ALL is set. The thread name is added unless the
     * message already contains it: on thread "main", "main: start" prints as the label, two spaces
     * and the message, while "start" prints as label, "main" and "start" separated by single
     * spaces.
     */
    public void out(int category, String message) {
        String threadName = Thread.currentThread().getName();
        if (category != OPTS_ALL && category != OPTS_OFF) {
            try {
                if (this.on(category)) {
                    PrintStream stream = System.out;
                    StringBuilder builder = (new StringBuilder()).append(categoryLabels[category]).append(" ");
                    String prefix = "";
                    if (message.indexOf(threadName) < 0) {
                        prefix = threadName;
                    }

                    stream.println(builder.append(prefix).append(" ").append(message).toString());
                    System.out.flush();
                }
            } catch (Exception ex) {
                // A failure, such as a null message for an enabled category or an index outside
                // the label table, is reported and turns all debugging off, so later calls print
                // nothing.
                System.out.println(lookupTable[27] + ex.toString());
                this.options = new BitSet(bitCount);
            }
        }

    }

    /**
     * Uses the same gating as the string form, but renders the bytes with HexDumpEncoder and adds
     * the thread name unconditionally.
     */
    public void out(int category, byte[] data) {
        String threadName = Thread.currentThread().getName();
        if (category != OPTS_ALL && category != OPTS_OFF) {
            try {
                if (this.on(category)) {
                    // A null array is reported with a fixed text instead of failing, and no thread
                    // name is printed for it.
                    if (data == null) {
                        System.out.println(categoryLabels[category] + lookupTable[3]);
                        System.out.flush();
                        return;
                    }

                    String dump = this.hexEncoder.encodeBuffer(data);
                    System.out.println(categoryLabels[category] + " " + threadName + " " + dump);
                    System.out.flush();
                }
            } catch (Throwable t) {
                // Failures here are swallowed without a message but still turn all debugging off.
                this.options = new BitSet(bitCount);
            }
        }

    }

    void outBytesTagged(int category, byte[] data, String tag) {
        this.out(category, data);
    }

    /**
     * Only the OPTS_ALL bit and the bits of printable categories count; a set OPTS_OFF bit or bit
     * 0 alone gives false.
     */
    public boolean on() {
        return this.options.get(OPTS_ALL) || this.options.get(OPTS_CAT_APPLICATION) || this.options.get(OPTS_CAT_CONTEXT) || this.options.get(OPTS_CAT_CREDENTIAL) || this.options.get(OPTS_CAT_MARSHAL) || this.options.get(OPTS_CAT_MIC) || this.options.get(OPTS_CAT_PROVIDER) || this.options.get(OPTS_CAT_WRAP) || this.options.get(OPTS_CAT_UNMARSHAL) || this.options.get(OPTS_CAT_QOP);
    }

    /**
     * A negative index makes BitSet.get throw IndexOutOfBoundsException, which out catches by
     * switching debugging off.
     */
    public boolean on(int category) {
        return this.options.get(category) || this.options.get(OPTS_ALL);
    }

    /**
     * OPTS_OFF never becomes a bit: it discards every enabled option at once, while any other
     * value, including OPTS_ALL, just sets its own bit.
     */
    public void set(int option) {
        if (option == OPTS_OFF) {
            this.options = new BitSet(bitCount);
        } else {
            this.options.set(option);
        }

    }

    /**
     * OPTS_OFF is ignored. unset(OPTS_ALL) clears every bit, while any other value clears only its
     * own bit and leaves OPTS_ALL, so on(category) can stay true after that category is unset.
     */
    public void unset(int option) {
        if (option != OPTS_OFF) {
            if (option == OPTS_ALL) {
                this.options = new BitSet(bitCount);
            } else {
                this.options.clear(option);
            }
        }

    }

    /**
     * Appends to the class name one text looked up through PropertyResource when OPTS_ALL is set
     * or nothing is enabled. Otherwise it appends one table text per enabled category in the fixed
     * order application, context, credential, marshal, mic, provider, wrap, unmarshal, qop.
     */
    @Override
    public String toString() {
        String result = this.getClass().getName() + "";
        PropertyResource resource;
        if (this.options.get(OPTS_ALL)) {
            resource = PropertyResource.getGeneralInstance();
            result = result + resource.getString(lookupTable[35]);
        } else if (this.on()) {
            if (this.options.get(OPTS_CAT_APPLICATION)) {
                result = result + lookupTable[38];
            }

            if (this.options.get(OPTS_CAT_CONTEXT)) {
                result = result + lookupTable[32];
            }

            if (this.options.get(OPTS_CAT_CREDENTIAL)) {
                result = result + lookupTable[37];
            }

            if (this.options.get(OPTS_CAT_MARSHAL)) {
                result = result + lookupTable[29];
            }

            if (this.options.get(OPTS_CAT_MIC)) {
                result = result + lookupTable[30];
            }

            if (this.options.get(OPTS_CAT_PROVIDER)) {
                result = result + lookupTable[36];
            }

            if (this.options.get(OPTS_CAT_WRAP)) {
                result = result + lookupTable[31];
            }

            if (this.options.get(OPTS_CAT_UNMARSHAL)) {
                result = result + lookupTable[33];
            }

            if (this.options.get(OPTS_CAT_QOP)) {
                result = result + lookupTable[28];
            }
        } else {
            resource = PropertyResource.getGeneralInstance();
            result = result + resource.getString(lookupTable[34]);
        }

        return result + "";
    }

    /**
     * Splits the property on the delimiter characters in lookupTable[16] and compares each token
     * case-insensitively with keyword entries; some categories accept two or four keywords, and
     * unknown tokens are skipped. For example, a first token matching lookupTable[21] and a second
     * matching nothing enable only wrap.
     */
    private void parseOptions() {
        if (debugProperty == null) {
            this.options.set(OPTS_CAT_APPLICATION);
        } else {
            StringTokenizer tokenizer = null;
            tokenizer = new StringTokenizer(debugProperty, lookupTable[16]);

            while(tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                // The off keyword ends parsing with an empty set, dropping bits from earlier
                // tokens and ignoring later ones; the fallback below is skipped, so debugging
                // stays off.
                if (token.equalsIgnoreCase(lookupTable[17])) {
                    this.options = new BitSet(bitCount);
                    return;
                }

                // The all keyword also ends parsing, keeping earlier bits and ignoring later
                // tokens.
                if (token.equalsIgnoreCase(lookupTable[14])) {
                    this.options.set(OPTS_ALL);
                    return;
                }

                if (!token.equalsIgnoreCase(lookupTable[7]) && !token.equalsIgnoreCase(lookupTable[11])) {
                    if (!token.equalsIgnoreCase(lookupTable[18]) && !token.equalsIgnoreCase(lookupTable[19])) {
                        if (token.equalsIgnoreCase(lookupTable[21])) {
                            this.options.set(OPTS_CAT_WRAP);
                        } else if (token.equalsIgnoreCase(lookupTable[9])) {
                            this.options.set(OPTS_CAT_MIC);
                        } else if (!token.equalsIgnoreCase(lookupTable[23]) && !token.equalsIgnoreCase(lookupTable[26])) {
                            if (!token.equalsIgnoreCase(lookupTable[10]) && !token.equalsIgnoreCase(lookupTable[13])) {
                                if (!token.equalsIgnoreCase(lookupTable[24]) && !token.equalsIgnoreCase(lookupTable[25]) && !token.equalsIgnoreCase(lookupTable[5]) && !token.equalsIgnoreCase(lookupTable[6])) {
                                    if (!token.equalsIgnoreCase(lookupTable[8]) && !token.equalsIgnoreCase(lookupTable[12]) && !token.equalsIgnoreCase(lookupTable[15]) && !token.equalsIgnoreCase(lookupTable[4])) {
                                        if (token.equalsIgnoreCase(lookupTable[22])) {
                                            this.options.set(OPTS_CAT_QOP);
                                        } else if (token.equalsIgnoreCase(lookupTable[20])) {
                                            // This keyword halts the whole JVM with status 1 as
                                            // soon as an instance is constructed.
                                            System.out.println(tagFilter);
                                            System.out.flush();
                                            System.exit(1);
                                        }
                                    } else {
                                        this.options.set(OPTS_CAT_CREDENTIAL);
                                    }
                                } else {
                                    this.options.set(OPTS_CAT_PROVIDER);
                                }
                            } else {
                                this.options.set(OPTS_CAT_UNMARSHAL);
                            }
                        } else {
                            this.options.set(OPTS_CAT_MARSHAL);
                        }
                    } else {
                        this.options.set(OPTS_CAT_CONTEXT);
                    }
                } else {
                    this.options.set(OPTS_CAT_APPLICATION);
                }
            }

            // A property holding only unknown tokens or only delimiters ends up with application
            // messages, as if none were given.
            if (this.options.isEmpty()) {
                this.options.set(OPTS_CAT_APPLICATION);
            }
        }

    }

    /**
     * Keeps the default text from lookupTable[2] unless the named class loads and its package
     * reports an implementation version; a missing class, package or version throws, and the catch
     * keeps the default.
     */
    private static String getPackageVersion(String className) {
        String version = lookupTable[2];

        try {
            Class<?> cls = Class.forName(className);
            String implementationVersion = cls.getPackage().getImplementationVersion();
            version = implementationVersion.substring(implementationVersion.indexOf("") + 1);
        } catch (Exception ex) {
        }

        return version;
    }

    // First stage of string decoding: a string of one character gets that
    // character masked with a fixed key.
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        int length;

        // The loop body runs once: any length other than one returns the characters unchanged, and
        // a one-character string leaves the loop because its length is not zero.
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);

        // XOR with 0x40 flips only bit 6, so applying it twice restores the character.
        chars[0] = (char) (chars[0] ^ 0x40);
        return chars;
    }

    // Second stage of string decoding: XORs every character with a
    // five-value rotating key and interns the result.
    private static String fromXorChars(char[] chars) {
        // Overwrites the passed array in place, so callers hand it a fresh array from toXorChars.
        int length = chars.length;
        int i = 0;

        while (i < length) {
            char keyByte;
            // The key depends only on position modulo 5: index 7 gives 7 % 5 = 2 and key 54, and
            // index 10 gives 0 and key 75.
            switch(i % 5) {
                case 0:
                    keyByte = 75;
                    break;
                case 1:
                    keyByte = 21;
                    break;
                case 2:
                    keyByte = 54;
                    break;
                case 3:
                    keyByte = 115;
                    break;
                default:
                    keyByte = 64;
                    break;
            }

            chars[i] = (char) (chars[i] ^ keyByte);
            ++i;
        }

        return new String(chars).intern();
    }

    static {
        // Every failure during class setup, checked or unchecked, goes to rethrow, so the class
        // fails to initialize instead of running with null tables.
        try {
            String[] strings = new String[39];
            strings[0] = fromXorChars(toXorChars(""));
            strings[1] = fromXorChars(toXorChars(""));
            strings[2] = fromXorChars(toXorChars(""));
            strings[3] = fromXorChars(toXorChars(""));
            strings[4] = fromXorChars(toXorChars(""));
            strings[5] = fromXorChars(toXorChars(""));
            strings[6] = fromXorChars(toXorChars(""));
            strings[7] = fromXorChars(toXorChars(""));
            strings[8] = fromXorChars(toXorChars(""));
            strings[9] = fromXorChars(toXorChars(""));
            strings[10] = fromXorChars(toXorChars(""));
            strings[11] = fromXorChars(toXorChars(""));
            strings[12] = fromXorChars(toXorChars(""));
            strings[13] = fromXorChars(toXorChars(""));
            strings[14] = fromXorChars(toXorChars(""));
            strings[15] = fromXorChars(toXorChars(""));
            strings[16] = fromXorChars(toXorChars(""));
            strings[17] = fromXorChars(toXorChars(""));
            strings[18] = fromXorChars(toXorChars(""));
            strings[19] = fromXorChars(toXorChars(""));
            strings[20] = fromXorChars(toXorChars(""));
            strings[21] = fromXorChars(toXorChars(""));
            strings[22] = fromXorChars(toXorChars(""));
            strings[23] = fromXorChars(toXorChars(""));
            strings[24] = fromXorChars(toXorChars(""));
            strings[25] = fromXorChars(toXorChars(""));
            strings[26] = fromXorChars(toXorChars(""));
            strings[27] = fromXorChars(toXorChars(""));
            strings[28] = fromXorChars(toXorChars(""));
            strings[29] = fromXorChars(toXorChars(""));
            strings[30] = fromXorChars(toXorChars(""));
            strings[31] = fromXorChars(toXorChars(""));
            strings[32] = fromXorChars(toXorChars(""));
            strings[33] = fromXorChars(toXorChars(""));
            strings[34] = fromXorChars(toXorChars(""));
            strings[35] = fromXorChars(toXorChars(""));
            strings[36] = fromXorChars(toXorChars(""));
            strings[37] = fromXorChars(toXorChars(""));
            strings[38] = fromXorChars(toXorChars(""));
            // getPackageVersion, called further down in this block, reads lookupTable[2], so this
            // assignment has to come first.
            lookupTable = strings;

            String[] labels = new String[12];
            labels[0] = fromXorChars(toXorChars(""));
            labels[1] = fromXorChars(toXorChars(""));
            labels[2] = fromXorChars(toXorChars(""));
            labels[3] = fromXorChars(toXorChars(""));
            labels[4] = fromXorChars(toXorChars(""));
            labels[5] = fromXorChars(toXorChars(""));
            labels[6] = fromXorChars(toXorChars(""));
            labels[7] = fromXorChars(toXorChars(""));
            labels[8] = fromXorChars(toXorChars(""));
            labels[9] = fromXorChars(toXorChars(""));
            labels[10] = fromXorChars(toXorChars(""));
            labels[11] = fromXorChars(toXorChars(""));
            // Twelve labels, one for each index 0 to 11, so every category constant has a label at
            // its own index.
            categoryLabels = labels;

            try {
                // Reading the property here means the JVM does it once, when the class loads, and
                // every instance reuses the result.
                debugProperty = (String) AccessController.doPrivileged(new DebugPropertyAction());
            } catch (Exception ex) {
                System.err.println(fromXorChars(toXorChars("")) + ex.toString());
                // A failed read leaves debugging at its default of application messages only.
                debugProperty = null;
            }

            tagFilter = fromXorChars(toXorChars(""));
            String versionOption = fromXorChars(toXorChars(""));
            // Print the version banner when the property asks for it
            if (versionOption.equalsIgnoreCase(debugProperty)) {
                // Printed once per class load, before any instance exists, with the version from
                // getPackageVersion or its default text.
                PrintStream stream = System.out;
                StringBuilder builder = new StringBuilder();
                builder = builder.append(fromXorChars(toXorChars("")));
                stream.println(builder.append(getPackageVersion(fromXorChars(toXorChars("")))).toString());
            }
        } catch (Throwable t) {
            // rethrow is declared to return RuntimeException so this throw statement compiles; it
            // never returns, and the original Throwable propagates unchanged.
            throw rethrow(t);
        }
    }

    /**
     * The cast to the type parameter is erased at run time, so any Throwable, checked or not, is
     * thrown as it is without being wrapped or declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
