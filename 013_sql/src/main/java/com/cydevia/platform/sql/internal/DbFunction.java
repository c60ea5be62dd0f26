package com.cydevia.platform.sql.internal;

import com.cydevia.core.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Maps an H2 function definition to its PostgreSQL equivalent
 */
public class DbFunction {

	/**
	 * Parameters in both definitions are written $1, $2 and so on. Counting '$' in h2 gives the
	 * parameter count, e.g. 2 for EXTRACT($1 FROM $2).
	 */
	private static final char PARAM_MARKER = '$';
	private static final String PARAM_SPLIT_MARKER1 = "FROM";
	private static final char PARAMETERS_BEGIN = '(';
	private static final char PARAMETERS_END = ')';

	private final String h2;
	private final String pg;
	
	private static final Map<String, String> EXTRACT_FIELD_MAP = new HashMap<>();
	static {
		//Maps H2 date-time field abbreviations to EXTRACT field names
		EXTRACT_FIELD_MAP.put("YY", "YEAR");
		EXTRACT_FIELD_MAP.put("MM", "MONTH");
		EXTRACT_FIELD_MAP.put("DD", "DAY");
		EXTRACT_FIELD_MAP.put("DAY_OF_YEAR", "DOY");
		EXTRACT_FIELD_MAP.put("HH", "HOUR");
		EXTRACT_FIELD_MAP.put("MI", "MINUTE");
		EXTRACT_FIELD_MAP.put("SS", "SECOND");
	}

	public DbFunction(@NotNull String h2, @NotNull String pg) {
		this.h2 = h2;
		this.pg = pg;
	}
	
	/**
	 * @return h2 substring up to the parameter list (the function name)
	 */
	public @NotNull String getH2FunctionName() {
		// For SYSDATE, which has no '(', the whole definition is the name. For "now($1)" the name
		// is "now".
		return h2.indexOf(PARAMETERS_BEGIN)>-1?h2.substring(0, h2.indexOf(PARAMETERS_BEGIN)):h2;
	}
	
	/**
	 * @return number of function parameters in h2 substring
	 */
	private int getH2ParametersNr() {
		return StringUtils.countChar(h2, PARAM_MARKER);
	}
	
	/**
	 * Check whether the function definition has a parameter list.
	 * @return true if h2 stored substring has that form 
	 * EXTRACT($1 FROM $2) or current_date()
	 * @return false if h2 stored substring has that form
	 * SYSDATE
	 */
	private boolean hasDefinedParameters() {
		if((h2.indexOf(PARAMETERS_BEGIN)>-1 && h2.indexOf(PARAMETERS_END)>-1)){
			return true;
		}
		return false;
	}
	
	/**
	 * Compute replacement for the part, containing a single parameter.
	 * @param parameters given parameter in H2 function, before there is any replacement
	 * @return String containing the replaced operator's body
	 */
	private @NotNull String computeSingleParameterReplacement(@NotNull String parameters) {
		// quoteReplacement turns "$1" into "\$1", which as a regex matches a literal $1 instead of
		// end-of-input followed by 1. For example, now(5) becomes CURRENT_TIMESTAMP(5).
		return pg.replaceAll(Matcher.quoteReplacement(PARAM_MARKER+"1"), parameters);
	}
	
	/**
	 * Compute replacement for the part, containing multiple parameters.
	 * @param parameters given parameters in H2 function, before there is any replacement
	 * @return String containing the replaced operator's body
	 */
	private @NotNull String computeMultiParameterReplacement(@NotNull String parameters) {
		// "YY FROM added" splits into ["YY ", " added"]. If the piece count differs from the '$'
		// count in h2, the parameters are returned unchanged.
		String[] p = parameters.split(PARAM_SPLIT_MARKER1);
		//safe check, parameter number should be equal to H2 function parameters, otherwise replacement might take place that was not meant
		if(p.length == getH2ParametersNr()) {
			String replacement = pg;
			//map H2 field names to PG equivalent
			if(EXTRACT_FIELD_MAP.get(p[0].trim().toUpperCase())!=null)
				p[0] = EXTRACT_FIELD_MAP.get(p[0].trim().toUpperCase());
			//replace parameter by parameter
			for(int i=0;i<p.length;i++) {
				// With EXTRACT($1 FROM $2::timestamp) and YY mapped to YEAR, the result is
				// EXTRACT(YEAR FROM added::timestamp).
				replacement = replacement.replaceAll(Matcher.quoteReplacement(PARAM_MARKER+String.valueOf(i+1)), p[i].trim());
			}
			return (replacement);
		}
		return parameters;
	}
	
