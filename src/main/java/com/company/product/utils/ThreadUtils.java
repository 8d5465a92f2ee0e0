/*
 * Writes a snapshot of all live JVM threads to a stream. It starts with a header holding the
 * timestamp and the thread count. Then, for each thread, it writes the name, id, state, the CPU
 * time when it is available, and the stack frames, with frames of the given package flagged.
 */
package com.company.product.utils;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.TimeUnit;
import java.util.function.LongFunction;

/**
 * Diagnostics of the JVM's threads.
 */
public class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Prints every live thread with its state, CPU time and stack. Frames of classes in the given
     * package are marked with "*".
     */
    public static void dumpStackForRunningThreads(PrintStream stream, String packagePrefix, LongFunction<String> durationFormatter,
                                                  String timestamp) {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // Lock and synchronizer details are not requested, so only names, states and stacks are
        // gathered.
        ThreadInfo[] infos = threads.dumpAllThreads(false, false);
        stream.println("Threads at " + timestamp + " (" + infos.length + ")");
        for (ThreadInfo info : infos) {
            // -1 stands for no CPU time: either the JVM can't measure it, or getThreadCpuTime
            // reports -1 for a thread that ended after the snapshot. The cpu part is then left
            // out.
            long cpuNanos = threads.isThreadCpuTimeSupported() ? threads.getThreadCpuTime(info.getThreadId()) : -1;
            stream.println("\"" + info.getThreadName() + "\" id=" + info.getThreadId() + " " + info.getThreadState()
                    + (cpuNanos >= 0 ? " cpu=" + durationFormatter.apply(TimeUnit.NANOSECONDS.toMillis(cpuNanos)) : ""));
            for (StackTraceElement frame : info.getStackTrace()) {
                stream.println((frame.getClassName().startsWith(packagePrefix) ? "  * at " : "    at ") + frame);
            }
        }
    }
}
