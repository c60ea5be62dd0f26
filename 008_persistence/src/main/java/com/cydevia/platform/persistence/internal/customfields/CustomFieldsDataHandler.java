/*
 * Repository data handler for one prototype's custom field configuration files. readLocations
 * reads the first given location as XML and parses it into a CustomFieldsConfiguration.
 * readLocation returns the raw DOM document, and writeLocation serializes a document back to the
 * repository. The services set through the setters must be in place before readLocations runs,
 * because the parser reaches them through ConfigurationContext. Read and write failures are
 * rethrown as RepositoryConfigurationException carrying the failing location.
 */
package com.cydevia.platform.persistence.internal.customfields;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.persistence.ICustomFieldType;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.internal.IFactoriesProvider;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

public class CustomFieldsDataHandler implements IDataHandler {
    /**
     * Name of the prototype this handler serves. Each ConfigurationContext reports it, and the
     * parser uses it to look up the prototype's own data types.
     */
    @NotNull
    private final String prototype;
    /**
     * These are set through setters after construction and stay null until then;
     * ConfigurationContext reads them at call time.
     */
    private IFactoriesProvider factoriesProvider;
    private Set<ICustomFieldType> externalCustomFieldTypes;
    private IRepositoryConfigService configService;
    private IPrototypeService prototypeService;
    private IObjectResolver objectResolver;
    private IContextService contextService;

    public CustomFieldsDataHandler(@NotNull String prototype) {
        this.prototype = prototype;
    }

    public void setFactoriesProvider(@NotNull IFactoriesProvider factoriesProvider) {
        this.factoriesProvider = factoriesProvider;
    }

    public void setConfigService(@NotNull IRepositoryConfigService configService) {
        this.configService = configService;
    }

    public void setPrototypeService(@NotNull IPrototypeService prototypeService) {
        this.prototypeService = prototypeService;
    }

    public void setContextService(@NotNull IContextService contextService) {
        this.contextService = contextService;
    }

    public void setObjectResolver(@NotNull IObjectResolver objectResolver) {
        this.objectResolver = objectResolver;
    }

    public void setExternalCustomFields(@NotNull Set<ICustomFieldType> externalCustomFieldTypes) {
        this.externalCustomFieldTypes = externalCustomFieldTypes;
    }

    /**
     * Only the first location is parsed and any others are ignored; an empty list yields null
     * instead of a configuration.
     */
    public Object readLocations(List locations, IDataHandlerContext context) {
        if (locations.isEmpty()) {
            return null;
        } else {
            ILocation location = (ILocation)locations.get(0);

            // Any failure, including one already raised by readToDocument, is rethrown as
            // RepositoryConfigurationException for this location.
            try {
                Document document = this.readToDocument(location, context);
                ConfigurationContext configurationContext = this.createConfigurationContext((ILocation)ObjectUtils.notNull(location));
                return (new CustomFieldsConfigurationParser(document, configurationContext)).parse();
            } catch (Exception e) {
                throw new RepositoryConfigurationException(location, e);
            }
        }
    }

    @NotNull
    private ConfigurationContext createConfigurationContext(@NotNull ILocation location) {
        // The control value is the file name prefix, null when the name has no dash.
        String controlValue = this.getPrefix(location);
        IContextId contextId = this.contextService.getLocationContext(location, true).getId();
        return new ConfigurationContext(controlValue, contextId);
    }

    /* Part of the file name before the first '-', or null if there is none */
    @Nullable
    private String getPrefix(@NotNull ILocation location) {
        // For task-fields.xml indexOf returns 4 and the prefix is task; for fields.xml it returns
        // -1 and the result is null.
        String fileName = location.getLastComponent();
        int prefixEnd = fileName.indexOf(45);
        return prefixEnd >= 0 ? fileName.substring(0, prefixEnd) : null;
    }

    public Object readLocation(ILocation location, IDataHandlerContext context) {
        // Returns the parsed Document with no custom field processing, the same form writeLocation
        // accepts.
        return this.readToDocument(location, context);
    }

    /**
     * data must be a DOM Document, and any other object fails the cast and is wrapped like any
     * other write failure. Writing uses a full connection for the location's repository, while
     * reading uses a read-only one.
     */
    public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
        try {
            IRepositoryConnection connection = context.getRepositoryService().getConnection(location.getRepositoryName());
            Document document = (Document)data;
            InputStream content = DOMHelper.toInputStream(document);
            connection.setContent(location, content);
        } catch (Exception e) {
            throw new RepositoryConfigurationException(location, e);
        }
    }

    @NotNull
    private Document readToDocument(@NotNull ILocation location, @NotNull IDataHandlerContext context) {
        // Declared outside the try so finally can close it; it stays null when getting the
        // connection or the content fails.
        InputStream content = null;

        try {
            IRepositoryReadOnlyConnection connection = context.getRepositoryService().getReadOnlyConnection(location);
            content = connection.getContent(location);
            // Parsed with UTF-8 given as the encoding name.
            return DOMHelper.parseDocument(content, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            throw new RepositoryConfigurationException(location, e);
        } finally {
            // Runs on success and failure alike, so an opened stream is closed once parsing ends.
            if (content != null) {
                StreamUtils.safeClose(content);
            }

        }
    }

    /**
     * Inner, non-static class. The prototype and service getters read the outer handler's fields
     * at call time, while the control value and context id are fixed for each file.
     */
    class ConfigurationContext {
        @Nullable
        private final String controlValue;
        @NotNull
        private final IContextId contextId;

        public ConfigurationContext(@Nullable String controlValue, @NotNull IContextId contextId) {
            this.controlValue = controlValue;
            this.contextId = contextId;
        }

        @NotNull
        public String getPrototype() {
            return CustomFieldsDataHandler.this.prototype;
        }

        @Nullable
        public String getControlValue() {
            return this.controlValue;
        }

        @NotNull
        public IContextId getContextId() {
            return this.contextId;
        }

        @NotNull
        public IFactoriesProvider getFactoriesProvider() {
            return CustomFieldsDataHandler.this.factoriesProvider;
        }

        @NotNull
        public IRepositoryConfigService getConfigService() {
            return CustomFieldsDataHandler.this.configService;
        }

        @NotNull
        public Set<ICustomFieldType> getExternalCustomFieldTypes() {
            return CustomFieldsDataHandler.this.externalCustomFieldTypes;
        }

        @NotNull
        public IPrototypeService getPrototypeService() {
            return CustomFieldsDataHandler.this.prototypeService;
        }

        @NotNull
        public IObjectResolver getObjectResolver() {
            return CustomFieldsDataHandler.this.objectResolver;
        }
    }
}