	/**
	 * Transform the function definition having parameters to Postgres function definition with equivalent of parameters
	 * @param sql actual query to be transformed
	 * @param part substring containing h2 operator's definition
	 * @return String containing the replaced operator's body
	 */
	private @NotNull StringBuilder transformPartWithParameters(@NotNull StringBuilder sql, @NotNull String part) {
		//get parameter substring
		String params = StringUtils.extractContentBetween(part, PARAMETERS_BEGIN, PARAMETERS_END);
		//safe check for function name only passed
		if(!hasDefinedParameters()) {
			// The definition is a bare name such as SYSDATE, so "SYSDATE()" is rebuilt unchanged
			// and left for the next definition in the list.
			sql.append(getH2FunctionName()).append(part);
		} else {
			String suffix = determineSuffix(part, params);
			String replacement = "";
			//if there are more parameters, they will be separated by FROM keyword and parsed correspondingly
			if(params.contains(PARAM_SPLIT_MARKER1)) {
				replacement = computeMultiParameterReplacement(params);
				sql.append(replacement).append(suffix);
			} else if (getH2ParametersNr()==1 && !params.trim().isEmpty()) {
				replacement = computeSingleParameterReplacement(params);
				sql.append(replacement).append(suffix);
			} else if (getH2ParametersNr()==0 && params.trim().isEmpty()) {
				// CURRENT_DATE() or CURRENT_DATE ( ) becomes CURRENT_DATE. Any text after ')' is
				// kept as the suffix.
				replacement = pg;
				sql.append(replacement).append(suffix);
			} else {
				// The parameter count and the given text disagree, e.g. now() with an empty list.
				// The occurrence is rebuilt from the stored name and the part.
				sql.append(getH2FunctionName()).append(part);
			} 
		}
		return sql;
	}
	
	/**
	 * Determine the text following the parameter list
	 * @param part substring containing h2 operator's definition
	 * @param parameters function parameters
	 * @return String after the closing parenthesis of the parameter list, or empty string
	 */
	private @NotNull String determineSuffix(@NotNull String part, @NotNull String parameters) {
		String suffix = "";
		// For part "(YY FROM added) AS y", the parameters start at 1 and are 13 long, so end = 15
		// and the suffix is " AS y". With empty parameters, the suffix starts after the first ')'.
		int end = parameters.equals(""  )?part.indexOf(PARAMETERS_END)+1:part.indexOf(parameters) + parameters.length() + 1;
		// check if there is anything after the definition
		if (end<part.length()) { 
			suffix=part.substring(end);
		}
		return suffix;
	}
	
