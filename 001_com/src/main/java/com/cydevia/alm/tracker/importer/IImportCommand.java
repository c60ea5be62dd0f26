package com.cydevia.alm.tracker.importer;

import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;

/**
 * Import command.
 */
public interface IImportCommand {
	/**
	 * Outcome of one command run. IWorkItemImportResult and ITestResultsImportResult extend it
	 * with counts and queries, so a result may be one of those subtypes.
	 */
	public interface IImportResult {
		
		/**
		 * Result status.
		 */
		public enum Status { OK, FAILED };

		/**
		 * Gets the status.
		 * @return status
		 */
		Status getStatus();
		/**
		 * Gets the message (typically an error message if status is FAILED).
		 * @return message
		 */
		String getMessage();
	}

    /**
     * Sets the logger.
     * @param log logger
     */
    void setLogger(ILogger log);
    
    /**
     * Sets the progress monitor.
     * @param progress progress monitor
     */
    void setProgressMonitor(IProgressMonitor progress);

    /**
     * Sets the import configuration.
     * @param config import configuration
     */
    void setImportConfiguration(IImportConfiguration config);

    /**
     * Executes the import command.
     * @throws Exception
     */
    void execute() throws Exception;

    /**
     * Gets the import result after execution. 
     * Commands are allowed to return null to indicate that auto-generated result should be used.
     * @return import result or null
     */
    IImportResult getResult();
}
