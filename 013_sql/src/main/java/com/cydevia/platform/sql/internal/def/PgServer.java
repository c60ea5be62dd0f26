/*
 * Wraps an optional H2 Server that speaks the PostgreSQL protocol and reports its URL, port and
 * host. init makes a PgServerThread that has no socket by reflection, stores the given connection
 * in its conn field and calls initDb on it, so the structures that thread needs are set up on that
 * connection. init does nothing when no server was given. The getters dereference the server
 * directly, so they need a non-null one.
 */
package com.cydevia.platform.sql.internal.def;

import com.cydevia.core.util.ObjectUtils;

import java.lang.reflect.Constructor;
import java.net.Socket;
import java.sql.Connection;

import org.apache.log4j.Logger;
import org.h2.server.pg.PgServerThread;
import org.h2.tools.Server;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PgServer {

	private static final Logger log = Logger.getLogger(PgServer.class);

	private final Server pgServer;

	public PgServer(@Nullable Server pgServer) {
		this.pgServer = pgServer;
	}

	/**
	 * init the PG server: create the bouchon pg server thread, supply the
	 * internal connection and init the thread which will initialize the data
	 * structures used
	 * 
	 * @param conn the internal connection
	 */
	@SuppressWarnings("unchecked")
	public void init(@NotNull Connection conn) {
		if (pgServer == null) {
			return;
		}
		try {
			org.h2.server.pg.PgServer pgService = (org.h2.server.pg.PgServer)pgServer.getService();
			if(pgService == null) {
				throw new IllegalStateException("PG server does not contain the service");
			}
			
			Constructor<PgServerThread> ctor = PgServerThread.class.getDeclaredConstructor(Socket.class,
					pgService.getClass());
			PgServerThread thread;

			// Accessibility is restored in the finally block, even when construction fails.
			boolean accessible = ctor.isAccessible();
			try {
				ctor.setAccessible(true);

				// No socket is passed because the thread only serves the initDb call below and is
				// not started here.
				thread = ctor.newInstance(null, pgService);
			} finally {
				ctor.setAccessible(accessible);
			}

			ObjectUtils.setValue(thread, "conn", conn);
			ObjectUtils.invokeMethod(PgServerThread.class, thread, "initDb");
		} catch (Exception ex) {
			// Failures are logged and not rethrown, so the caller goes on without initialized PG
			// structures.
			log.error("Unable to initialize PG server", ex);
		}
	}

	@NotNull
	public String getURL() {
		return pgServer.getURL();
	}

	public int getPort() {
		return pgServer.getPort();
	}

	@NotNull
	public String getHost() {
		String hp = pgServer.getURL().substring("pg://".length());
		return hp.substring(0, hp.indexOf(":"));
	}

}
