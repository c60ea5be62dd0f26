/*
 * Work item import result that also counts imported test cases for each result enum option.
 */
package com.cydevia.alm.tracker.importer;

import com.cydevia.platform.persistence.IEnumOption;

import java.util.SortedMap;

/**
 * A specific import result
 *
 */
public interface ITestResultsImportResult extends IWorkItemImportResult {
	
	SortedMap<IEnumOption, Integer> getTestCasesCountByResult();
}
