package com.cydevia.alm.tracker.importer;

import com.cydevia.platform.jobs.ILogger;

/**
 * Work item importer.
 * @deprecated use {@link IImportCommand} instead
 */
@Deprecated
public interface IImporter {
    
    /**
     * Imports work items.
     * @param config import parameters
     * @param log logger
     * @throws Exception
     * @deprecated use {@link IImportCommandFactory#createImportCommand()}. This method will be removed
     */
    @Deprecated
    void doImport(final IImportConfiguration config, final ILogger log) throws Exception;

}
