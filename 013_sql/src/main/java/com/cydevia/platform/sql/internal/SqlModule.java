/*
 * Guice module that builds the platform's head and history databases at startup and binds the
 * result. configure first resolves the PostgreSQL URLs through PgConnection and starts the H2
 * servers through PgServerInfo. It then picks PostgreSQL or H2 for head and for history from the
 * URL prefix, may pair both in a composite, and adds any external database. The static helpers
 * read prefixed system properties, locate the database folder and build pooled H2 data sources,
 * and PgConnection and PgServerInfo use them as well.
 */
package com.cydevia.platform.sql.internal;

import com.google.inject.AbstractModule;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.IDatabaseConfiguration;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.Contributions;
import com.cydevia.platform.guice.internal.PlatformInitializer;
import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.platform.sql.internal.def.ColumnDef;
import com.cydevia.platform.sql.internal.def.DBDef;
import com.cydevia.platform.sql.internal.def.DatabaseConfig;
import com.cydevia.platform.sql.internal.def.PgDblink;
import com.cydevia.platform.sql.internal.runtime.CompositeDB;
import com.cydevia.platform.sql.internal.runtime.ConfiguredDB;
import com.cydevia.platform.sql.internal.runtime.IDatabase;
import com.cydevia.platform.sql.internal.runtime.IInternalDatabase;
import com.cydevia.platform.sql.internal.runtime.InternalCompositeDB;
import com.cydevia.platform.sql.internal.runtime.InternalH2DB;
import com.cydevia.platform.sql.internal.runtime.InternalPGDB;
import com.cydevia.subterra.index.IDb;

