/*
 * Times areas and operations per thread and logs summaries of them. Each static entry point gets
 * the calling thread's instance from a ThreadLocal. It then sends began, ended or add calls to the
 * open transaction's nodes, else to the open block's nodes, else to out-of-context nodes. A
 * finished transaction merges into its block, or into the static global nodes and counter when no
 * block is open; an ended block merges into the global state, which logGlobalSummary drains. Calls
 * must pair up: txBegan and txEnded with equal xids, and blockBegan and blockEnded without
 * nesting.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ThrowableUtils;
import com.cydevia.hivemind.LoggingServiceInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TxLogger {
    public static final boolean ON = true;

    public static final boolean filter = true;

    @NotNull
    static final Logger log = Logger.getLogger("TXLOGGER");
    private static final String svn = "svn";

    @NotNull
    public static String contributionName(@NotNull Object contribution, @NotNull Class interfaceClass) {
        String name = contribution.getClass().getSimpleName();
        if (name.startsWith("$" + interfaceClass.getSimpleName())) {
            String str = contribution.toString();
            if (str.startsWith("<SingletonProxy for")) {
                int end = str.indexOf('(');
                if (end < 0) {
                    return name;
                }

                str = str.substring(0, end);
                int start = str.lastIndexOf('.');
                if (start < 0) {
                    return name;
                }

                return str.substring(start + 1, str.length());
            }
        }
        return name;
    }

    @NotNull
    private static Map<String, AreaNode> globalAreaNodes = new HashMap<>();

    @NotNull
    private final Map<String, AreaNode> txAreaNodes = new HashMap<>();

    /**
     * Non-null exactly while a block is open; routing and endedBlock test it.
     */
    @Nullable
    private String blockName;
    private MeasureTime blockMT;
    /**
     * Transactions finished inside the current block; added to txCount when the block ends.
     */
    private int blockTxCount;
    @NotNull
    private final Map<String, AreaNode> blockAreaNodes = new HashMap<>();

    /**
     * Transactions merged into the global nodes since the last logGlobalSummary; only touched
     * under the globalAreaNodes lock.
     */
    private static int txCount;
    @NotNull
    private final Map<String, AreaNode> outOfContextAreaNodes = new HashMap<>();
    @NotNull
    private final Set<String> revisions = new LinkedHashSet<>();
    private boolean writeTx;
    private boolean rollback;

    @NotNull
    private static final ThreadLocal<TxLogger> txLoggerTL = new ThreadLocal<TxLogger>() {
        @Override
        protected TxLogger initialValue() {
            return new TxLogger();
        }
    };

    @Nullable
    private Object currentXid;

    private MeasureTime txMT;

    // thread local methods

    private TxLogger() {
    }

    public static void blockBegan(@NotNull String name) {
        txLoggerTL.get().beganBlock(name);
    }

    public static void blockEnded() {
        txLoggerTL.get().endedBlock();
    }

    public static void txBegan(@NotNull Object xid) {
        txLoggerTL.get().beganTx(xid);
    }

    public static void txEnded(@NotNull Object xid, boolean rollback) {
        txLoggerTL.get().endedTx(xid, rollback);
    }

    /**
     * A null operation records nothing, here and in ended.
     */
    public static void began(@NotNull String area, @Nullable String operation) {
        if (operation != null) {
            txLoggerTL.get().beganImpl(area, operation);
        }
    }

    public static void ended(@NotNull String area, @Nullable String operation) {
        if (operation != null) {
            txLoggerTL.get().endedImpl(area, operation);
        }
    }

    /**
     * Uses the fixed area "svn", so all svn calls group under one node.
     */
    public static void svnBegan(@NotNull String method) {
        txLoggerTL.get().beganImpl(svn, method);
    }

    public static void svnEnded(@NotNull String method) {
        txLoggerTL.get().endedImpl(svn, method);
    }

    public static void addProcessedRevision(@Nullable String rev) {
        txLoggerTL.get().revisionProcessed(rev);
    }

    public static void logTxInfo(@NotNull String info) {
        txLoggerTL.get().txInfo(info);
    }

    /**
     * Shown as "write: true" in the transaction's log line; clearAfterTx resets it.
     */
    public static void markTxWrite() {
        txLoggerTL.get().writeTx = true;
    }

    /**
     * Copies and resets the global nodes and counter under the lock, then formats outside it so
     * other threads are not held up. With no nodes it returns without logging, and the drained
     * transaction count is not logged either.
     */
    public static void logGlobalSummary(@NotNull String area) {
        int localTxCount;
        Map<String, AreaNode> localNodes;
        synchronized (globalAreaNodes) {
            localTxCount = txCount;
            txCount = 0;

            localNodes = new HashMap<>(globalAreaNodes);
            globalAreaNodes.clear();
        }

        List<AreaNode> nodes = new ArrayList<>();
        long maxGlobalElapsed = 0;
        for (AreaNode node : localNodes.values()) {
            // updateTotals runs before elapsed is read, the same order filterNodes uses.
            node.updateTotals();
            nodes.add(node);
            long elapsed = node.elapsed();
            if (elapsed > maxGlobalElapsed) {
                maxGlobalElapsed = elapsed;
            }
        }
        if (nodes.isEmpty()) {
            return;
        }

        filterGlobalNodes(nodes, maxGlobalElapsed);
        // Sorted by AreaNode's natural ordering after filtering.
        Collections.sort(nodes);

        logGlobalSummaryImpl(area, localTxCount, nodes);
    }

    private static void logGlobalSummaryImpl(@NotNull String area, int localTxCount,
                                             @NotNull List<AreaNode> nodes) {
        // Produces "area: transactions: N, node, node", with each node in its toString form.
        StringBuilder builder = new StringBuilder(area).append(": ");
        builder.append("transactions: ").append(localTxCount).append(", ");
        boolean first = true;
        for (AreaNode node : nodes) {
            if (first) {
                first = false;
            } else {
                builder.append(", ");
            }
            builder.append(node);
        }
        if (log.isInfoEnabled()) {
            log.info(builder);
        }
    }

    private static void filterGlobalNodes(@NotNull List<AreaNode> nodes, long maxGlobalElapsed) {
        // drops nodes below a twentieth of the slowest node
        long threshold = maxGlobalElapsed / 20;
        Iterator<AreaNode> iterator = nodes.iterator();
        while (iterator.hasNext()) {
            AreaNode node = iterator.next();
            if (node.elapsed() < threshold) {
                iterator.remove();
            }
        }
    }

    public static void setUpInterceptorCallback() {
        // Installs a process-wide callback; each intercepted call is added to the calling thread's
        // logger under the area "interceptor", using add's routing.
        LoggingServiceInterceptor.callback = new LoggingServiceInterceptor.Callback() {
            @Override
            public void log(@NotNull String method, long elapsedNS) {
                txLoggerTL.get().add("interceptor", method, elapsedNS);
            }
        };
    }

    // blocks

    private void beganBlock(@NotNull String name) {
        // A nested block is refused: the error is logged with a trace and the outer block stays
        // open.
        if (blockName != null) {
            log.error("beganBlock(): already in block: " + blockName, ThrowableUtils.getTrace());
            return;
        }

        blockName = name;
        blockMT = new MeasureTime();
    }

    private void endedBlock() {
        // Ending when no block is open does nothing.
        if (blockName == null) {
            return;
        }

        // The summary is built before the merge and reset because it reads the block fields and
        // revisions.
        logBlockSummary();
        synchronized (globalAreaNodes) {
            addToGlobal(blockAreaNodes);
            txCount += blockTxCount;
        }

        // clear

        blockName = null;
        blockMT = null;
        blockTxCount = 0;
        blockAreaNodes.clear();

        revisions.clear();
    }

    // summary

    private void logBlockSummary() {
        // Logs at info when there is no timer or the block ran longer than 100_000_000, otherwise
        // at debug; the same rule applies to transactions.
        if (log.isInfoEnabled() && (blockMT == null || blockMT.getElapsedTime() > 100_000_000)) {
            log.info(createBlockSummary());
        } else {
            if (log.isDebugEnabled()) {
                log.debug(createBlockSummary());
            }
        }
    }

    @NotNull
    private String createBlockSummary() {
        StringBuilder builder = new StringBuilder("Summary");
        if (blockName != null && !blockName.isEmpty()) {
            builder.append(" for '").append(blockName).append("'");
        }
        // A missing timer prints as "null".
        builder.append(": Total: ").append(blockMT == null ? null : blockMT.toShortString());
        builder.append(", transactions: ").append(blockTxCount);

        appendReport(builder, blockMT, blockAreaNodes);
        appendRevisions(builder);

        return builder.toString();
    }

    // tx

    private void txInfo(@NotNull String info) {
        if (log.isInfoEnabled()) {
            log.info("Tx " + currentXid + ": " + info);
        }
    }

    private boolean checkXid(@NotNull Object xid) {
        // When no transaction is open, currentXid is null, so any xid fails and an error is
        // logged.
        if (!xid.equals(currentXid)) {
            log.error("Bad tx nesting, have xid: " + currentXid + ", new xid: " + xid, ThrowableUtils.getTrace());
            return false;
        }
        return true;
    }

    private void beganTx(@NotNull Object xid) {
        // A second txBegan keeps the first transaction. The new xid is ignored, so its txEnded
        // later fails checkXid.
        if (currentXid != null) {
            log.error("beganTx(): already in transaction: " + currentXid, ThrowableUtils.getTrace());
            return;
        }

        txMT = new MeasureTime();
        currentXid = xid;
    }

    private void endedTx(@NotNull Object xid, boolean rollback) {
        if (!checkXid(xid)) {
            return;
        }

        // Set before logging so that toString can show "rollback: true".
        this.rollback = rollback;

        if (log.isInfoEnabled() && (txMT == null || txMT.getElapsedTime() > 100_000_000)) {
            log.info("Tx " + currentXid + ": finished. " + this);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Tx " + currentXid + ": finished. " + this);
            }
        }

        // block/summary

        if (blockName != null) {
            addTxNodesToBlock();
            blockTxCount++;
        } else {
            synchronized (globalAreaNodes) {
                addToGlobal(txAreaNodes);
                txCount++;
            }
        }

        // clear

        clearAfterTx();
    }

    /**
     * Resets only the transaction state; the block fields survive so later transactions in the
     * same block keep adding to it.
     */
    private void clearAfterTx() {
        currentXid = null;
        txMT = null;
        txAreaNodes.clear();
        revisions.clear();
        writeTx = false;
        rollback = false;
    }

    private void addTxNodesToBlock() {
        for (Map.Entry<String, AreaNode> entry : txAreaNodes.entrySet()) {
            // Each area merges into the block node of the same area, which blockAreaNode creates
            // if missing.
            blockAreaNode(entry.getKey()).addResultsFrom(entry.getValue());
        }
    }

    private void addToGlobal(@NotNull Map<String, AreaNode> nodes) {
        for (Map.Entry<String, AreaNode> entry : nodes.entrySet()) {
            addNodeToGlobal(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Callers must hold the globalAreaNodes lock. A missing area gets a fresh node that then takes
     * in the results.
     */
    private void addNodeToGlobal(@NotNull String area, @NotNull AreaNode areaNode) {
        AreaNode node = globalAreaNodes.get(area);
        if (node == null) {
            node = new AreaNode(area);
            globalAreaNodes.put(area, node);
        }
        node.addResultsFrom(areaNode);
    }

    // area nodes

    @NotNull
    private AreaNode txAreaNode(@NotNull String area) {
        AreaNode areaNode = txAreaNodes.get(area);
        if (areaNode == null) {
            areaNode = new AreaNode(area);
            txAreaNodes.put(area, areaNode);
        }
        return areaNode;
    }

    @NotNull
    private AreaNode blockAreaNode(@NotNull String area) {
        AreaNode areaNode = blockAreaNodes.get(area);
        if (areaNode == null) {
            areaNode = new AreaNode(area);
            blockAreaNodes.put(area, areaNode);
        }
        return areaNode;
    }

    /**
     * Order of routing: open transaction first, then open block, then out of context; endedImpl
     * and add use the same order.
     */
    private void beganImpl(@NotNull String area, @NotNull String operation) {
        if (currentXid != null) {
            txAreaNode(area).began(operation);
        } else if (blockName != null) {
            blockAreaNode(area).began(operation);
        } else {
            beganOutOfContext(area, operation);
        }
    }

    private void endedImpl(@NotNull String area, @NotNull String operation) {
        if (currentXid != null) {
            txAreaNode(area).ended(operation);
        } else if (blockName != null) {
            blockAreaNode(area).ended(operation);
        } else {
            endedOutOfContext(area, operation);
        }
    }

    private void beganOutOfContext(@NotNull String area, @NotNull String operation) {
        AreaNode node = outOfContextAreaNodes.get(area);
        if (node == null) {
            node = new AreaNode(area);
            outOfContextAreaNodes.put(area, node);
        }
        node.began(operation);
    }

    /**
     * An ended call with no matching began leaves no node to close, so an error is logged and
     * nothing changes.
     */
    private void endedOutOfContext(@NotNull String area, @NotNull String operation) {
        AreaNode node = outOfContextAreaNodes.get(area);
        if (node == null) {
            log.error("endedOutOfContext(): 'node' is null, probably bad nesting", ThrowableUtils.getTrace());
            return;
        }

        // Only when AreaNode.ended returns true is the node merged into the global state and
        // dropped here; otherwise it waits for further ended calls.
        boolean finished = node.ended(operation);
        if (finished) {
            synchronized (globalAreaNodes) {
                addNodeToGlobal(area, node);
            }
            outOfContextAreaNodes.remove(area);
        }
    }

    private void add(@NotNull String area, @NotNull String operation, long elapsedNS) {
        if (currentXid != null) {
            txAreaNode(area).add(operation, elapsedNS);
        } else if (blockName != null) {
            blockAreaNode(area).add(operation, elapsedNS);
        } else {
            // With no transaction or block open, a one-off node carrying this single timing is
            // merged straight into the global state.
            AreaNode node = new AreaNode(area);
            node.add(operation, elapsedNS);
            synchronized (globalAreaNodes) {
                addNodeToGlobal(area, node);
            }
        }
    }

    private void revisionProcessed(@Nullable String rev) {
        if (rev != null) {
            revisions.add(rev);
        }
    }

    // toString

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Total: ");
        builder.append(txMT == null ? null : txMT.toShortString());

        appendReport(builder, txMT, txAreaNodes);
        appendRevisions(builder);

        if (writeTx) {
            builder.append(", write: true");
        }

        if (rollback) {
            builder.append(", rollback: true");
        }

        return builder.toString();
    }

    private void appendReport(@NotNull StringBuilder builder, @Nullable MeasureTime mt,
                              @NotNull Map<String, AreaNode> areaNodes) {
        // Filtered against the transaction or block timer, then sorted, with each node appended
        // after ", ".
        List<AreaNode> nodes = filterNodes(mt, areaNodes);
        Collections.sort(nodes);

        for (AreaNode node : nodes) {
            builder.append(", ").append(node);
        }
    }

    private void appendRevisions(@NotNull StringBuilder builder) {
        if (!revisions.isEmpty()) {
            builder.append(", processed revs: ").append(revisions);
        }
    }

    @NotNull
    private List<AreaNode> filterNodes(@Nullable MeasureTime mt, @NotNull Map<String, AreaNode> areaNodes) {
        // keeps nodes above a twentieth of the total time, but at least above 10_000_000
        long threshold = mt == null ? 0 : mt.getElapsedTime() / 20;
        threshold = Math.max(threshold, 10_000_000);

        List<AreaNode> nodes = new ArrayList<>();
        for (AreaNode areaNode : areaNodes.values()) {
            areaNode.updateTotals();
            if (areaNode.elapsed() > threshold) {
                nodes.add(areaNode);
            }
        }
        return nodes;
    }
}
