/*
 * Accumulates total elapsed time and call count for one named operation within an AreaNode. began
 * and ended bracket one timing, add records a measured span, and addResultsFrom merges another
 * node's totals into this one.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ThrowableUtils;

import java.text.NumberFormat;

import org.jetbrains.annotations.NotNull;

class OperationNode implements Comparable<OperationNode> {
    /**
     * Shared by all nodes. With zero fraction digits, a ratio of 0.254 is formatted as "25%".
     */
    private static @NotNull final NumberFormat perc = NumberFormat.getPercentInstance();
    static {
        perc.setMaximumFractionDigits(0);
    }
    private @NotNull final AreaNode parent;

    final @NotNull String name;
    private MeasureTime mt;
    private long elapsed;
    private int callCount;

    public OperationNode(@NotNull AreaNode parent, @NotNull String name) {
        this.parent = parent;
        this.name = name;
    }

    public long elapsed() {
        return elapsed;
    }

    public int callCount() {
        return callCount;
    }

    public void began() {
        // A second began without a matching ended is logged as bad nesting, and the first start
        // time is kept.
        if (mt == null) {
            mt = new MeasureTime();
        } else {
            TxLogger.log.error("OperationNode.began(): 'mt' is not null, probably bad nesting", ThrowableUtils.getTrace());
        }
    }

    public void ended() {
        if (mt != null) {
            add(mt.getElapsedTime());
            mt = null;
        } else {
            TxLogger.log.error("OperationNode.ended(): 'mt' is, probably bad nesting", ThrowableUtils.getTrace());
        }
    }

    public void add(long elapsed) {
        this.elapsed += elapsed;
        callCount += 1;
    }

    public int compareTo(OperationNode other) {
        // The arguments are swapped so that sorting puts the largest elapsed time first.
        return Long.compare(other.elapsed, elapsed);
    }

    public double getRatio() {
        // Share of the parent area's time: 250 of 1000 ms gives 0.25, shown by toString as "25%
        // name (3x)". If the parent total is zero, the double division gives NaN or Infinity.
        return (double)elapsed / parent.elapsed();
    }

    public String toString() {
        return perc.format(getRatio()) + " " + name + " (" + callCount + "x)";
    }

    public void addResultsFrom(@NotNull OperationNode node) {
        elapsed += node.elapsed;
        callCount += node.callCount;
    }
}
