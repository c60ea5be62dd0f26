/*
 * Runs every transaction on the primary database and, for writes only, repeats it on the external
 * one with the same arguments, returning the primary result. Queries are transformed by the
 * primary alone. Lifecycle calls go to both databases, primary first.
 */
package com.cydevia.platform.sql.internal.runtime;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompositeDB implements IDatabase {

	@NotNull
	private final IDatabase our;
	@NotNull
	private final IDatabase external;

	public CompositeDB(@NotNull IDatabase our, @NotNull IDatabase external) {
		this.our = our;
		this.external = external;
	}

	@Override
	@Nullable
	public <T> T doInTx(@Nullable String structName, boolean write, @Nullable String reason, @NotNull ITxAction<T> txAction) {
		// If the primary throws, the external database is never called.
		T result = our.doInTx(structName, write, reason, txAction);
		if (write) {
			external.doInTx(structName, write, reason, txAction);
		}
		return result;
	}

	@Override
	@NotNull
	public String transformH2Query(@NotNull String structName, @NotNull String reason) {
		return our.transformH2Query(structName, reason);
	}

	@Override
	@NotNull
	public Collection<IDatabase> getChildren() {
		return Arrays.asList(our, external);
	}

	@Override
	public void shutdown() {
		our.shutdown();
		external.shutdown();
	}

	@Override
	public void start() throws SQLException {
		our.start();
		external.start();
	}
}
