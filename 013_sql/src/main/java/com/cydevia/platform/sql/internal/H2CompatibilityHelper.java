package com.cydevia.platform.sql.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Helper class for making it possible to run query intended for H2 on PostgreSQL
 */
public class H2CompatibilityHelper {

    public static final String USER_PATTERN = "user";
    public static final String USER_REPLACEMENT = "t_user";
    /**
     * Characters that may precede 'user' for it to be replaced. Position 0 is accepted separately.
     */
    public static final String ACCEPTED_BEFORE = " ,=.";
    public static final List<String> LUCENE_FULLTEXT_KEYWORDS = new ArrayList<>(Arrays.asList("LUCENE_QUERY","LUCENE_QUERY_LIMITED"));
    private static final String WITHOUT_EXPANSION_KEYWORD = "_WITHOUT_EXPANSION";
    private static final Logger log = Logger.getLogger(H2CompatibilityHelper.class);
    /**
     * Applied in list order, each entry working on the previous result. An entry leaves
     * occurrences of other shapes for later entries, e.g. SYSDATE leaves "SYSDATE()".
     */
    private static final List<DbFunction> H2PG_FUNCTIONS = new ArrayList<>(Arrays.asList(
		    new DbFunction("EXTRACT($1 FROM $2)", "EXTRACT($1 FROM $2::timestamp)"),
		    new DbFunction("CURRENT_DATE()", "CURRENT_DATE"),
		    new DbFunction("SYSDATE", "CURRENT_TIMESTAMP"),
		    new DbFunction("SYSDATE()", "CURRENT_TIMESTAMP"),
		    new DbFunction("TODAY", "CURRENT_DATE"),
		    new DbFunction("TODAY()", "CURRENT_DATE"),
		    new DbFunction("CURRENT_TIME()","CURRENT_TIME"),
		    new DbFunction("CURRENT_TIMESTAMP()","CURRENT_TIMESTAMP"),
		    new DbFunction("now($1)", "CURRENT_TIMESTAMP($1)")
		    ));
    private static final String KEYWORD_QUOTES = "''";
    private static final String REPLACEMENT_QUOTES = "''''";
    private  static final String LUCENE_PARTS_SEPARATOR = ",";
    /**
     * Replaces the 'user' table name outside of quoted strings.
     * 
     * @param sql actual query
     * @return transformed query, containing instead of every unquoted occurrence of the word 'user' the word 't_user'
     */
    public static @NotNull String replaceUserTableName(@NotNull final String sql) {
        StringBuilder result = new StringBuilder();
        boolean openSingleQuotes = false;
        boolean openDoubleQuotes = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // Quote state is updated before the check, so an opening quote is copied as is and the
            // text after it is skipped.
            if (sql.charAt(i) == '\'' && !openDoubleQuotes) {
                openSingleQuotes = !openSingleQuotes;
            }
            if (sql.charAt(i) == '"' && !openSingleQuotes) {
                openDoubleQuotes = !openDoubleQuotes;
            }
            // user string should not be replaced in string values (surrounded with ' or ")
            if (openSingleQuotes || openDoubleQuotes || !isAcceptablePrefix(i, sql)) {
                result.append(c);
            } else {
                //get 'user' word and match
                int k = 0;
                StringBuilder possibleMatch = new StringBuilder();
                char match = Character.toLowerCase(c);
                // Letters are compared in lower case, so USER and User match too.
                while (k < USER_PATTERN.length() && match == USER_PATTERN.charAt(k)) {
                    possibleMatch.append(match);
                    k++;
                    if (i + k < sql.length())
                        match = Character.toLowerCase(sql.charAt(i + k));
                }
                // if there is user, where it is followed by a word character, don't make any changes
                if (k != USER_PATTERN.length() || (i + k < sql.length() && !String.valueOf(sql.charAt(i + k)).matches("(\\W)"))) {
                    result.append(c);
                } else {
                    result.append(USER_REPLACEMENT);
                    // Skips the remaining letters of the matched word. The loop's i++ moves past
                    // the last one.
                    i = i + USER_PATTERN.length() - 1;
                }
            }
        }
        return result.toString();
    }

    /**
     * Check whether there are accepted characters before the user word so it should be replaced
     * @param i
     * @param sql
     * @return true if matched one of the words/characters accepted before, false if not
     */
    private static boolean isAcceptablePrefix(final int i, @NotNull final String sql) {
        if (i == 0 || ACCEPTED_BEFORE.indexOf(sql.charAt(i - 1)) > -1)
            return true;
        return false;
    }

    /**
     * H2 has keywords for fulltext search to switch on/off query expansion. 
     * Appends the _WITHOUT_EXPANSION keyword to each LUCENE_QUERY* function name.
     * 
     * @param sql input query containing marker for LUCENE_QUERY* functions (which are recognized so far)
     * @return query, where any allowed H2 lucene function (LUCENE_QUERY, LUCENE_QUERY_LIMITED) gets replaced by the same function with appended _WITHOUT_EXPANSION keyword
     */
    public static @NotNull String turnOffQueryExpansion(@NotNull String sql) {
		for (final String keyword : LUCENE_FULLTEXT_KEYWORDS) {
			// The \b on both sides keeps LUCENE_QUERY from matching inside LUCENE_QUERY_LIMITED or
			// an already suffixed name.
			sql = sql.replaceAll("\\b" + keyword + "\\b", keyword + WITHOUT_EXPANSION_KEYWORD);
		}
		return sql;
    }

    /**
     * Method for preparing the query before applying to the SQL DB.
     * Replace 2 quotes with 4.
     * detects whether LUCENE functions are present, if so, it starts a check for parts separated by comma
     * @param sqlQuery string containing part from the query to be replaced, containing the quotes
     * @return string with doubled quotes
     */
    public static @NotNull String replaceDoubleQuotes(@NotNull final String sqlQuery) {
    	String result = sqlQuery;
    	// Checking for LUCENE_QUERY also covers LUCENE_QUERY_LIMITED, which contains it.
    	if(sqlQuery.contains(LUCENE_FULLTEXT_KEYWORDS.get(0))) {
    		result = replaceQuotesInLuceneParts(sqlQuery);
    	} else{
    		// Every '' becomes '''', e.g. x = 'a''b' becomes x = 'a''''b'.
    		result = sqlQuery.replaceAll(KEYWORD_QUOTES, REPLACEMENT_QUOTES);
    	}
    	return result;
    }
    
    
    /**
     * Replace occurrences of double quote in comma separated parts, except the last one and parts consisting only of the quotes
     * @param sqlQuery
     * @return query with doubled quotes (instead of 2 quotes, there will be 4 in the result query)
     */
    private static @NotNull String replaceQuotesInLuceneParts(@NotNull final String sqlQuery) {
    	StringBuilder transformed = new StringBuilder();
    	// For "f('a''b', '', 'c''d')" the result is "f('a''''b', '', 'c''d')". A part that is only
    	// '' and the last part are copied untouched.
    	String parts[] = sqlQuery.split(LUCENE_PARTS_SEPARATOR);
    	if(parts.length==1) { 
    		return sqlQuery;
    	} else{
	    	for(int i = 0; i<parts.length-1;i++) {
	    		String part = parts[i];
	    		if(!KEYWORD_QUOTES.equals(part.trim())) {
	    			part =  part.replaceAll(KEYWORD_QUOTES, REPLACEMENT_QUOTES);
	    		}
	    		transformed = transformed.append(part).append(LUCENE_PARTS_SEPARATOR);
	    	}
	    	transformed = transformed.append(parts[parts.length-1]);
    	}
    	return transformed.toString();
    }

    /**
     * Replace H2 specific functions by their PostgreSQL analogs.
     * 
     * @param sql expression part being an H2 query
     * @return query transformed with postgreSQL function definition
     */
    public static @NotNull String replaceH2SpecificFunctions(@NotNull final String sql) {
    	String original = sql;
    	String result = sql;
    	for(DbFunction function : H2PG_FUNCTIONS) {
    		result = function.replaceWithPostgresDefinition(result);
    	}
    	// The comparison ignores case, so a change only in letter case is not logged.
    	if(!original.equalsIgnoreCase(result)) {
    		log.warn("The query contatins H2 specific functions that needed to be replaced for running on PostgreSQL");
    	}
		return result;
    }

}
