/*
 * Queues database transactions in a file-backed list and replays them one at a time on a
 * background daemon thread against the wrapped database, which is itself wrapped in LoggingDB.
 * doInTx returns null at once and enqueues the action only if it may change something. The worker
 * waits on the queue monitor, copies the head, runs it outside the lock, and only then removes it,
 * so an action leaves the list after it has run. Every queue access happens under the queue lock
 * between wakeup and sleep calls. shutdown stops the worker through a volatile flag plus
 * notifyAll.
 */
package com.cydevia.platform.sql.internal.runtime;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.collection.buffered.ObjectList64;
import com.cydevia.core.util.collection.buffered.RAFStorageFactory;
import com.cydevia.core.util.threads.ThreadNDC;
import com.cydevia.platform.sql.internal.runtime.txactions.QueueableAction;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AsyncDB implements IDatabase {

	@NotNull
	private static final Logger log = Logger.getLogger(AsyncDB.class);

	@NotNull
	private static final String INVALID_CHARS = ":/\\?&=-.%# ";

	@NotNull
	private final IDatabase inner;

	@NotNull
	private final List<Action> queue;

	/**
	 * Replaces every character in INVALID_CHARS with an underscore so the URL can name a
	 * directory; for example, "a:b/c" becomes "a_b_c".
	 */
	@NotNull
	private static String makeFileName(@NotNull String url) {
		for (char ch : INVALID_CHARS.toCharArray()) {
			url = url.replace(ch, '_');
		}
		return url;
	}

	public AsyncDB(@NotNull IDatabase inner, @NotNull final String url) {
		this.inner = new LoggingDB(inner);
		this.queue = createQueue(url);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				ThreadNDC.push(url);
				try {
					while (!shutdownRequested) {
						Action action = null;
						synchronized (queue) {
							while (!shutdownRequested && queue.isEmpty()) {
								try {
									queue.wait();
								} catch (InterruptedException ie) {
									// An interrupt ends the worker thread with this exception.
									throw new RuntimeException(ie);
								}
							}
							try {
								wakeup();
								if (!queue.isEmpty()) {
									action = queue.get(0);
								}
							} finally {
								sleep();
							}
						}
						if (action != null) {
							MeasureTime mt = new MeasureTime();
							doAsync(action);
							int size;
							synchronized (queue) {
								try {
									wakeup();
									((ObjectList64) queue).remove(0, false);
									size = queue.size();
									if (size <= 32) {
										((ObjectList64) queue).defrag();
									}
								} finally {
									sleep();
								}
							}
							String mess = "Last processed action" + mt + " , queue " + (size > 0 ? "size: " + size : "empty");
							log.info(mess);
						}
					}
				} finally {
					ThreadNDC.pop();
				}
			}
		}, "External DB");
		thread.setDaemon(true);
		thread.start();
	}

	@NotNull
	private List<Action> createQueue(@NotNull String url) {
		// The directory is workDir/database/sanitized-url, and workDir falls back to the current
		// directory.
		File workdir = new File(System.getProperty("workDir", "."));
		File asyncDir = new File(new File(workdir, "database"), AsyncDB.makeFileName(url));
		asyncDir.mkdirs();
		File dataFile = new File(asyncDir, "actions");
		File indexFile = new File(asyncDir, "actions.ix");
		return new ObjectList64(new RAFStorageFactory(5, indexFile, 0), new RAFStorageFactory(4, dataFile, 0));
	}

	@Override
	@Nullable
	public <T> T doInTx(@Nullable String schema, boolean write, @Nullable String sql, @NotNull ITxAction<T> txAction) {
		// Actions judged to have no effect are dropped, but null is still returned.
		if (hasAnyEffect(txAction)) {
			synchronized (queue) {
				try {
					wakeup();
					queue.add(new Action(schema, write, sql, txAction));
				} finally {
					sleep();
				}
				// Wakes the worker blocked in queue.wait().
				queue.notifyAll();
			}
		}
		return null;
	}

	private void wakeup() {
		try {
			((ObjectList64) queue).wakeup();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void sleep() {
		((ObjectList64) queue).sleep();
	}

	/**
	 * Anything that is not a QueueableAction is always queued.
	 */
	private <T> boolean hasAnyEffect(ITxAction<T> txAction) {
		if (txAction instanceof QueueableAction) {
			return hasAnyEffect((QueueableAction) txAction, this);
		} else {
			return true;
		}
	}

	/**
	 * Walks getChildren depth-first from db and returns true as soon as any ConfiguredDB reports
	 * an effect. If the tree holds no ConfiguredDB, the action is dropped.
	 */
	private <T> boolean hasAnyEffect(QueueableAction txAction, IDatabase db) {
		if (db instanceof ConfiguredDB) {
			if (((ConfiguredDB) db).hasAnyEffect(txAction)) {
				return true;
			}
		}
		for (IDatabase child : db.getChildren()) {
			if (hasAnyEffect(txAction, child)) {
				return true;
			}
		}
		return false;
	}

	private <T> void doAsync(@NotNull Action action) {
		inner.doInTx(action.schema, action.write, action.sql, action.txAction);
	}

	@Override
	@NotNull
	public String transformH2Query(@NotNull String databaseUrl, @NotNull String h2Query) {
		return inner.transformH2Query(databaseUrl, h2Query);
	}

	private volatile boolean shutdownRequested = false;

	@Override
	@NotNull
	public Collection<IDatabase> getChildren() {
		return Collections.singleton(inner);
	}

	@Override
	public void shutdown() {
		// The worker sees the flag only after finishing its current action, and anything still
		// queued stays in the list.
		shutdownRequested = true;
		synchronized (queue) {
			queue.notifyAll();
		}
		inner.shutdown();
	}

	@Override
	public void start() throws SQLException {
		inner.start();
	}

	/**
	 * A queue entry that holds the four doInTx arguments so the call can be replayed on inner
	 * later. Because it is Serializable, its non-transient fields, including txAction, are
	 * serialized along with it.
	 */
	private static class Action implements Serializable {

		private static final long serialVersionUID = 2396682073723981135L;
		@Nullable
		private final String schema;
		private final boolean write;
		@Nullable
		private final String sql;
		@NotNull
		private final ITxAction<? extends Object> txAction;

		public Action(@Nullable String schema, boolean write, @Nullable String sql, @NotNull ITxAction<? extends Object> txAction) {
			this.schema = schema;
			this.write = write;
			this.sql = sql;
			this.txAction = txAction;
		}


	}
}
