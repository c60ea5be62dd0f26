/*
 * Builds query strings in a Lucene-like syntax: it joins queries with AND, OR or NOT, escapes
 * special characters, quotes field terms, formats dates and date ranges, adds trailing wildcards
 * to plain keywords, and doubles quotes for SQL.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.subterra.index.ext.DefaultStringValuesConvertor;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class QueryHelper implements IQueryHelper {

	public String andQuery(String firstQuery, String secondQuery) {
		return combineQueries(firstQuery, secondQuery, "AND");
	}

	public String orQuery(String firstQuery, String secondQuery) {
		return combineQueries(firstQuery, secondQuery, "OR");
	}
	
	private String normalize(String query) {
		return query != null ? query.trim() : "";
	}

	/**
	 * NOT queries are left unwrapped; everything else is parenthesized so the operator binds to
	 * the whole part.
	 */
	private String prepare(String query) {
		if (query.startsWith("NOT")) {
			return query;
		}
		return "(" + query + ")";
	}
	
	/**
	 * Null and blank inputs count as empty: if one side is empty, the other is returned trimmed
	 * and unwrapped, and two empty sides give "". Example: andQuery(" a:b ", "NOT c") gives "(a:b)
	 * AND NOT c".
	 */
	private String combineQueries(String firstQuery, String secondQuery, String operator) {
		firstQuery = normalize(firstQuery);
		secondQuery = normalize(secondQuery);
		if (firstQuery.length() == 0) {
			return secondQuery;
		}
		if (secondQuery.length() == 0) {
			return firstQuery;
		}
		return prepare(firstQuery) + " " + operator + " " + prepare(secondQuery);
	}
	
	/**
	 * Backslashes are doubled first, so the backslashes added by later replacements are not
	 * doubled again. Each special character gets one backslash in front, e.g. a+b becomes a\+b. &&
	 * and || are matched as pairs with one backslash before the pair, so a lone & or | is left
	 * alone, and null or empty input is returned as given.
	 */
	public String escapeQueryPart(String part) {
		if (part == null || part.length() == 0) {
			return part;
		}
		/*
		*  \ + - && || ! ( ) { } [ ] ^ " ~ * ? : \\
		*/
		
		part = part.replaceAll("\\\\", "\\\\\\\\");
		part = part.replaceAll("\\+", "\\\\+");
		part = part.replaceAll("\\-", "\\\\-");
		part = part.replaceAll("\\&\\&", "\\\\&&");
		part = part.replaceAll("\\|\\|", "\\\\||");
		part = part.replaceAll("\\!", "\\\\!");
		part = part.replaceAll("\\(", "\\\\(");
		part = part.replaceAll("\\)", "\\\\)");
		part = part.replaceAll("\\{", "\\\\{");
		part = part.replaceAll("\\}", "\\\\}");
		part = part.replaceAll("\\[", "\\\\[");
		part = part.replaceAll("\\]", "\\\\]");
		part = part.replaceAll("\\^", "\\\\^");
		part = part.replaceAll("\\\"", "\\\\\"");
		part = part.replaceAll("\\~", "\\\\~");
		part = part.replaceAll("\\*", "\\\\*");
		part = part.replaceAll("\\?", "\\\\?");
		part = part.replaceAll("\\:", "\\\\:");
		
		return part;
	}

	@NotNull
	public String escapeQueryForSQL(@NotNull String query) {
		// Doubles each single quote, e.g. O'Neil becomes O''Neil; the backslashes in the
		// replacement only mark the quotes as literal.
		query = query.replaceAll("\\'", "\\'\\'");
		return query;
	}
	
	/**
	 * The term is escaped and wrapped in double quotes, prefixed by the field and a colon when a
	 * field is given: ("title", "a b") gives title:"a b".
	 */
	public String fieldQuery(String field, String term) {
		StringBuilder q = new StringBuilder();
		if (field != null) {
			q.append(field).append(":");
		}
		q.append("\"").append(escapeQueryPart(term)).append("\"");
		return q.toString();
	}

	public String formatDateOnly(Date date) {
		if (date == null) {
			throw new IllegalArgumentException("date is null");
		}
		return DefaultStringValuesConvertor.DATE_ONLY_FORMAT.format(date);
	}
	
	public String formatDate(Date date) {
		if (date == null) {
			throw new IllegalArgumentException("date is null");
		}
		return DefaultStringValuesConvertor.DATE_TIME_FORMAT.format(date);
	}
	
	public String fromToDateOnlyQuery(Date from, Date to) {
		if (from == null && to == null) {
			throw new IllegalArgumentException("both from and to cannot be null");
		}
		// An open end is replaced by a fixed bound string so the range keeps both ends; a from
		// date alone gives "[<from date> TO 30000000]".
		String fromStr = from == null ? "19700000" : formatDateOnly(from);
		String toStr = to == null ? "30000000" : formatDateOnly(to);
		return "[" + fromStr + " TO " + toStr + "]";
	}
	
	public String expandKeywords(String query) { 
		// Text that already looks like query syntax is returned untouched; these are plain
		// substring tests, so uppercase OR or AND anywhere in the text counts.
		if (ObjectUtils.emptyString(query) || query.contains(":") || query.contains("OR") || query.contains("AND") || 
			query.contains("(") || query.contains(")") || query.contains("\"")) {
			return query;	
		}
		boolean endsWithSpace = query.endsWith(" ");
		// split drops trailing empty strings, so a trailing space is restored from endsWithSpace,
		// while inner runs of spaces survive as empty parts. Examples: "ab c*" gives "ab* c*" and
		// "ab " gives "ab* ".
		String[] split = query.split(" ");
		String newQuery = "";
		for (String part : split) {
			if (part.length() > 0) {
				newQuery += part;
				if (!part.endsWith("*")) {
					newQuery += "*";
				}
				newQuery += " ";
			} else {
				newQuery += " ";
			}
		}
		if (!endsWithSpace && newQuery.endsWith(" ")) {
			newQuery = newQuery.substring(0, newQuery.length() - 1); 
		}
		return newQuery;
	}

    @Override
    @NotNull
    public String negateQuery(@NotNull String query) {
        // An empty query stays empty, so combineQueries then drops it instead of producing "NOT
        // ()".
        return !query.isEmpty() ? "NOT (" + query + ")" : "";
    }
}
