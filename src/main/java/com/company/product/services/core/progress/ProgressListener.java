/*
 * Turns raw progress into values in [min, max] for a callback and drops repeats. A child from
 * withSpan reports into its parent's report, so the mapping chains up to the root callback. Stop
 * state reaches downward: a child also counts as stopped when any ancestor is.
 */
package com.company.product.services.core.progress;

import com.company.product.services.core.annotations.N;

/**
 * Receives the progress of an operation and passes it on, mapped into the range [min, max], to a
 * callback. Progress is reported in percent (0..100), or in hundredths of a percent (0..10000)
 * for a high precision listener. {@link #withSpan(int, int)} gives a child listener whose full
 * range fills a part of this one's, so nested work reports into its share of the whole.
 * <p>
 * It is also the stop listener of the operation: it is stopped by {@link #stop(String...)}, or
 * when its parent stop listener is.
 */
public class ProgressListener extends DefaultStopListener {

    /**
     * Receives the progress mapped into the listener's range.
     */
    @FunctionalInterface
    public interface ProgressCallback {
        void report(int progress);
    }

    private static final int SCALE = 100;
    private static final int HIGH_PRECISION_SCALE = 10000;

    private final boolean highPrecision;
    private final int min;
    private final int max;
    private final ProgressCallback callback;
    /**
     * Set by withSpan and read without a lock, hence volatile.
     */
    private volatile StopListener parentStopListener;
    /**
     * Clamped value on the listener's own scale, kept even when the mapped value is a repeat and
     * is not passed on.
     */
    private volatile int currentProgress;
    /**
     * Null until the first report, so the first call always reaches the callback; guarded by this.
     */
    private Integer lastReported;

    protected ProgressListener(boolean highPrecision, int min, int max, @N ProgressCallback callback) {
        this.highPrecision = highPrecision;
        this.min = min;
        this.max = max;
        this.callback = callback;
    }

    /**
     * Listener that passes the percent on unchanged.
     */
    public static ProgressListener create(@N ProgressCallback callback) {
        return new ProgressListener(false, 0, SCALE, callback);
    }

    public static ProgressListener create(int min, int max, @N ProgressCallback callback) {
        return new ProgressListener(false, min, max, callback);
    }

    public static ProgressListener createHighPrecision(int min, int max, @N ProgressCallback callback) {
        return new ProgressListener(true, min, max, callback);
    }

    /**
     * Reports progress on this listener's scale; values outside the scale are clamped. The callback
     * is only called when the mapped value changes.
     */
    public void report(int progress) {
        int scale = getScale();
        int value = Math.max(0, Math.min(scale, progress));
        currentProgress = value;
        // Multiplying in long keeps (max - min) * value from overflowing before the division,
        // which truncates. Example: span [40, 80] with value 50 on scale 100 gives 40 + 40 * 50 /
        // 100 = 60. On the high precision scale, [0, 100] and 2550 give 25, and a later 2560 also
        // gives 25 and is dropped.
        int mapped = min + (int) ((long) (max - min) * value / scale);
        synchronized (this) {
            if (lastReported != null && lastReported == mapped) {
                return;
            }
            lastReported = mapped;
        }
        // With a null callback the state is still updated.
        if (callback != null) {
            callback.report(mapped);
        }
    }

    /**
     * Adds the given amount to the current progress.
     */
    public void bump(int step) {
        // Starts from the clamped value, so 95 plus 10 reports 100, and a negative step moves
        // progress back.
        report(currentProgress + step);
    }

    /**
     * Child listener whose whole scale is reported into [from, to] of this listener's scale, and
     * which is stopped together with this one.
     */
    public ProgressListener withSpan(int from, int to) {
        // from and to are on this listener's scale, since the child's mapped values arrive here
        // through report(). Stopping the child leaves this listener running, and callbacks added
        // to the child run only when the child itself is stopped.
        ProgressListener child = new ProgressListener(highPrecision, from, to, this::report);
        child.setParentStopListener(this);
        return child;
    }

    public boolean isHighPrecision() {
        return highPrecision;
    }

    /**
     * The last reported progress, on this listener's own scale.
     */
    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setParentStopListener(@N StopListener parentStopListener) {
        this.parentStopListener = parentStopListener;
    }

    @Override
    public boolean isStopped() {
        StopListener parent = parentStopListener;
        // The parent may have a parent of its own, so a stop anywhere up the chain is seen here.
        return super.isStopped() || (parent != null && parent.isStopped());
    }

    @Override
    public ProgressListener assertNotStopped() throws ExecutionStoppedException {
        // Overridden only to narrow the return type for chaining.
        super.assertNotStopped();
        return this;
    }

    private int getScale() {
        return highPrecision ? HIGH_PRECISION_SCALE : SCALE;
    }
}
