package com.cydevia.platform.sql.internal.runtime;

import com.cydevia.platform.sql.internal.def.ColumnDef;
import com.cydevia.platform.sql.internal.def.SubterraURIConverter;
import com.cydevia.subterra.base.SubterraURI;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * One stored row of a struct table: its key (with revision), revision, deleted flag and values.
 * The values are keyed by feature name in the form a struct is written in (what
 * ColumnDef.getParameterValue gives), without nulls and false booleans, so that StructTable can
 * compare them with the structs of an object.
 */
public class StructRow
{
    private static final int PK_COLUMN = 0;
    private static final int REV_COLUMN = 2;
    private static final int DELETED_COLUMN = 3;
    private static final int FIRST_DATA_COLUMN = 4;

    @NotNull
    public final SubterraURI structPK;

    public final long rev;

    public final boolean deleted;

    @NotNull
    public final Map<String, Object> data;

    private StructRow(@NotNull SubterraURI structPK, long rev, boolean deleted, @NotNull Map<String, Object> data)
    {
        this.structPK = structPK;
        this.rev = rev;
        this.deleted = deleted;
        this.data = data;
    }

    /**
     * Reads the current row; the result set holds one column per column definition, in their order:
     * PK, URI, REV, DELETED, then the values. Of two columns with the same feature (a reference
     * with and without revision) the first one counts, as in StructTable.
     */
    @NotNull
    public static StructRow read(@NotNull List<ColumnDef> columns, @NotNull ResultSet rs, @NotNull SubterraURIConverter converter)
            throws SQLException
    {
        SubterraURI pk = converter.valueToUri(rs.getObject(PK_COLUMN + 1));
        long rev = rs.getLong(REV_COLUMN + 1);
        boolean deleted = rs.getBoolean(DELETED_COLUMN + 1);
        Map<String, Object> data = new LinkedHashMap<>();
        for (int i = FIRST_DATA_COLUMN; i < columns.size(); i++)
        {
            String feature = columns.get(i).getFeatureName();
            if (data.containsKey(feature))
            {
                continue;
            }
            Object value = rs.getObject(i + 1);
            if (value instanceof Clob)
            {
                Clob clob = (Clob) value;
                value = clob.getSubString(1, (int) clob.length());
            }
            if (value != null && !Boolean.FALSE.equals(value))
            {
                data.put(feature, value);
            }
        }
        return new StructRow(pk, rev, deleted, data);
    }
}
