/*
 * Holds a DatabaseConfig as a ThreadValueContext value keyed by this class; getExternalConfig
 * returns it, or DatabaseConfig.H2 when no value is set.
 */
package com.cydevia.platform.sql.internal.def;

import com.cydevia.core.util.threads.ThreadValueContext;

import org.jetbrains.annotations.NotNull;

public class DBConfigContext extends ThreadValueContext<DatabaseConfig> {
    @NotNull
    private static final Class CTX_ID = DBConfigContext.class;
    
    public DBConfigContext(@NotNull DatabaseConfig config) {
        super(config);
    }
    
    @NotNull
    public static DatabaseConfig getExternalConfig() {
        DatabaseConfig config = (DatabaseConfig) getContextValue(CTX_ID);
        
        return config != null ? config : DatabaseConfig.H2;
    }
}
