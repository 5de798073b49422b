/*
 * Builds one SMF type 121 subtype 1 record from JVM management beans and passes it to
 * ZUtil.smfRecord, once at JVM shutdown and, if an interval is given, also on a fixed schedule.
 * register picks a configuration and gives the same writer instance to a shutdown hook thread and
 * to an optional single-thread scheduler; the synchronized run keeps those two threads from
 * building records at the same time. run tags its own thread's category. buildSmf121S1Record then
 * sizes a byte array from the GC bean count and the captured thread count, has the header record
 * each section's offset, length and count, and fills the runtime, GC and thread sections in place
 * at those offsets. Each value written is traced at diagnostic level 4, and the whole record is
 * dumped in hex at level 5.
 */
package com.ibm.jzos;

import com.ibm.lang.management.GarbageCollectorMXBean;
import com.ibm.lang.management.JvmCpuMonitorInfo;
import com.ibm.lang.management.JvmCpuMonitorMXBean;
import com.ibm.lang.management.MemoryMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Takes JVM runtime statistics and writes them as an SMF 121.1 record.
 */
final class Smf121S1Writer implements Runnable {

    /**
     * buildSmf121S1Record only tests for SUMMARY_ONLY, so both thread modes produce thread
     * sections, and populateSmfThreadSection writes -1 as the native ID in either of them.
     */
    private static enum RecordConfiguration {
        SUMMARY_ONLY, THREAD_INFO, THREAD_INFO_WITH_NATIVE_ID;
    }

    /**
     * Maps the full category names returned by getThreadCategory to the short labels written into
     * thread sections. The map is unmodifiable because the scheduler thread and the shutdown
     * thread both read it.
     */
    private static final Map<String, String> THREAD_CATEGORY_SHORTENER = Collections
            .unmodifiableMap(threadCategoryShortener());

