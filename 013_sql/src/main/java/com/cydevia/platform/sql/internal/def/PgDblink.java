/*
 * Builds four PostgreSQL CREATE OR REPLACE FUNCTION statements in schema CYDEVIA, each a plpgsql
 * table function that forwards its arguments through dblink to an H2 full-text function and
 * returns the C_PK column it yields. getLuceneFunctionsStatements chooses the key column type,
 * then each statement is made by filling FCT_STATEMENT, whose dblink call combines
 * getDBLinkConfiguration's connection string with a remote select text. The H2 side is reached at
 * the host and port of the PgServer given to the constructor. The statements are only returned
 * here; the caller must execute them.
 */
package com.cydevia.platform.sql.internal.def;

import com.cydevia.platform.sql.internal.Credentials;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PgDblink {
	private final PgServer pgServer;
	private final String h2DbName;
	private final String password;

	/**
	 * Parameters are read positionally as $1, $2 and $3 in the remote select; the limited variant
	 * adds $4.
	 */
	private static final String PARAMETER_DEF = "(index varchar, query varchar, sorting varchar)";
	private static final String PARAMETER_DEF_LIMITED = "(index varchar, query varchar, sorting varchar, l integer)";

	/**
	 * Format slots in order are function name, parameter list, result column type, dblink call,
	 * and the column type of the dblink record. %% gives a literal % for RAISE. crt_schema
	 * captures the caller's search_path so it can be passed to the remote function as its last
	 * argument.
	 */
	private static final String FCT_STATEMENT = "CREATE OR REPLACE FUNCTION CYDEVIA.%s%s "
			+ "returns table(C_PK %s) as $$\n"
			+ "DECLARE\n"
			+ "crt_schema text;\n" + "BEGIN\n" + "show search_path into crt_schema;\n" + "return query\n"
			+ "SELECT WI.CPK FROM %s AS WI(CPK %s);\n"
			+ "EXCEPTION\n"
			+ "WHEN others THEN\n"
			+ " RAISE EXCEPTION 'The following error occurred during execution on pg server: (SQL State) %% : %%',"
			+ "SQLSTATE,SQLERRM USING HINT = 'Please contact your Administrator. See PostgreSQL logs for more details.';\n"
			+ "END;\n" + "$$ language 'plpgsql';";

	public PgDblink(@NotNull PgServer pgServer, @NotNull String h2DbName) {
		this.pgServer = pgServer;
		// The replacement yields a backslash before each space, so "my db" becomes "my\ db" and
		// stays one value in the space-separated connection string.
		this.h2DbName = h2DbName.replaceAll(" ", "\\\\ ");
		this.password = Credentials.ADMIN_USER_PASSWD.replaceAll(" ", "\\\\ ");
	} 

	@NotNull
	private String getLuceneStatement(@NotNull String fctName, @NotNull String innerFctName,
			@NotNull String returnType, @NotNull String innerReturnType) {
		return String.format(FCT_STATEMENT, fctName, PARAMETER_DEF, returnType,
				getLuceneDbLinkSelect(innerFctName), innerReturnType);
	}

	@NotNull
	private String getLuceneLimitedStatement(@NotNull String fctName, @NotNull String innerFctName,
			@NotNull String returnType, @NotNull String innerReturnType) {
		return String.format(FCT_STATEMENT, fctName, PARAMETER_DEF_LIMITED, returnType,
				getLuceneLimitedDbLinkSelect(innerFctName), innerReturnType);
	}

	@NotNull
	private String getDBLinkConfiguration() {
		StringBuilder sb = new StringBuilder();
		// H2 settings follow the database name after semicolons, so they travel inside the dbname
		// value. The trailing "'," closes the connection literal and leaves the dblink argument
		// list open for the query.
		sb.append("public.dblink('").append("dbname=").append(h2DbName).append(";").
				append("MULTI_THREADED=TRUE;MODE=PostgreSQL;LOCK_TIMEOUT=1800000;MAX_COMPACT_TIME=10000").
				append(" port=").append(pgServer.getPort()).
				append(" host=").append(pgServer.getHost()).
				append(" user=").append("admin").
				append(" password=").append(password).
				append("',");
		return sb.toString();
	}

	@NotNull
	private String getLuceneDbLinkSelect(@NotNull String innerFctName) {
		StringBuilder sb = new StringBuilder();
		sb.append(getDBLinkConfiguration());
		// The remote call is built at run time in SQL: replace doubles quotes in $1 to $3, so
		// O'Neil is sent as 'O''Neil'. A null $3 is sent as unquoted NULL. -1 fills the limit
		// argument, and the final ')' closes the dblink call.
		sb.append(String.format("\n'select C_PK from %s('''||replace($1, '''', '''''')||''', '''||replace($2, '''', '''''')||''', '||"
				+ "case when $3 is null then 'NULL' else ''''||replace($3, '''', '''''')||'''' end"
				+ "||',-1, '''||crt_schema||''')')", innerFctName));
		return sb.toString();
	}

	@NotNull
	private String getLuceneLimitedDbLinkSelect(@NotNull String innerFctName) {
		StringBuilder sb = new StringBuilder();
		sb.append(getDBLinkConfiguration());
		// Same as the unlimited select, except that $4 is sent quoted in place of -1.
		sb.append(String.format("\n'select C_PK from %s('''||replace($1, '''', '''''')||''', '''||replace($2, '''', '''''')||''', '||"
				+ "case when $3 is null then 'NULL' else ''''||replace($3, '''', '''''')||'''' end"
				+ "||','''||$4||''', '''||crt_schema||''')')", innerFctName));
		return sb.toString();
	}

	@NotNull
	public List<String> getLuceneFunctionsStatements() {
		boolean useStringPKs = DBDef.INSTANCE.getUriConverter().useStringPKs();
		// Despite their names, both variables hold bigint when numeric keys are used. varchar256
		// types the dblink record column.
		String varchar = useStringPKs ? "varchar" : "bigint";
		String varchar256 = useStringPKs ? "varchar(256)" : "bigint";
		List<String> createStatements = new ArrayList<String>();
		String h2Lucene = "LUCENE_FULLTEXT_QUERY";
		String h2LuceneWithoutExpansion = h2Lucene + "_WITHOUT_EXPANSION";
		createStatements.add(getLuceneStatement("LUCENE_QUERY", h2Lucene, varchar, varchar256));
		createStatements.add(getLuceneStatement("LUCENE_QUERY_WITHOUT_EXPANSION", h2LuceneWithoutExpansion,
				varchar, varchar256));
		createStatements.add(getLuceneLimitedStatement("LUCENE_QUERY_LIMITED", h2Lucene, varchar, varchar256));
		createStatements.add(getLuceneLimitedStatement("LUCENE_QUERY_LIMITED_WITHOUT_EXPANSION",
				h2LuceneWithoutExpansion, varchar, varchar256));
		return createStatements;
	}

}
