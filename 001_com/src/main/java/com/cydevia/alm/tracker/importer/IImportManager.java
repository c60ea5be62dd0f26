package com.cydevia.alm.tracker.importer;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/**
 * ImportManager.
 */
public interface IImportManager {

    /**
     * Template importers.
     */
    String IMP_MSPROJECT = "msproject";
    /**
     * Importer ids in the form taken by getImporterDescriptor(String). Changing a value changes
     * the id that callers look up through the constant, so a descriptor registered under the old
     * id would no longer be found that way.
     */
    String IMP_EXCEL_LIVEDOC = "excelLiveDoc";
    /**
     * The LiveDoc ids use a capital L and D. Keep that casing exactly wherever these ids are
     * compared with String.equals.
     */
    String IMP_WORD_LIVEDOC = "wordLiveDoc";
    String IMP_WORD = "word";
    /**
     * The round-trip ids do not follow the word and excel naming. They are docxRoundtrip and
     * xlsxRoundtrip, so matching ids by a word or excel prefix will not group them with IMP_WORD
     * or IMP_EXCEL.
     */
    String IMP_WORD_ROUND_TRIP = "docxRoundtrip";
    String IMP_EXCEL_ROUND_TRIP = "xlsxRoundtrip";
    /**
     * IMP_EXCEL and IMP_EXCEL_LIVEDOC are distinct ids, as are IMP_WORD and IMP_WORD_LIVEDOC. Each
     * string names its own importer id.
     */
    String IMP_EXCEL = "excel";

    /**
     * Gets the list of registered importers.
     * @return list of registered importers
     */
    Collection<IImporterDescriptor> getImporterDescriptors();

    /**
     * Gets the list of registered importers for provided import type
     * @param importType import type
     */
    List<IImporterDescriptor> getImporterDescriptors(String importType);

    /**
     * Finds the importer descriptor by id.
     * @param id importer descriptor id
     * @return importer descriptor or null
     */
    IImporterDescriptor getImporterDescriptor(String id);

    /**
     * Starts import.
     * @param importerDescriptor importer descriptor
     * @param config import configuration
     * @return import info or null (if import is not possible)
     */
    IImportInfo startImport(IImporterDescriptor importerDescriptor, IImportConfiguration config);

    /**
     * Removes the import info (and underlying job after its completion).
     * @param importInfo import info to remove
     */
    void removeImportInfo(IImportInfo importInfo);

    /**
     * Gets list of imports for the given user.
     * @param user user
     * @return list of imports
     */
    List<IImportInfo> getImports(IUser user);

    /**
     * Gets import info by id.
     * @param importId import id
     * @return import info or null
     */
    IImportInfo getImport(String importId);


    /**
     * Getting templates from all contexts.
     * @param importerDescriptor
     * @return
     */
    @Deprecated
    Collection<IImportTemplate> getTemplates(IImporterDescriptor importerDescriptor);
    
    /**
     * Getting templates from the given context and default context.
     * @param importerDescriptor
     * @param contextId
     * @return
     */
    Collection<IImportTemplate> getTemplates(IImporterDescriptor importerDescriptor, IContextId contextId);

    /**
     * Gets the template with given name from all contexts.
     * @param importerDescriptor importer descriptor
     * @param templateName template name
     * @return template or null
     */
    @Deprecated
    IImportTemplate getTemplate(IImporterDescriptor importerDescriptor, String templateName);
    
    /**
     * Gets the template with given name from the given context and default context..
     * @param importerDescriptor importer descriptor
     * @param templateName template name
     * @param contextId
     * @return template or null
     */
    IImportTemplate getTemplate(IImporterDescriptor importerDescriptor, String templateName, IContextId contextId);

    /**
     * Creates/sets template in default context
     * @param importerDescriptor importer descriptor
     * @param templateName template name
     * @param content input stream with template content
     * @deprecated use {@link IImportManager#setTemplateContent(IImporterDescriptor, String, IContextId, InputStream, boolean)} 
     */
    @Deprecated
    IImportTemplate createTemplate(IImporterDescriptor importerDescriptor, String templateName, InputStream content);
    
    /**
     * Sets template in given context
     * @param importerDescriptor importer descriptor
     * @param templateName template name
     * @param contextId context Id
     * @param content input stream with template content
     * @param ovewrite remove existing template
     */
    IImportTemplate setTemplateContent(IImporterDescriptor importerDescriptor, String templateName, IContextId contextId, InputStream content, boolean ovewrite);

    /**
     * Deletes the template with the given name from all contexts.
     * @param importerDescriptor importer descriptor
     * @param templateName template name
     * @deprecated use {@link IImportManager#deleteTemplate(IImporterDescriptor, String, IContextId)}
     */
    @Deprecated
    void deleteTemplate(IImporterDescriptor importerDescriptor, String templateName);

    /**
     * Deletes the template with the given name from given context.
     * @param importerDescriptor importer descriptor
     * @param templateName template name
     * @param contextId  context Id
     */
    void deleteTemplate(IImporterDescriptor importerDescriptor, String templateName, IContextId contextId);
}
