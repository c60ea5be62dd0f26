package com.cydevia.alm.tracker.importer;

import com.cydevia.alm.tracker.exporter.IParameterDescriptor;

import java.util.List;
import java.util.Set;

/**
 * Importer descriptor.
 *
 */
public interface IImporterDescriptor {

    /**
     * Importer identifier.
     * @return unique importer id
     */
    String getId();

    /**
     * Gets the list of types for the importer.<br/>
     * This importer can be used for object with particular types to import.
     * @return Set of importers types; null indicates that this importer can be used with any importers.
     */
    Set<String> getImportTypes();
    
    /**
     * Is template importer
     * @return is importer template driven
     */
    boolean isTemplateImporter();

    /**
     * Importer label.
     * @return importer label
     */
    String getLabel();

    /**
     * Returns list of parameters to be shown to the user interface.
     * @return list of ui component descriptors
     */
    List<IParameterDescriptor> getParameterDescriptors();

}
