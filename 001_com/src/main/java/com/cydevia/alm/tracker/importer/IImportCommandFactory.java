package com.cydevia.alm.tracker.importer;

/**
 * Factory for {@link IImportCommand}s.<br/>
 */
public interface IImportCommandFactory {
    /**
     * Creates a new instance of import command.
     * @return new import command instance
     */
    IImportCommand createImportCommand();
}
