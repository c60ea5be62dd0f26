/*
 * Collects timing results for one named area, split into per-operation nodes created on first use
 * and keyed by operation name. At most one operation is open at a time: began opens it, nested
 * began calls with the same name only raise a counter, and began calls for other names are ignored
 * until it closes. add and addResultsFrom feed times in directly. The cached area totals used by
 * compareTo and toString are refreshed only by updateTotals, so call it after recording and before
 * sorting or printing.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ThrowableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class AreaNode implements Comparable<AreaNode> {
	@NotNull
    private final String name;

    private long elapsed;

    private int callCount;

    @NotNull
    private final Map<String, OperationNode> operationNodes = new HashMap<>();

    /**
     * The currently open operation, or null when none is open; only its name is matched by began
     * and ended.
     */
    private OperationNode insideOperation;

    /** Nesting count of the same operation inside the current one */
    private int recursionCount;

    public AreaNode(@NotNull String name) {
        this.name = name;
    }

    /**
     * A began for a different name while an operation is open is dropped and not counted anywhere.
     */
    public void began(@NotNull String operation) {
        if (insideOperation == null) {
            OperationNode node = operationNode(operation);
            node.began();
            insideOperation = node;
        } else if (insideOperation.name.equals(operation))
            recursionCount++;
    }

    /**
     * @param operation marker(name) of operation
     * @return true if an operation was closed
     */
    public boolean ended(@NotNull String operation) {
        // An ended without a matching began is logged with the current stack trace but otherwise
        // ignored.
        if (insideOperation == null) {
            TxLogger.log.error("AreaNode.ended(): 'insideOperation' is null, probably bad nesting", ThrowableUtils
                    .getTrace());
            return false;
        } else if (insideOperation.name.equals(operation)) {
            // Only the outermost ended closes the node: after began, began, ended, ended on "x",
            // the first ended lowers recursionCount from 1 to 0 and the second closes.
            if (recursionCount <= 0) {
                insideOperation.ended();
                insideOperation = null;
                return true;
            } else
                recursionCount--;
        }
        return false;
    }

    public void add(@NotNull String operation, long elapsedTime) {
        operationNode(operation).add(elapsedTime);
    }

    @NotNull
    private OperationNode operationNode(@NotNull String operation) {
        OperationNode node = operationNodes.get(operation);
        if (node == null)
            operationNodes.put(operation, node = new OperationNode(this, operation));
        return node;
    }

    /**
     * Both totals are recomputed from scratch, so repeated calls do not double-count.
     */
    public void updateTotals() {
        long elapsedSum = 0;
        int calledCountSum = 0;
        for (OperationNode node : operationNodes.values())
            elapsedSum += node.elapsed();
        for (OperationNode node : operationNodes.values())
            calledCountSum += node.callCount();
        this.elapsed = elapsedSum;
        this.callCount = calledCountSum;
    }

    public long elapsed() {
        return elapsed;
    }

    @Override
    public int compareTo(AreaNode other) {
        // Arguments are swapped so areas sort by elapsed time descending: 500 sorts before 200.
        return Long.compare(other.elapsed, this.elapsed);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(name).append(": ");
        builder.append(new MeasureTime() {
            @Override
            public long getElapsedTime() {
                return AreaNode.this.elapsed;
            }
        }.toShortString());

        List<OperationNode> operations = new ArrayList<>(operationNodes.values());
        removeVeryFastOperations(operations);
        Collections.sort(operations);

        builder.append(" [");
        appendOperations(builder, operations);
        builder.append("] (").append(callCount).append("x)");

        return builder.toString();
    }

    /**
     * Operations with a ratio below 0.01 are left out of the printed list only.
     */
    private void removeVeryFastOperations(@NotNull List<OperationNode> operations) {
        Iterator<OperationNode> i = operations.iterator();
        while (i.hasNext())
            if (i.next().getRatio() < 0.01D)
                i.remove();
    }

    private void appendOperations(@NotNull StringBuilder builder, @NotNull List<OperationNode> operations) {
        boolean first = true;
        double loggedRatioSum = 0;
        for (OperationNode operation : operations) {
            if (first)
                first = false;
            else
                builder.append(", ");

            builder.append(operation);

            double ratio = operation.getRatio();
            loggedRatioSum += ratio;
            // Both checks run after the operation is appended, so the one crossing a threshold is
            // still printed: ratios 0.45, 0.3, 0.1 print all three, stopping at a sum of 0.85.
            if (loggedRatioSum > 0.8) // already 80 % of total time shown - enough
                break;
            if (loggedRatioSum > 0.5 && ratio < 0.05) // >> first top loggedRatioSum > 50 % >> tail with ratio < 5 % is not interesting
                break;
        }
    }

    /**
     * Merges per-operation results; this area's totals stay stale until updateTotals runs.
     */
    public void addResultsFrom(@NotNull AreaNode node) {
        for (Map.Entry<String, OperationNode> entry : node.operationNodes.entrySet())
            operationNode(entry.getKey()).addResultsFrom(entry.getValue());
    }
}
