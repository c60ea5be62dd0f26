/*
 * Repairs a PostgreSQL query after a "must appear in the GROUP BY clause" error. The column is
 * taken from the quoted part of the message. Each bare, unbracketed occurrence between a SELECT
 * and its FROM is wrapped as (array_agg(column))[1]. If none qualifies, the column is prepended to
 * the GROUP BY list instead. Keywords are found by whitespace-bounded token search, and on any
 * parse failure an error is logged and the query is returned unchanged.
 */
package com.cydevia.platform.sql.internal.runtime.qt;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MissingColumnInGroupByQueryTransformer {
    private static final Logger log = Logger.getLogger(MissingColumnInGroupByQueryTransformer.class);

    @NotNull
    public String transform(@NotNull String postgreSqlQuery, @NotNull String exMessage) {
        // PostgreSQL exception message:
        //     Column "table_name.column_name" must appear in the GROUP BY clause or be used in an aggregate function
        // Rewrite part of the query like:
        //     [,|select ]table_name.column_name[[ as c_alias],|from]
        // to:
        //     [,|select ](array_agg(table_name.column_name))[1][[ as c_alias],|from]
        String columnName = getColumnNameFromExMessage(exMessage);
        if (columnName == null) {
            log.error("Unable to parse exMessage: " + exMessage);
            return postgreSqlQuery;
        }
        String modifiedQuery = replaceColumnWithAggregate(postgreSqlQuery, columnName);
        if (modifiedQuery == null) {
            log.error("Unable to parse postgreSqlQuery in search for column \"" + columnName + "\", " +
                        "postgreSqlQuery: " + postgreSqlQuery);
            return postgreSqlQuery;
        }
        return modifiedQuery;
    }

    @Nullable
    private String getColumnNameFromExMessage(@NotNull String exMessage) {
        // Takes the text between the first and last double quote, e.g. column "t.b" must appear
        // gives t.b. A message with fewer than two quotes yields null.
        int ix1 = exMessage.indexOf('\"');
        int ix2 = exMessage.lastIndexOf('\"');
        return (ix1 >= 0 && ix2 > ix1) ? exMessage.substring(ix1 + 1, ix2) : null;
    }

    @Nullable
    private String replaceColumnWithAggregate(@NotNull String postgreSqlQuery, @NotNull String columnName) {
        // look for the column name in the postgreSqlQuery
        String loQuery = postgreSqlQuery.toLowerCase();
        columnName = columnName.toLowerCase();
        int ix = loQuery.indexOf(columnName);
        // Matching is case-insensitive. If the qualified name such as t.b is absent, the part
        // after the first dot, b, is tried. Null means neither appears.
        if (ix < 0) {
            // try to find without table alias
            int dot = columnName.indexOf('.');
            if (dot >= 0) {
                columnName = columnName.substring(dot + 1);
            }
            ix = loQuery.indexOf(columnName);
            if (ix < 0)
                return null;    // column not found
        }
        // The scan restarts from the beginning, and the query is lowercased afresh each round
        // because every insertion makes it longer.
        ix = -1;
        String shortColumnName = columnName.substring(columnName.lastIndexOf('.') + 1);
        boolean changed = false;
        while (true) {
            ix = postgreSqlQuery.toLowerCase().indexOf(columnName, ix + 1);
            if (ix < 0) {
                // No occurrence was wrapped, so the column goes into GROUP BY instead.
                if (!changed) {
                    return addColumnToGroupBy(postgreSqlQuery, columnName);     // do fix the GROUP BY clause
                }
                break;
            }
            // Skips hits inside a longer identifier, such as b in tab or b_id. A dot is not a name
            // character, so t.b still matches b.
            if (isPartOfName(postgreSqlQuery, ix, columnName.length()))
                continue;
            // Skips a column directly enclosed by parentheses, ignoring whitespace, as in max( b )
            // or an earlier (array_agg(b)). This keeps a query passed through again from being
            // wrapped twice.
            if (isInBrackets(postgreSqlQuery, ix, columnName.length()))
                continue;
            String prefix = postgreSqlQuery.substring(0, ix);
            String postfix = postgreSqlQuery.substring(ix + columnName.length());
            // Only select-list occurrences are wrapped. Uses after FROM, such as in WHERE or GROUP
            // BY, are left alone.
            if (!isBetweenSelectAndFrom(prefix, postfix))
                continue;
            String insert = "(array_agg(" + columnName + "))[1]";
            // An existing AS alias is kept; otherwise the short name is added so the result column
            // keeps its name. For example, select t.a, t.b from t group by t.a becomes select t.a,
            // (array_agg(t.b))[1] as b from t group by t.a.
            if (!startsWithToken(postfix.toLowerCase(), "as")) {
                insert += " as " + shortColumnName;
            }
            postgreSqlQuery = prefix + insert + postfix;
            // ix now points just past the insertion, so the next search begins in the original
            // postfix.
            ix += insert.length();      // this is where next iteration shall start
            changed = true;
        }
        return postgreSqlQuery;
    }

    private boolean isPartOfName(@NotNull String s, int ix, int len) {
        return (ix > 0 && isNameChar(s.charAt(ix - 1)))
                || (ix + len < s.length() && isNameChar(s.charAt(ix + len)));
    }

    private boolean isNameChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_';
    }

    private boolean isInBrackets(@NotNull String s, int ix, int len) {
        if (charAt(s, ix - 1, true) == '('
                && charAt(s, ix + len, false) == ')')
            return true;
        return false;
    }

    /**
     * Returns the first non-whitespace character from ix in the given direction. A start outside
     * the string gives 0, which never matches a bracket.
     */
    private char charAt(@NotNull String s, int ix, boolean backwards) {
        int x = backwards ? -1 : 1;
        char ch = 0;
        for (int i=ix; i>=0 && i<s.length(); i+=x) {
            ch = s.charAt(i);
            if (!Character.isWhitespace(ch))
                break;
        }
        return ch;
    }

    /**
     * The nearest select before the hit must follow the nearest from before it, and the next from
     * after the hit must precede the next select. With prefix "select a, " and postfix " from t",
     * s=0 and f=-1, then f=1 and s=MAX_VALUE, so the hit counts.
     */
    private boolean isBetweenSelectAndFrom(@NotNull String prefix, @NotNull String postfix) {
        String select = "select";
        String from = "from";
        int s = lastIndexOf(prefix, select);
        int f = lastIndexOf(prefix, from);
        if (f >= s)
            return false;
        s = firstIndexOf(postfix, select);
        f = firstIndexOf(postfix, from);
        if (f >= s)
            return false;
        return true;
    }

    /**
     * Skips occurrences not bounded by whitespace or the string ends. If none is bounded, the
     * result is MAX_VALUE, so "(select" counts as absent.
     */
    private int firstIndexOf(@NotNull String s, @NotNull String token) {
        String lo = s.toLowerCase();
        int ix = lo.indexOf(token);
        while (ix >= 0 && !isToken(s, ix, token.length()))
            ix = lo.indexOf(token, ix + 1);
        if (ix < 0)
            return Integer.MAX_VALUE;
        return ix;
    }

    private int lastIndexOf(@NotNull String s, @NotNull String token) {
        String lo = s.toLowerCase();
        int ix = lo.lastIndexOf(token);
        while (ix >= 0 && !isToken(s, ix, token.length()))
            ix = lo.lastIndexOf(token, ix - 1);
        return ix;
    }

    private boolean isToken(@NotNull String s, int ix, int len) {
        if ((ix == 0 || Character.isWhitespace(s.charAt(ix - 1)))
                && (ix + len >= s.length() || Character.isWhitespace(s.charAt(ix + len))))
            return true;
        return false;
    }

    /**
     * True only when whitespace precedes the token, whitespace follows it and text continues after
     * it. So " as b," matches, but ",b" does not.
     */
    private boolean startsWithToken(@NotNull String s, @NotNull String token) {
        int ix = 0;
        for (; ix<s.length(); ix++)
            if (!Character.isWhitespace(s.charAt(ix)))
                break;
        int ix2 = ix + token.length();
        if (ix > 0 && ix2 < s.length() && Character.isWhitespace(s.charAt(ix2))
                && s.substring(ix, ix2).equals(token))
            return true;
        return false;
    }

    @Nullable
    private String addColumnToGroupBy(@NotNull String postgreSqlQuery, @NotNull String columnName) {
        String groupBy = "group by";
        // Because the token contains one space, only the single-spaced form is found. MAX_VALUE
        // means there is none, and null is returned.
        int ix = firstIndexOf(postgreSqlQuery, groupBy);
        if (ix < 0 || ix == Integer.MAX_VALUE) {
            return null;
        }
        // For example, ... group by t.a becomes ... group by t.b, t.a.
        ix += groupBy.length() + 1;     // after the clause plus one space
        String prefix = postgreSqlQuery.substring(0, ix);
        String postfix = postgreSqlQuery.substring(ix);
        String insert = columnName + ", ";
        return prefix + insert + postfix;
    }
}
