/*
 * Import result giving the updated, created and total counts, each paired with a query string.
 */
package com.cydevia.alm.tracker.importer;

/**
 * A specific import result
 *
 */
public interface IWorkItemImportResult extends IImportCommand.IImportResult {
	
	int getUpdatedCount();
	
	String getUpdatedQuery();
	
	int getCreatedCount();
	
	String getCreatedQuery();
	
	int getAllCount();
	
	String getAllQuery();
}
