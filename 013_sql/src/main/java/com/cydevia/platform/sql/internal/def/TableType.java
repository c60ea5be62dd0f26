package com.cydevia.platform.sql.internal.def;

public enum TableType {

    PROTO,
    MN,
    CF,
    /**
     * Struct tables get a baseline view joined to their proto table.
     */
    STRUCT,
    ENUM,
    URI,
    // A special table that contains auxiliary information.
    AUX;
}
