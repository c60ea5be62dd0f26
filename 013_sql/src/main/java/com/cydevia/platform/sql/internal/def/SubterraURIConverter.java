/*
 * Converts platform URIs to the values stored in the SQL columns and back. Without a URI table the
 * value is the URI string itself; with one, the URI text is interned to a numeric id through the
 * table and packed with its revision into one long, the revision in the top BITS_REV bits. Struct
 * keys may also carry a trailing "_N" index, kept apart in a StructPKValue and read back from a
 * two-field composite value.
 */
package com.cydevia.platform.sql.internal.def;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.subterra.base.SubterraURI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.postgresql.util.PGobject;

public class SubterraURIConverter {

    /**
     * Pair of packed id and struct index for a struct key such as "P1_5", where 5 is the index.
     */
    public static class StructPKValue {
        public StructPKValue(long pk, int ix) {
            this.pk = pk;
            this.ix = ix;
        }
        
        public final long pk;
        public final int ix;
    }
    
    /**
     * Bit split comes from the database configuration; with 16 revision bits, ids get 48 bits and
     * revision 3 with id 10 packs to (3 << 48) | 10.
     */
    public static final int BITS_REV = Configuration.getInstance().database().numOfBitsForRevision();
    private static final long MAX_REV = (1L << BITS_REV) - 1;
    public static final int BITS_ID = 64 - BITS_REV;
    private static final long MAX_ID = (1L << BITS_ID) - 1;
    
    @Nullable
    private final SubterraURITable uriTable;
    
    public SubterraURIConverter(@Nullable SubterraURITable uriTable) {
        this.uriTable = uriTable;
    }
    
    public boolean useStringPKs() {
        return uriTable == null;
    }
    
    @NotNull
    public Object uriToValue(@NotNull SubterraURI uri, boolean removeRevision, boolean isStructPK) {
        String s = uri.toString();
        // Drops only the last "%rev" suffix and only when asked.
        int ix = removeRevision ? s.lastIndexOf('%') : -1;
        s = ix >= 0 ? s.substring(0, ix) : s;
        
        if (uriTable == null) {
            return s;
        }
        
        // Any remaining "%" suffix that parses as a number becomes the packed revision; otherwise
        // the text is kept whole.
        ix = s.lastIndexOf('%');
        long rev = 0;
        if (ix >= 0) {
            try {
                rev = Long.parseLong(s.substring(ix + 1));
                s = s.substring(0, ix);
            } catch (NumberFormatException e) { /* we just don't remove revision then */ }
        }
        
        if (rev > MAX_REV) {
            throw new IllegalArgumentException("Revision too big, uri: " + uri + ", max: " + MAX_REV);
        }
        
        // For struct keys a numeric suffix after the last '_' is split off as the index and only
        // the prefix is interned.
        if (isStructPK) {
            ix = s.lastIndexOf('_');
            if (ix >= 0) {
                try {
                    int pkix = Integer.parseInt(s.substring(ix + 1));
                    s = s.substring(0, ix);
                    return new StructPKValue(addIfNotExists(s, rev), pkix);
                } catch (NumberFormatException e) { /* no struct index, keep the whole string then */ }
            }
        }
        
        return addIfNotExists(s, rev);
    }

    private long addIfNotExists(@NotNull String s, long rev) {
        long id = ObjectUtils.notNull(uriTable).addIfNotExists(s);
        if (id > MAX_ID) {
            throw new IllegalStateException("ID overflow, id: " + id + ", s: " + s + ", max: " + MAX_ID);
        }
        return (rev << BITS_ID) | id;
    }
    
    @NotNull
    public SubterraURI valueToUri(@NotNull Object value) {
        String s;
        if (uriTable != null) {
            long lon;
            int pkix = 0;
            if (value instanceof PGobject) {
                String v = ((PGobject) value).getValue();
                // Composite text such as "(123,5)" is stripped of its parentheses and split at the
                // comma into packed long and index.
                v = v.substring(1, v.length() - 1);
                int ix = v.indexOf(',');
                lon = Long.parseLong(v.substring(0, ix));
                pkix = Integer.parseInt(v.substring(ix + 1));
            } else {
                lon = (long) value;
            }
            // Unsigned shift, so a revision filling the top bit still comes back non-negative.
            long rev = lon >>> BITS_ID;
            long id = lon & MAX_ID;
            s = ObjectUtils.notNull(uriTable).get(id);
            if (pkix > 0) {
                s += "_" + pkix;
            }
            if (rev > 0) {
                s += '%' + Long.toString(rev);
            }
        } else {
            s = (String) value;
        }
        return SubterraURI.fromString(s);
    }
    
}