	/**
	 * Determine whether the part fits the criteria for direct replacement for that keyword
	 * @param part substring containing h2 operator's definition (should not be null)
	 * @return true if there are no arguments and the part is empty or its next char is whitespace
	 */
	private boolean isDirectKeywordReplacement(@NotNull String part) {
		// Only definitions without parameters qualify. The following text must be empty or start
		// with whitespace, so "SYSDATEX" is not replaced.
		if(getH2ParametersNr()==0 && ((part.length()>0 && Character.isWhitespace(part.charAt(0))) ||  part.length()==0)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Determine whether the part following the h2 keyword occurrence can be parsed as argument / list of arguments
	 * @param part substring containing h2 operator's definition
	 * @return true if the part starts (after optional whitespace) with an open parenthesis
	 */
	private boolean expectsParameterDefinition(@NotNull String part) {
		int start = part.indexOf(PARAMETERS_BEGIN);
		//if open-parentheses is found after a whitespace, then there might be parameters to be parsed
		if(start>-1 && part.substring(0, start).matches("\\s*")) {
			return true;
		}
		return false;
	}

	/**
	 * Parse the operator definition and transform to Postgres one
	 * @param part String representing part from the actual query, like for example: CURRENT_DATE () WHERE added = CURRENT_DATE();
	 * @return StringBuilder containing the replaced operator's body (here CURRENT_DATE)
	 */
	private @NotNull StringBuilder transformPartForPostgres(@NotNull String part) {
		StringBuilder sql = new StringBuilder();
		//if the part contains a valid parameter definition to be extracted for PG
		if(expectsParameterDefinition(part)) {
			// The returned builder already holds the replacement plus suffix, so the part must not
			// be appended again.
			return transformPartWithParameters(sql, part);
		} else if (isDirectKeywordReplacement(part)){
			sql.append(pg);
		}
		//for cases when part did not originate from H2 operator definition and does not have any changes done to it
		sql.append(part);
		return sql;
	}

	/**
	 * Replacement for ONE operator, using the h2 function name as split criteria
	 * 
	 * @param sql actual query
	 * @return transformed query, containing instead of every occurrence outside of quotes, the equivalent PG operator's definition
	 */
	public @NotNull String replaceWithPostgresDefinition(@NotNull String sql){
		StringBuilder result = new StringBuilder();
		// The split is case-insensitive and happens only at a word start. It drops the name
		// itself, so each parts[i] with i >= 1 is the text after one occurrence.
		String[] parts = sql.split("(?i)\\b"+Pattern.quote(getH2FunctionName()));
		if(parts.length>0) {
			result.append(parts[0]);
		}
		for(int i = 1; i< parts.length; i++) {
			// Quote state is judged on the output built so far. An odd count of ' or " before the
			// occurrence means it lies inside a literal.
			if(!hasOpenQuotes(result.toString())){
				String transformedPart = transformPartForPostgres(parts[i]).toString();
				// An unchanged part means nothing was replaced. The name removed by the split is
				// restored from the original text.
				if(parts[i].equals(transformedPart)) {
					result = result.append(getUnchangedPart(sql, result.toString(), parts[i]));
				} else {
					result = result.append(transformedPart);
				}
			} else { //occurrence inside quotes is kept unchanged
				result = result.append(getUnchangedPart(sql, result.toString(), parts[i]));
			}
		}
		// split drops the empty piece after a trailing name, so a query ending in SYSDATE gets
		// CURRENT_TIMESTAMP appended here.
		if(endsWithKeyword(sql, getH2FunctionName())) {
			result = result.append(transformPartForPostgres(""));
		}
		return result.toString();
	}
	
	/**
	 * Check if all the found quotes are closed
	 * @param sql SQL statement, where we might want to run H2 function replacement
	 * @return true, if number of single or double quotes is odd
	 * 
	 */
	private boolean hasOpenQuotes(@NotNull String sql) {
		boolean openSingleQuotes = false;
		boolean openDoubleQuotes = false;
		for(int i=0;i<sql.length();i++){
			if(sql.charAt(i)=='\''){
				// Each quote flips the state, so a doubled '' escape leaves it unchanged. Single
				// and double quotes are tracked independently.
				openSingleQuotes = !openSingleQuotes;
			}
			if(sql.charAt(i)=='"'){
				openDoubleQuotes = !openDoubleQuotes;
			}
		}
		
		if(openSingleQuotes || openDoubleQuotes){
			return true;
		}
		return false;
	}
	
	/**
	 * Get part of the actual query without replacements
	 * @param sql actual query
	 * @param newSql replaced query containing currently copied parts
	 * @return part of the input query after the transformed one, including the h2 function name
	 */
	private @NotNull String getUnchangedPart(@NotNull String sql, @NotNull String newSql, @NotNull String part){
		int start = sql.indexOf(newSql) + newSql.length();
		int end = start + getH2FunctionName().length() + part.length();
		return sql.substring(start, end); 
	}
	
	/**
	 * Check whether the query ends with the given keyword (case-insensitive)
	 */
	private boolean endsWithKeyword(@NotNull String sql, @NotNull String keyword) {
		if(sql.length()>=keyword.length() && sql.substring(sql.length()-keyword.length()).equalsIgnoreCase(keyword)) {
			return true;
		}
		return false;
	}
}