import java.io.File;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcConnectionPool;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlModule extends AbstractModule {

	@NotNull
	private static final Logger log = Logger.getLogger(SqlModule.class);

	@NotNull
	public static final String DB_NAME_HISTORY = "cydevia_history";

	@NotNull
	public static final String DB_NAME = "cydevia";

	@NotNull
	public static final String PROPERTY_PREFIX = "com.cydevia.platform.sql.";

	@NotNull
	private static final String WORKDIR_PROP = "workDir";

	@NotNull
	private static final String DB_FOLDER_NAME = "database";

	@NotNull
	private static final String URL_PREFIX_H2 = "jdbc:h2:";

	@NotNull
	private static final String URL_PREFIX_PG = "jdbc:postgresql:";

	@NotNull
	public static final String USE_BOTH_DBS = PROPERTY_PREFIX + "useH2AndPostgres";

	@NotNull
	public static final String H2_OPTIONS = "MULTI_THREADED=TRUE;" + // multi-threaded
			"MODE=PostgreSQL;" + // PostgreSQL compatibility mode
			"DB_CLOSE_ON_EXIT=FALSE;" + // closed by the program's shutdown hook (DBDef.shutdown), not by H2's
			"LOCK_TIMEOUT=1800000;" + // increase lock timeout to 30 minutes
			"MAX_COMPACT_TIME=10000"; // allow more time to compress on close

	/**
	 * Read once when the class loads and shared by the static helpers and, through
	 * getConfiguration, by PgServerInfo.
	 */
	@NotNull
	private static final IDatabaseConfiguration configuration = Configuration.getInstance().database();

	/**
	 * Every name is taken under PROPERTY_PREFIX: getProperty("x", "d") reads PROPERTY_PREFIX + "x"
	 * and returns "d" when that property is missing, empty or only whitespace.
	 */
	@Nullable
	public static String getProperty(@NotNull String property, @Nullable String defaultValue) {
		String value = StringUtils.getNullIfEmptyTrimmed(System.getProperty(PROPERTY_PREFIX + property));
		return value != null ? value : defaultValue;
	}

	@NotNull
	public static IDatabaseConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * The folder "database" under the workDir system property, or under the current directory when
	 * it is unset; workDir=/opt/w gives /opt/w/database.
	 */
	public static File getDatabaseDir() {
		return new File(new File(System.getProperty(WORKDIR_PROP, ".")), DB_FOLDER_NAME);
	}

	/**
	 * Plain prefix test: any string starting with jdbc:postgresql: counts, and null does not.
	 */
	public static boolean isPG(@Nullable String serverURL) {
		if ((serverURL != null) && serverURL.startsWith(URL_PREFIX_PG)) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a JdbcConnectionPool that always opens dbName in getDatabaseDir by file path.
	 * serverURL only serves to log the database's URL through the TCP server and to return it in
	 * outsideUrlRef[0].
	 */
	@NotNull
	public static DataSource createH2DataSource(@Nullable String serverURL, @NotNull String dbName,
			boolean logUrl, @NotNull String user, @NotNull String passwd, @Nullable String[] outsideUrlRef) {

		String dbFile = new File(getDatabaseDir(), dbName).getAbsolutePath();

		if (logUrl && serverURL != null) {
			String outsideUrl = URL_PREFIX_H2 + serverURL + "/" + dbFile;
			log.info("JDBC url of database '" + dbName + "' is: " + outsideUrl);
			if (outsideUrlRef != null) {
				outsideUrlRef[0] = outsideUrl;
			}
		}

		String dbUrl = URL_PREFIX_H2 + "//" + dbFile;
		// Only the admin login adds the options, so pools for other users connect with the bare
		// file URL. For example, with mvStore off the admin URL ends in
		// ";MV_STORE=FALSE;MULTI_THREADED=TRUE;...".
		if ("admin".equals(user)) {
			boolean mvstore = configuration.mvStore();

			dbUrl += ((mvstore) ? "" : ";MV_STORE=FALSE") + ";" + H2_OPTIONS;
		}

		return JdbcConnectionPool.create(dbUrl, user, passwd);
	}

	@Override
	protected void configure() {
		log.info("Initializing database...");
		MeasureTime mt = new MeasureTime();
		// May throw StartupException for a bad internalPG value, which ends configure before any
		// server is started.
		PgConnection pgConnection = new PgConnection();
		PgServerInfo pg = new PgServerInfo(pgConnection.getHeadUrl());
		// Non-null only for a PostgreSQL head with a running PG-protocol server. It is passed to
		// the PostgreSQL databases for fulltext queries.
		IInternalDatabase h2FullText = pg.start();

		boolean useBothDBs = SqlModule.getConfiguration().useBothDBs();
		IDatabase headDB;
		@Nullable
		DataSource headReadOnly;
		// With useBothDBs an H2 head is created as well and combined with the PostgreSQL one in an
		// InternalCompositeDB, which gets a read-only source for each side.
		if (pgConnection.isHeadUrlPG()) {
			headReadOnly = pgConnection.getHeadReadOnlyDataSource();
			headDB = createPostgresHeadDB(pgConnection.getHeadDataSource(), h2FullText, pg.getDbLink());
			if (useBothDBs) {
				headDB = new InternalCompositeDB((IInternalDatabase) createH2DB(pg, true), (IInternalDatabase) headDB,
						headReadOnly,
						createH2DataSource(pg.getServerUrl(), DB_NAME, false, "cydevia_readonly",
								Credentials.RO_USER_PASSWD, (String[]) null));
			}
		} else {
			// Without PostgreSQL, the read-only head source is an H2 pool on the same file, logged
			// in as the read-only user.
			headReadOnly = createH2DataSource(pg.getServerUrl(), DB_NAME, false, "cydevia_readonly",
					Credentials.RO_USER_PASSWD, (String[]) null);
			headDB = createH2DB(pg, true);
		}

		IDatabase historyDB;
		if (pgConnection.isHistoricalUrlPG()) {
			// This regular history pool serves both as the PostgreSQL database's source and as the
			// composite's read-only source.
			DataSource historyReadOnly = pgConnection.getHistoryDataSource();
			historyDB = createPostgresHistoryDB(historyReadOnly, h2FullText, pg.getDbLink());

			if (useBothDBs) {
				historyDB = new InternalCompositeDB((IInternalDatabase) createH2DB(pg, false),
						(IInternalDatabase) historyDB, historyReadOnly,
						createH2DataSource(pg.getServerUrl(), DB_NAME_HISTORY, false,
								"cydevia_readonly", Credentials.RO_USER_PASSWD, (String[]) null));
			}
		} else {
			historyDB = createH2DB(pg, false);
		}

		// External databases are added last, so each CompositeDB wraps the internal database,
		// including any InternalCompositeDB.
		IDatabase ext = ExternalDBHandler.getExternalDatabase(false);
		if (ext != null) {
			historyDB = new CompositeDB(historyDB, ext);
		}

		ext = ExternalDBHandler.getExternalDatabase(true);
		if (ext != null) {
			headDB = new CompositeDB(headDB, ext);
		}

		// The same DBDef is bound both as a PlatformInitializer contribution and as IDb.
		DBDef db = new DBDef(historyDB, headDB, headReadOnly);
		Contributions<PlatformInitializer> contrib = new Contributions<>(binder(),
				PlatformInitializer.class);
		contrib.addBinding().toInstance(db);
		bind(IDb.class).toInstance(db);
		log.info("Initializing database finished" + mt);
		// The hooks are registered only when the platform is up; otherwise the databases are not
		// shut down and the varchar sizes are never logged.
		if (PlatformContext.isInitialized()) {
			((IShutdownService) PlatformContext.getPlatform().lookupService(IShutdownService.class))
					.registerShutdownHook(new Runnable() {
						@Override
						public void run() {
							db.shutdown();
						}
					});
			((IShutdownService) PlatformContext.getPlatform().lookupService(IShutdownService.class))
					.registerShutdownHook(new Runnable() {
						@Override
						public void run() {
							ColumnDef.logMaxVarcharSizes();
						}
					});
		}
	}

	@NotNull
	private IDatabase createPostgresHeadDB(@NotNull DataSource ds, @Nullable IInternalDatabase h2FullTextPg, @Nullable PgDblink dbLink) {
		return new ConfiguredDB(new InternalPGDB(ds, h2FullTextPg, dbLink), DatabaseConfig.PG_HEAD);

	}

	@NotNull
	private IDatabase createPostgresHistoryDB(@NotNull DataSource ds, @Nullable IInternalDatabase h2FullTextPg, @Nullable PgDblink dbLink) {
		return new ConfiguredDB(new InternalPGDB(ds, h2FullTextPg, dbLink), DatabaseConfig.PG_HISTORICAL);
	}

	/**
	 * Each H2 database gets a pool logged in as admin, so the H2 options apply, and its TCP URL is
	 * logged. pg.init then reruns the PG-protocol server setup on this database and replaces the
	 * PgServer that PgServerInfo holds.
	 */
	@NotNull
	private IDatabase createH2DB(@NotNull PgServerInfo pg, boolean isHead) {
		String[] outsideUrlRef = new String[1];
		DataSource historyDS = createH2DataSource(pg.getServerUrl(), isHead ? DB_NAME : DB_NAME_HISTORY, true,
				"admin", Credentials.ADMIN_USER_PASSWD, outsideUrlRef);

		IDatabase db = new InternalH2DB(historyDS, isHead);
		pg.init(historyDS);
		return db;

	}

}
