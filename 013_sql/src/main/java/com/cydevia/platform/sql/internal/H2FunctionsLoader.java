/*
 * Reads SQL function definitions from a file in the home directory's configuration folder and
 * splits them into separate statements. The constructor fixes the file path.
 * getCreateH2FunctionsStatements rereads the file on every call and gathers lines until it reaches
 * a statement-ending line that lies outside block comments. If the file is missing, the method
 * logs a warning and returns an empty list. Any other failure is logged as an error, and the
 * statements gathered so far are returned.
 */
package com.cydevia.platform.sql.internal;

import com.cydevia.core.config.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class H2FunctionsLoader {

	public static final String H2_FUNCTIONS_FILENAME = "h2_functions_mapping.sql";
	
	private static final String SQL_OPEN_COMMENT = "/*";
	private static final String SQL_CLOSE_COMMENT = "*/"; 
	private static final String SQL_STATEMENT_FUNCTION_END_MARKER1 = "LANGUAGE";
	private static final String SQL_STATEMENT_END_MARKER = ";";
	private static final Logger log = Logger.getLogger(H2FunctionsLoader.class);
	
	private final File sqlFile;
	
	public H2FunctionsLoader() {
		this.sqlFile = new File(getConfigDir(), H2_FUNCTIONS_FILENAME);
	}
	
    private static @NotNull File getConfigDir() {
        return new File(Configuration.getInstance().getHomeDir(), "configuration");
    }
    
    /**
     * 
     * @return H2 function definitions for replacement
     */
    public @NotNull List<String> getCreateH2FunctionsStatements() {
    	List<String> statements = new ArrayList<>();
		try (FileInputStream in = new FileInputStream(sqlFile); BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
			String line = null;
			StringBuilder statement = new StringBuilder();
			// The counter rises for each line containing an opening comment marker and falls for
			// each line containing a closing one, with at most one of each counted per line. A
			// statement may end only when the counter is zero.
			int open_comments = 0;
			while ((line = br.readLine()) != null) {
				//safety check to avoid ending the function statement if we are in a comment
				if(line.contains(SQL_OPEN_COMMENT)) {
					open_comments++;
				}
				if(line.contains(SQL_CLOSE_COMMENT)) {
					open_comments--;
				}
			    // Every line, including comment lines, is prefixed with a newline, so each
			    // returned statement begins with a newline.
			    statement.append("\n").append(line);
                // expect that each statement contains LANGUAGE tag
                if (line.toUpperCase().contains(SQL_STATEMENT_FUNCTION_END_MARKER1) && line.endsWith(";")
                        && open_comments == 0) {
                    // A statement ends on a line that contains LANGUAGE in any letter case and
                    // ends exactly with ';'. Text after the last such line is never added to the
                    // result.
                    statements.add(statement.toString());
                    statement = new StringBuilder();
                }
			}
		} catch (FileNotFoundException e) {
			log.warn("The file, containing the mappings for H2 specific function ("+sqlFile.getAbsolutePath()+") was not found ");
		} catch (Exception e) {
            log.error("An exception occured while trying to process the file: "+sqlFile.getAbsolutePath(), e);
        }
    	return statements;	
	}
}