    /**
     * Builds the mutable map that is wrapped once during class initialisation. A name missing from
     * the map becomes an empty category.
     */
    private static final Map<String, String> threadCategoryShortener() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("System-JVM", "SYS");
        map.put("Application", "APP");
        map.put("Resource-Monitor", "RM");
        map.put("GC", "GC");
        map.put("JIT", "JIT");
        map.put("Other", "OTHER");
        map.put("Application-User1", "APP-U1");
        map.put("Application-User2", "APP-U2");
        map.put("Application-User3", "APP-U3");
        map.put("Application-User4", "APP-U4");
        map.put("Application-User5", "APP-U5");
        return map;
    }

    /**
     * Looks the bean up on the platform MBean server on every call and returns null when it is not
     * registered. Callers treat null as "no category or CPU data" and fall back to -1 or an empty
     * string. It is called once per run, once per runtime section and once per thread section.
     */
    private static final JvmCpuMonitorMXBean getJvmCpuMonitorMXBean() {
        ObjectName objectName = null;
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        JvmCpuMonitorMXBean bean = null;

        try {
            // The name is a fixed literal, so the catch only satisfies the checked exception and
            // yields a null bean.
            objectName = new ObjectName("com.ibm.lang.management:type=JvmCpuMonitor");
        } catch (MalformedObjectNameException e) {
            // Should never happen
            return bean;
        }

        // JMX.newMXBeanProxy does not check that the MBean exists, so the registration check keeps
        // an unregistered name from producing a proxy that fails on its first call.
        if (server.isRegistered(objectName)) {
            bean = JMX.newMXBeanProxy(server, objectName, JvmCpuMonitorMXBean.class);
        } else {
            ZUtil.logDiagnostic(4, "JvmCpuMonitorMXBean is not registered");
        }

        return bean;
    }

    /**
     * Set once in the constructor and read on each build, so every record from one writer uses the
     * same layout.
     */
    private RecordConfiguration configuration;

    /**
     * Private constructor, use {@link #register(long, boolean, boolean)}
     * instead.
     */
    private Smf121S1Writer(RecordConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * (Conditionally) register an SMF record writer for a shutdown hook. 
     */
    static final void register(long interval, boolean includeThreadInfo, boolean includeNativeId) {
        // includeNativeId only matters together with includeThreadInfo; for example, (false, true)
        // gives SUMMARY_ONLY.
        RecordConfiguration config;

        // Determine configuration
        if (includeThreadInfo && includeNativeId) {
            config = RecordConfiguration.THREAD_INFO_WITH_NATIVE_ID;
        } else if (includeThreadInfo) {
            config = RecordConfiguration.THREAD_INFO;
        } else {
            config = RecordConfiguration.SUMMARY_ONLY;
        }

        // Register shutdown hook
        Runnable writer = new Smf121S1Writer(config);
        // The hook thread runs this same writer once when the JVM exits, so a final record is
        // written even without an interval.
        Runtime.getRuntime().addShutdownHook(new Thread(writer, "JZOS JVM Shutdown Report"));

        // (Maybe) schedule interval writer
        if (interval > 0) {
            // The executor is neither kept nor shut down here. An interval of zero or less means
            // only the shutdown record is written.
            ScheduledExecutorService scheduledExecutor = Executors
                    .newSingleThreadScheduledExecutor(new JvmMonitorDaemonThreadFactory());

            // An initial delay of 0 writes the first record at once, then one every interval
            // seconds. If a run throws, scheduleAtFixedRate suppresses all later runs.
            scheduledExecutor.scheduleAtFixedRate(writer, 0, interval, TimeUnit.SECONDS);
        }

    }

    /**
     * Build the SMF record bytes
     */
    private final byte[] buildSmf121S1Record() {

        // Each GarbageCollectorMXBean gets exactly one GC section, in the order the list returns
        // them.
        List<GarbageCollectorMXBean> garbageCollectors = ManagementFactory
                .getPlatformMXBeans(GarbageCollectorMXBean.class);
        int numOfGcSections = garbageCollectors.size();

        // Containers for threads
        ThreadInfo[] activeThreads = new ThreadInfo[0];
        // Stays 0 in SUMMARY_ONLY, so the record then has only the header, runtime and GC
        // sections.
        int numOfThreadSections = 0;

        // The thread count is capped so that the whole record stays within the SMF length limit
        // used by calculateMaxNumberOfThreadSections.
        if (configuration != RecordConfiguration.SUMMARY_ONLY) {
            // Get the thread info
            int maxThreadSectionsAllowed = calculateMaxNumberOfThreadSections(numOfGcSections);

            activeThreads = getAllThreadInfos(maxThreadSectionsAllowed);
            numOfThreadSections = activeThreads.length;
        }

        // Size = header + runtime + n GC sections + m thread sections.
        // populateSmfSelfDefiningSection computes the offsets from the same sums, so the sections
        // follow one another with no gaps and end exactly at the array's end.
        byte[] smfRecord = new byte[Smf121S1Header.length() + Smf121S1JavaRuntime.length()
                + (numOfGcSections * Smf121S1GarbageCollector.length())
                + (numOfThreadSections * Smf121S1Thread.length())];

        // The header must be populated before the section offsets are read back just below.
        // Otherwise those reads would not return the offsets written for this record.
        Smf121S1Header header = new Smf121S1Header(smfRecord);
        populateSmfSelfDefiningSection(header, numOfGcSections, numOfThreadSections);

        // First (and only) Java Runtime Data Section
        Smf121S1JavaRuntime jrSection = new Smf121S1JavaRuntime(smfRecord, (int) header.getJavaRuntimeSectionOffset());
        // The runtime section is written at the offset the header just recorded; the int cast
        // narrows a long offset that is no larger than the array length.
        populateSmfJavaRuntimeSection(jrSection);

        // Garbage Collector Data Sections
        int gcOffset = (int) header.getGcSectionOffset();
        // The i-th GC section starts at the GC offset plus i times the GC section length. For
        // example, with two collectors the second starts one section length after the first.
        for (int i = 0; i < numOfGcSections; i++) {
            Smf121S1GarbageCollector gcSection = new Smf121S1GarbageCollector(smfRecord, gcOffset);
            populateSmfGarbageCollectorSection(gcSection, garbageCollectors.get(i));
            gcOffset += Smf121S1GarbageCollector.length();
        }

        // Thread Data Sections
        int threadOffset = (int) header.getThreadSectionOffset();
        // Thread sections follow the same stride scheme, starting after the last GC section and
        // filling the array to its end.
        for (int i = 0; i < numOfThreadSections; i++) {
            Smf121S1Thread threadSection = new Smf121S1Thread(smfRecord, threadOffset);
            populateSmfThreadSection(threadSection, activeThreads[i]);
            threadOffset += Smf121S1Thread.length();

        }

        return smfRecord;
    }

    /**
     * 32756 is the largest record this code allows; thread sections get whatever remains, rounded
     * down. For example, if the header, runtime and GC sections took 1000 bytes and a thread
     * section took 100, then (32756 - 1000) / 100 = 317 threads.
     */
    private static final int calculateMaxNumberOfThreadSections(int numOfGcSections) {
        final int maximumSmfRecordLength = 32756;
        int lengthOfGcSections = numOfGcSections * Smf121S1GarbageCollector.length();

        int bytesAvailableToThreadSections = maximumSmfRecordLength - Smf121S1Header.length()
                - Smf121S1JavaRuntime.length() - lengthOfGcSections;

        return bytesAvailableToThreadSections / Smf121S1Thread.length();
    }

    /**
     * getThreadInfo returns null for any thread that ended between the two calls, so the loop
     * packs the non-null entries at the front of activeThreads.
     */
    private static final ThreadInfo[] getAllThreadInfos(int maxAllowed) {
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

        long[] threadIds = threadBean.getAllThreadIds();

        ThreadInfo[] threads = threadBean.getThreadInfo(threadIds);
        // Determine number of threads captured
        int activeThreadCount = 0;
        ThreadInfo[] activeThreads = new ThreadInfo[threads.length];
        for (ThreadInfo threadInfo : threads) {
            if (threadInfo != null) {
                activeThreads[activeThreadCount++] = threadInfo;
            }
        }

        // Too many
        if (activeThreadCount > maxAllowed) {
            // Threads past the cap are dropped from the end, in the order getAllThreadIds returned
            // them, and are not recorded.
            ZUtil.logDiagnostic(4,
                    String.format("Active threads (%d), maximum allowed (%d)", activeThreadCount, maxAllowed));

            activeThreadCount = maxAllowed;
        }

        // The count equals the array length only when no entry was null and no cap applied.
        // Otherwise copyOf truncates the array, dropping both the trailing null slots and any
        // capped threads.
        if (activeThreadCount == threads.length) {
            // No need for array copy
            return activeThreads;
        }

        // Trim up to maximum allowed
        return Arrays.copyOf(activeThreads, activeThreadCount);
    }

    /**
     * Populate the SMF (sub)type 1 self-defining section
     */
    private static final void populateSmfSelfDefiningSection(Smf121S1Header smfHeader, int numOfGcSections,
            int numOfThreadSections) {

        // One triplet each for the runtime, GC and thread sections; each triplet holds an offset,
        // a section length and a section count.
        smfHeader.setNumberOfTriplets(3);
        ZUtil.logDiagnostic(4, "SMF (121.1) 3 (0x0003) triplets");

        // The single runtime section starts directly after the header.
        smfHeader.setJavaRuntimeSectionOffset(Smf121S1Header.length());
        ZUtil.logDiagnostic(4,
                "SMF (121.1) JR section offset: " + Smf121S1Header.length() + hexDWord(Smf121S1Header.length()));

        smfHeader.setJavaRuntimeSectionLength(Smf121S1JavaRuntime.length());
        ZUtil.logDiagnostic(4,
                "SMF (121.1) JR section length: " + Smf121S1JavaRuntime.length() + hexWord(Smf121S1JavaRuntime.length()));

        smfHeader.setNumberOfJavaRuntimeSections(1);
        ZUtil.logDiagnostic(4, "SMF (121.1) 1 (0x0001) JR section");

        // GC sections start right after the runtime section.
        long gcSectionOffset = Smf121S1Header.length() + Smf121S1JavaRuntime.length();
        smfHeader.setGcSectionOffset(gcSectionOffset);
        ZUtil.logDiagnostic(4, "SMF (121.1) GC section offset: " + gcSectionOffset + hexDWord(gcSectionOffset));

        smfHeader.setGcSectionLength(Smf121S1GarbageCollector.length());
        ZUtil.logDiagnostic(4,
                "SMF (121.1) GC section length: " + Smf121S1GarbageCollector.length()
                        + hexWord(Smf121S1GarbageCollector.length()));

        smfHeader.setNumberOfGcSections(numOfGcSections);
        ZUtil.logDiagnostic(4,
                "SMF (121.1) " + numOfGcSections + hexWord(numOfGcSections) + " GC section(s)");

        // Thread sections start after all GC sections. With zero collectors this equals the GC
        // offset, and with zero threads the offset is still set, alongside a count of 0.
        long threadSectionOffset = Smf121S1Header.length() + Smf121S1JavaRuntime.length()
                + (numOfGcSections * Smf121S1GarbageCollector.length());
        smfHeader.setThreadSectionOffset(threadSectionOffset);
        ZUtil.logDiagnostic(4,
                "SMF (121.1) Thread section offset: " + threadSectionOffset + hexDWord(threadSectionOffset));

        smfHeader.setThreadSectionLength(Smf121S1Thread.length());
        ZUtil.logDiagnostic(4,
                "SMF (121.1) Thread section length: " + Smf121S1Thread.length() + hexWord(Smf121S1Thread.length()));

        smfHeader.setNumberOfThreadSections(numOfThreadSections);
        ZUtil.logDiagnostic(4,
                "SMF (121.1) " + numOfThreadSections + hexWord(numOfThreadSections) + " Thread section(s)");
    }

    /**
     * Populate the SMF (sub)type 1 Java Runtime Data Section
     * 
     * @param smfJrSection
     */
    private static final void populateSmfJavaRuntimeSection(Smf121S1JavaRuntime smfJrSection) {
        // The flag value 128 is written and read back through getFieldFlags, then logged as eight
        // hex digits.
        smfJrSection.setFieldFlag1(128);
        ZUtil.logDiagnostic(4,
                "JVM field flags: " + String.format("0x%08x", smfJrSection.getFieldFlags() & 0xffffffffL));

        // Get singleton and temp variables
        RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();

        // getStartTime is in milliseconds since the epoch, which is why it is also traced as a
        // Date; getUptime is in milliseconds.
        String name = runtimeBean.getName();
        long startTime = runtimeBean.getStartTime();
        long uptime = runtimeBean.getUptime();

        smfJrSection.setJvmName(name);
        ZUtil.logDiagnostic(4, "JVM name: " + name);
        smfJrSection.setStartTime(startTime);
        ZUtil.logDiagnostic(4, "JVM start time: " + new Date(startTime).toString() + hexQWord(startTime));
        smfJrSection.setUptime(uptime);
        ZUtil.logDiagnostic(4, "JVM uptime: " + uptime + hexQWord(uptime));

        MemoryMXBean memoryBean = ManagementFactory.getPlatformMXBean(MemoryMXBean.class);
        String gcMode = memoryBean.getGCMode();

        smfJrSection.setGCMode(gcMode);
        ZUtil.logDiagnostic(4, "GC mode: " + gcMode);

        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        int peakThreadCount = threadBean.getPeakThreadCount();
        int threadCount = threadBean.getThreadCount();

        smfJrSection.setPeakThreadCount(peakThreadCount);
        ZUtil.logDiagnostic(4, "Peak thread count: " + peakThreadCount + hexDWord(peakThreadCount));

        smfJrSection.setThreadCount(threadCount);
        ZUtil.logDiagnostic(4, "Thread count: " + threadCount + hexDWord(threadCount));

        // CPU metrics
        JvmCpuMonitorMXBean cpuMonitorBean = getJvmCpuMonitorMXBean();
        // -1 marks each CPU figure as unavailable when the monitor bean is not registered.
        long applicationCpuTime = -1;
        long systemJvmCpuTime = -1;
        long gcCpuTime = -1;
        long jitCpuTime = -1;

        if (cpuMonitorBean != null) {
            // The object returned by getThreadsCpuUsage is the one read, so its four times come
            // from a single sampling call.
            JvmCpuMonitorInfo cpuMonitorInfo = new JvmCpuMonitorInfo();
            cpuMonitorInfo = cpuMonitorBean.getThreadsCpuUsage(cpuMonitorInfo);
            applicationCpuTime = cpuMonitorInfo.getApplicationCpuTime();
            systemJvmCpuTime = cpuMonitorInfo.getSystemJvmCpuTime();
            gcCpuTime = cpuMonitorInfo.getGcCpuTime();
            jitCpuTime = cpuMonitorInfo.getJitCpuTime();
        }

        smfJrSection.setApplicationCpuTime(applicationCpuTime);
        ZUtil.logDiagnostic(4, "Application CPU time: " + applicationCpuTime + hexQWord(applicationCpuTime));

        smfJrSection.setSystemJvmCpuTime(systemJvmCpuTime);
        ZUtil.logDiagnostic(4, "System-JVM CPU time: " + systemJvmCpuTime + hexQWord(systemJvmCpuTime));

        smfJrSection.setGcCpuTime(gcCpuTime);
        ZUtil.logDiagnostic(4, "GC CPU time: " + gcCpuTime + hexQWord(gcCpuTime));

        smfJrSection.setJitCpuTime(jitCpuTime);
        ZUtil.logDiagnostic(4, "JIT CPU time: " + jitCpuTime + hexQWord(jitCpuTime));
    }

    /**
     * Populate an SMF (sub)type 1 GC section
     * 
     * @param smfGcSection
     * @param gcBean
     */
    private static final void populateSmfGarbageCollectorSection(Smf121S1GarbageCollector smfGcSection,
            GarbageCollectorMXBean gcBean) {

        // All values are read before any are written. A standard getCollectionCount or
        // getCollectionTime can be -1 when the collector does not report it, and that -1 is
        // recorded as is.
        String name = gcBean.getName();
        long collectionCount = gcBean.getCollectionCount();
        long collectionTime = gcBean.getCollectionTime();
        long totalMemoryFreed = gcBean.getTotalMemoryFreed();
        long totalCompacts = gcBean.getTotalCompacts();
        long memoryUsed = gcBean.getMemoryUsed();

        smfGcSection.setGcName(name);
        // Prefixes each trace line with the collector name, because each collector's lines
        // otherwise look the same.
        String prefix = String.format("GC (%s)", name);

        smfGcSection.setCollectionCount(collectionCount);
        ZUtil.logDiagnostic(4, prefix + " collection count: " + collectionCount + hexQWord(collectionCount));

        smfGcSection.setCollectionTime(collectionTime);
        ZUtil.logDiagnostic(4, prefix + " collection time: " + collectionTime + hexQWord(collectionTime));

        smfGcSection.setTotalMemoryFreed(totalMemoryFreed);
        ZUtil.logDiagnostic(4, prefix + " total memory freed: " + totalMemoryFreed + hexQWord(totalMemoryFreed));

        smfGcSection.setTotalCompacts(totalCompacts);
        ZUtil.logDiagnostic(4, prefix + " total compacts: " + totalCompacts + hexQWord(totalCompacts));

        smfGcSection.setMemoryUsed(memoryUsed);
        ZUtil.logDiagnostic(4, prefix + " memory used: " + memoryUsed + hexQWord(memoryUsed));
    }

    /**
     * Populate an SMF (sub)type 1 Thread section
     * 
     * @param smfThreadSection
     * @param threadInfo
     */
    private static final void populateSmfThreadSection(Smf121S1Thread smfThreadSection, ThreadInfo threadInfo) {
        // Populate ThreadInfo metrics
        long id = threadInfo.getThreadId();
        String name = threadInfo.getThreadName();

        // Determine the thread category if possible
        JvmCpuMonitorMXBean cpuMonitorBean = getJvmCpuMonitorMXBean();
        // The category stays empty when the bean is missing, the name is not in
        // THREAD_CATEGORY_SHORTENER, or getThreadCategory throws IllegalArgumentException.
        String category = "";
        if (cpuMonitorBean != null) {
            try {
                // This writer's own thread, when captured, shows up here as RM because run sets
                // its category first.
                category = cpuMonitorBean.getThreadCategory(id);
                // Shorten to the abbreviated form, empty if unknown
                category = THREAD_CATEGORY_SHORTENER.containsKey(category) ? THREAD_CATEGORY_SHORTENER.get(category) : "";
            } catch (IllegalArgumentException ignore) {
                // May be unsupported thread category
            }
        }

        // -1 if CPU time is not supported
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        // getThreadCpuTime itself returns -1 for a thread that is no longer alive or when CPU time
        // measurement is disabled. The catch keeps -1 when it is unsupported.
        long cpuTime = -1;
        try {
            cpuTime = threadBean.getThreadCpuTime(id);
        } catch (UnsupportedOperationException ignore) {
            // May be unsupported...
        }

        // Native thread ID is not collected
        long nativeId = -1;

        // Populate SMF record
        // Prefix used to make more sense in diagnostic trace
        smfThreadSection.setThreadId(id);
        // The thread ID line is logged without the prefix; every other line for this thread
        // carries it.
        String prefix = String.format("Thread (%d)", id);
        ZUtil.logDiagnostic(4, "Thread ID: " + id + hexQWord(id));

        smfThreadSection.setThreadName(name);
        ZUtil.logDiagnostic(4, prefix + " name: " + name);

        smfThreadSection.setThreadCategory(category);
        ZUtil.logDiagnostic(4, prefix + " category: " + category);

        smfThreadSection.setThreadCpuTime(cpuTime);
        ZUtil.logDiagnostic(4, prefix + " total CPU time: " + cpuTime + hexQWord(cpuTime));

        // nativeId is always -1 here, whatever the configuration.
        smfThreadSection.setNativeThreadId(nativeId);
        ZUtil.logDiagnostic(4, prefix + " native thread ID: " + nativeId + hexQWord(nativeId));
    }


    /**
     * Write the SMF (subtype 1) record.
     * 
     * @param smfRecordBytes SMF record byte array
     */
    private static final void writeSmf121S1Record(byte[] smfRecordBytes) {
        // Failures arrive as ErrnoException. They are logged at level 3 and not rethrown, so the
        // scheduled task keeps running.
        try {
            ZUtil.smfRecord(121, 1, smfRecordBytes);
            ZUtil.logDiagnostic(4, Messages.getString("Smf121S1Writer.SmfLogged"));
        } catch (ErrnoException e) {
            ZUtil.logDiagnostic(3, Messages.getString("Smf121S1Writer.SmfNotLogged"));
            // Specific errno and reason-code pairs select a message key; any other pair is logged
            // with its raw errno and reason code.
            if (e.getErrno() == 139) {
                ZUtil.logDiagnostic(3, Messages.getString("Smf121S1Writer.NoAccessRACF"));
            }
            else if (e.getErrno() == 157 && e.getReasonCode() == 0x406) {
                ZUtil.logDiagnostic(3, Messages.getString("Smf121S1Writer.NotAccepting"));
            }
            else if (e.getErrno() == 157 && e.getReasonCode() == 0x407) {
                ZUtil.logDiagnostic(3, Messages.getString("Smf121S1Writer.NotActive"));
            } else {
                // Other errors
                ZUtil.logDiagnostic(3, "SMF ERRNO=" + e.getErrno() + " RC=" + e.getReasonCode());
            }
        } finally {
            // Trace SMF record to diagnostics
            String smfHex = ByteUtil.toHexString(smfRecordBytes);
            // Sits in finally, so the hex dump is traced at level 5 whether or not the write
            // succeeded.
            ZUtil.logDiagnostic(5, "SMF 121.1: " + smfHex);
        }
    }

    /**
     * Creates and writes an SMF 121.1 record, running on a thread marked with
     * the Resource-Monitor category where possible.
     */
    @Override
    public synchronized void run() {
        // Identify our own thread
        long threadId = Thread.currentThread().getId();
        // Tags the running thread as Resource-Monitor so that this category is what
        // getThreadCategory reports for it while the record is built.
        JvmCpuMonitorMXBean cpuMonitorBean = getJvmCpuMonitorMXBean();
        if (cpuMonitorBean != null) {
            try {
                String category = cpuMonitorBean.getThreadCategory(threadId);
                // The comparison ignores case, and setThreadCategory is called only when the
                // category differs.
                if (!"Resource-Monitor".equalsIgnoreCase(category)) {
                    cpuMonitorBean.setThreadCategory(threadId, "Resource-Monitor");
                }
            } catch (IllegalArgumentException iae) {
                // May be unsupported thread category
                ZUtil.logDiagnostic(4,
                        "Unable to set JZOS JVM monitor and report thread (" + threadId + ") category to Resource-Monitor");
            }
        }

        // Because run is synchronized, a shutdown-hook run waits for any scheduled run in progress
        // to finish before building its own record.
        writeSmf121S1Record(this.buildSmf121S1Record());
    }

    /**
     * Keeps only the low 16 bits. For example, 70000 (0x11170) is traced as 0x1170.
     */
    private static final String hexWord(int decimal) {
        return String.format(" (0x%04x)", decimal & 0x0000ffff);
    }

    /**
     * %x on an int prints two's complement, so -1 is traced as 0xffffffff.
     */
    private static final String hexDWord(int decimal) {
        return String.format(" (0x%08x)", decimal & 0xffffffff);
    }

    /**
     * Keeps the low 32 bits of a long. For example, 0x100000005 is traced as 0x00000005.
     */
    private static final String hexDWord(long decimal) {
        return String.format(" (0x%08x)", decimal & 0x00000000ffffffffL);
    }

    /**
     * Prints all 64 bits, so the -1 CPU sentinel is traced as 0xffffffffffffffff.
     */
    private static final String hexQWord(long decimal) {
        return String.format(" (0x%016x)", decimal & 0xffffffffffffffffL);
    }

}
