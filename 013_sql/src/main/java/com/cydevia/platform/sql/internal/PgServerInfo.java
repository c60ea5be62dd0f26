/*
 * Starts the embedded H2 servers the SQL setup relies on. For a PostgreSQL head it also creates an
 * extra H2 database that answers fulltext queries over the PostgreSQL protocol. start() runs in a
 * fixed order: pin the H2 bind address, start the TCP server, start the PG-protocol server, then
 * create and initialize the fulltext database. The started Server, its URL, and the PgServer and
 * PgDblink objects stay as state. SqlModule reads that state through the getters and changes it
 * through init, which it calls for each of its own H2 databases.
 */
package com.cydevia.platform.sql.internal;

import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.sql.internal.def.DatabaseConfig;
import com.cydevia.platform.sql.internal.def.PgDblink;
import com.cydevia.platform.sql.internal.def.PgServer;
import com.cydevia.platform.sql.internal.runtime.ConfiguredDB;
import com.cydevia.platform.sql.internal.runtime.IInternalDatabase;
import com.cydevia.platform.sql.internal.runtime.InternalH2DB;
import com.cydevia.platform.sql.internal.runtime.log.LoggingConnection;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PgServerInfo {

	/**
	 * URL reported by the H2 TCP server; null when that server failed to start or start() returned
	 * early.
	 */
	private String serverURL;
	/**
	 * PG-protocol server; null when its creation failed, and then init and the fulltext setup do
	 * nothing.
	 */
	private Server server;
	/**
	 * Set only in initPostgresPgServer, after init has set pgServer.
	 */
	private PgDblink dbLink;

	/**
	 * Head database URL. Whether it has the PostgreSQL prefix decides if the fulltext database is
	 * set up.
	 */
	private final String pgUrlHead;
	private static final Logger log = Logger.getLogger(PgServerInfo.class);
	private static final String PG_DB = "PG_LUCENE_FULLTEXT";
	public static final String H2_BIND_ADDRESS_PROPERTY = "h2.bindAddress";

	public static final String LOCAL_ADDRESS = "127.0.0.1"; // localhost
															// interface

	private PgServer pgServer;

	public PgServerInfo(@Nullable String pgUrlHead) {
		this.pgUrlHead = pgUrlHead;

	}

	@Nullable
	public IInternalDatabase start() {
		// Nothing is started when the head is not PostgreSQL and Credentials.EXT_USER_PASSWD is
		// null. The caller then gets null, and the getters keep returning null.
		if (!SqlModule.isPG(pgUrlHead) && Credentials.EXT_USER_PASSWD == null) {
			return null;
		}
		// The bind address goes into the system property before either server is created, so that
		// H2 picks it up.
		setH2LocalBindAddress();
		serverURL = startServer();
		server = startPgServer();
		return initPostgresPgServer();
	}

	@Nullable
	private String startServer() {
		try {
			return startTcpServer();
		} catch (SQLException e) { // NOSONAR to suppress squid international
									// literal
			log.error("Can not run the DB server", e);
			return null;
		}
	}

	@NotNull 
	private String startTcpServer() throws SQLException {
		List<String> params = new ArrayList<>(Arrays.asList("-tcpAllowOthers", "-tcpDaemon", "-ifExists")); // NOSONAR
																											// to
																											// suppress
																											// squid
																											// international
																											// literal
		String tcpPort = SqlModule.getConfiguration().tcpPort();
		// Without a configured port, H2 uses its default TCP port.
		if (tcpPort != null) {
			params.add("-tcpPort");
			params.add(tcpPort);
		}
		Server server = Server.createTcpServer(params.toArray(StringUtils.EMPTY_STRING_ARRAY));
		server.start();
		return server.getURL();
	}

	// server that speaks postgresql protocol that is used to enable cross
	// database queries like the ones in fulltextpostgres
	@Nullable
	private Server startPgServer() {
		List<String> params = new ArrayList<>(Arrays.asList("-pgAllowOthers", "-pgDaemon", "-ifExists")); // NOSONAR
																											// to
																											// suppress
																											// squid
																											// international
																											// literal
		String pgPort = SqlModule.getConfiguration().pgPort();
		if (pgPort != null) {
			params.add("-pgPort");
			params.add(pgPort);
		}
		Server server = null;
		try {
			server = Server.createPgServer(params.toArray(StringUtils.EMPTY_STRING_ARRAY));
			server.start();
			String url = server.getURL();
			log.info("PG server listening on " + url.substring("pg://".length(), url.length()));
		} catch (SQLException sqle) { // NOSONAR to suppress squid
										// international literal
			log.error("Can not run the PG server", sqle);
		}
		return server;
	}

	private void setH2LocalBindAddress() {
		// A missing or blank value counts as unset; an explicit setting from outside is kept.
		if (StringUtils.getNullIfEmptyTrimmed((System.getProperty(H2_BIND_ADDRESS_PROPERTY))) == null) {
			// bind H2 only on localhost interface:
			System.setProperty(H2_BIND_ADDRESS_PROPERTY, LOCAL_ADDRESS);
		}
	}

	private void initiateFullTextPgServer(@NotNull DataSource h2DS) {
		// In case of PG new h2 instance must be created to handle fulltext
		// search queries via pgServer

		try (Connection conn = h2DS.getConnection()) {

			// IF NOT EXISTS lets this run again on a database that already has the alias, and the
			// init method is then called once per start. SQL errors are only logged, so startup
			// goes on without it.
			RunScript.execute(conn, new StringReader(
					"CREATE ALIAS IF NOT EXISTS LUCENE_QUERY_INIT FOR " + "\""
							+ "com.cydevia.platform.sql.internal.fulltext.FullTextLuceneCydevia.init\";"
							+ "CALL LUCENE_QUERY_INIT();"));
		} catch (SQLException sqle) { // NOSONAR to suppress squid
										// international literal
			log.error(sqle.getMessage(), sqle);
		}
	}

	@Nullable
	private IInternalDatabase initPostgresPgServer() {
		// Needs both a PostgreSQL head and a running PG-protocol server; otherwise null is
		// returned and SqlModule gets no fulltext database.
		if (SqlModule.isPG(pgUrlHead) && server != null) {
			// Because the user is "admin", createH2DataSource appends the H2 options to this
			// pool's URL.
			DataSource h2DS = SqlModule.createH2DataSource(null, PG_DB, false, "admin", // NOSONAR
					Credentials.ADMIN_USER_PASSWD, null);
			// init must run first: it sets pgServer, which the PgDblink below is built from.
			init(h2DS);
			initiateFullTextPgServer(h2DS);

			String dbname;
			try {
				// The PgDblink gets the canonical file path with each backslash doubled, e.g.
				// C:\w\database\PG_LUCENE_FULLTEXT becomes C:\\w\\database\\PG_LUCENE_FULLTEXT. An
				// IOException aborts startup as a RuntimeException.
				dbname = new File(SqlModule.getDatabaseDir(), PG_DB).getCanonicalPath();
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
			// replace with double backslash for DBLINK usage in PostgresQL
			dbname = dbname.replace("\\", "\\\\"); // NOSONAR to suppress squid
													// international literal
			dbLink = pgServer != null ? new PgDblink(pgServer, dbname) : null;
			return new ConfiguredDB(new InternalH2DB(h2DS, false), DatabaseConfig.H2);
		}
		return null;
	}

	/**
	 * Package-private because SqlModule.createH2DB also calls it for each H2 database. Each call
	 * replaces pgServer with a new PgServer on the same server and runs its init on a connection
	 * from the given source. dbLink keeps the PgServer it was built with. Does nothing without a
	 * PG-protocol server; SQL errors are only logged.
	 */
	void init(@NotNull DataSource h2DS) {
		if (server != null) {
			pgServer = new PgServer(server);

			try (Connection conn = new LoggingConnection("DB", h2DS.getConnection())) {
				pgServer.init(conn);
			} catch (SQLException sqle) {
				log.error("Error while initializing pg server with h2 datasource " + sqle);
			}
		}
	}

	@Nullable
	public String getServerUrl() {
		return serverURL;
	}

	@Nullable
	public PgDblink getDbLink() {
		return dbLink;
	}

	@Nullable
	public Server getServer() {
		return server;
	}
}
