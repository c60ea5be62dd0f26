/*
 * Wraps a database so each delegated call runs inside a DBConfigContext built from this database's
 * configuration. The try-with-resources closes the context after the call, even when the call
 * throws. shutdown and getChildren run without the context. The baseline and read-only search
 * operations need the wrapped database to implement IInternalDatabase and otherwise throw
 * UnsupportedOperationException. AsyncDB calls hasAnyEffect to decide whether to queue an action.
 */
package com.cydevia.platform.sql.internal.runtime;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.sql.internal.def.DBConfigContext;
import com.cydevia.platform.sql.internal.def.DatabaseConfig;
import com.cydevia.platform.sql.internal.runtime.txactions.QueueableAction;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfiguredDB implements IInternalDatabase {

	@NotNull
	private final IDatabase inner;
	@NotNull
	private final DatabaseConfig config;

	public ConfiguredDB(@NotNull IDatabase inner, @NotNull DatabaseConfig config) {
		this.inner = inner;
		this.config = config;
	}

	@Override
	@Nullable
	public <T> T doInTx(@Nullable String schema, boolean write, @Nullable String sql, @NotNull ITxAction<T> txAction) {
		try (DBConfigContext context = new DBConfigContext(this.config)) {
			return this.inner.doInTx(schema, write, sql, txAction);
		}
	}

	@Override
	@Nullable
	public <T> T searchReadOnlyDS(@Nullable DataSource ds, @Nullable String sql, @NotNull ITxAction<T> txAction) {
		// The type check runs before any context is opened, so an unsupported inner never sees the
		// configuration.
		if (this.inner instanceof IInternalDatabase) {
			try (DBConfigContext context = new DBConfigContext(this.config)) {
				return ((IInternalDatabase) this.inner).searchReadOnlyDS(ds, sql, txAction);
			}
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void createBaselineSchema(long baseline) {
		if (this.inner instanceof IInternalDatabase) {
			try (DBConfigContext context = new DBConfigContext(this.config)) {
				((IInternalDatabase) this.inner).createBaselineSchema(baseline);
			}
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void deleteBaselineSchema(long baseline) {
		if (this.inner instanceof IInternalDatabase) {
			try (DBConfigContext context = new DBConfigContext(this.config)) {
				((IInternalDatabase) this.inner).deleteBaselineSchema(baseline);
			}
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	@NotNull
	public String transformH2Query(@NotNull String databaseUrl, @NotNull String h2Query) {
		try (DBConfigContext context = new DBConfigContext(this.config)) {
			return ObjectUtils.notNull(this.inner.transformH2Query(databaseUrl, h2Query));
		}
	}

	@Override
	@NotNull
	public Collection<IDatabase> getChildren() {
		return Collections.singleton(this.inner);
	}

	/**
	 * The action is asked inside the context so its answer can depend on this configuration.
	 */
	public boolean hasAnyEffect(@NotNull QueueableAction txAction) {
		try (DBConfigContext context = new DBConfigContext(this.config)) {
			return txAction.hasAnyEffect();
		}
	}

	@Override
	public void shutdown() {
		this.inner.shutdown();
	}

	@NotNull
	public DatabaseConfig getConfiguration() {
		return this.config;
	}

	@Override
	public void start() throws SQLException {
		try (DBConfigContext context = new DBConfigContext(this.config)) {
			this.inner.start();
		}
	}
}
