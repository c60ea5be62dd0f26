package com.cydevia.platform.persistence;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Provides functionality to create complex search queries easily.
 */
public interface IQueryHelper
{	
    /**
     * Sub based query, this is a query using a sql query as search condition.
     */
    @NotNull
    public static final String FIELD_SQL = "SQL";
    
    /**
     * Querying if the field has a (non-emtpy) value or not
     */
    public static final String HAS_VALUE = "HAS_VALUE";

    /**
     * Deprecated marker for an unassigned value. New queries should express emptiness with IS
     * EMPTY, as the note beside the annotation says, or use HAS_VALUE for the opposite test.
     */
    @Deprecated /* use IS EMPTY */
    public static final String UNASSIGNED_VALUE = "######NULL";
    
    /**
     * Deprecated field name that pairs with IS_LOCAL_TRUE and IS_LOCAL_FALSE below. No replacement
     * is named here, so existing queries that use it must keep the exact spelling.
     */
    @Deprecated
    public static final String FIELD_IS_LOCAL = "IS_LOCAL";
    /**
     * Deprecated true value for FIELD_IS_LOCAL. Given fieldQuery's id:value form,
     * fieldQuery(FIELD_IS_LOCAL, IS_LOCAL_TRUE) builds IS_LOCAL:true.
     */
    @Deprecated
    public static final String IS_LOCAL_TRUE = "true";
    /**
     * Deprecated false value for FIELD_IS_LOCAL, which gives IS_LOCAL:false in the same id:value
     * form.
     */
    @Deprecated
    public static final String IS_LOCAL_FALSE = "false";
    
    /** query matching all */
    public static final String ALL_QUERY = "*:*";
    
    /**
     * Combine two queries by AND, if one of them is null then
     * the other is returned
     * @param query1 the search query
     * @param query2 the search query
     * @return the combined query. If query1 and query2 are null then null is
     * returned
     */
    public String andQuery(String query1, String query2);
    
    /**
     * Combine two queries by OR, see andQuery()
     * @param query1 the search query
     * @param query2 the search query
     * @return the combined query
     */
    public String orQuery(String query1, String query2);
    
    /**
     * Escapes a query part by backslash, this should be called on
     * each value of an IN query. Characters are already escaped
     */
    public String escapeQueryPart(String queryPart);
    
    /**
     * Escaping of query part for sql, this should be called on
     * each value of an IN query. Characters are already escaped
     */
    @NotNull
    public String escapeQueryForSQL(@NotNull String queryPart);
    
    /**
     * Creates a query for an id and value, that is "id:value",
     * only id and value are escaped
     * @param id the id, may be null to query an id independent
     * value
     * @param value the value
     * @return the query
     */
    public String fieldQuery(String id, String value);
    
    /** 
     * Formats a date only parameter producing a lucene date value
     * @param date the timestamp, null returns <code>NULL</code>. This
     * has to be specified in UTC and will formated to UTC.
     * @return the lucene date string 
     */
    public String formatDateOnly(Date date);
    
    /** 
     * Formats a date parameter producing a lucene date value
     * @param date the timestamp, null returns <code>NULL</code>. This
     * has to be specified in UTC and will formated to UTC.
     * @return the lucene date string 
     */
    public String formatDate(Date date);
    
    /**
     * Creates a date query FROM - TO from the given dates.
     * @param fromTimestamp the from value, null means unspecified lower limit,
     * note that this is actually 1970
     * @param toTimestamp the to value, null means unspecified upper limit, note
     * that this is actually 2050
     */
    public String fromToDateOnlyQuery(Date fromTimestamp, Date toTimestamp);
    
    /**
     * Replaces keywords in the query to a corresponding query.
     * Following keywords are supported:
     * <ul>
     * <li>$ME - replaced with the current user's name</li>
     * <li>$TODAY - replaced with a date corresponding to now, example Convert CurrentUTC date to your local date and then to UTC date, the by default the date time set on 00:00:00
     * <li>$MONTH_START - the begin of the actual month
     * <li>$MONTH_END - the end of the actual month
     * <li>$YEAR_START - the begin of the actual year
     * <li>$YEAR_END - the end of the actual year
     * <li>$MONTH - replaced with a year and a month in format YYYY-MM
     * <li>$START - the maximum end date (supported by lucene)
     * <li>$END - the minimum end date (supported by lucene)
     * <li>$ANY_USER - any user
     * </ul>
     * <p>See also the implementation of {@link ConfigurationService}
     * that allows to add own Keyword Resolvers
     * @param query the query
     * @return the new query, if expanding would result in an empty query, "*:*" is returned
     */
    public String expandKeywords(String query);
    
    /**
     * Negates a query string. It takes into account if the query contains scope.
     * <br>For example <code>"work item and HISTORY INSIDE (+NOT cydeviaStatus:rejected)"</code>
     * becomes <code>"work item and NOT (HISTORY INSIDE (+cydeviaStatus:rejected))"</code>
     * @param query the query to negate
     * @return the negated query
     */
    @NotNull
    public String negateQuery(@NotNull String query);

}
