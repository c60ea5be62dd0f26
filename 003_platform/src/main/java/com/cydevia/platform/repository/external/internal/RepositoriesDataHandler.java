/*
 * Reads and writes an XML list of external repository configurations, keeping credential-annotated
 * string properties out of the stored XML and in the UserAccountVault instead. The constructor
 * sets up one XStream instance with an alias and allowed types for each registered provider.
 * processData deserializes the list and fills annotated properties back from vault entries.
 * writeLocation goes through processConfigurations, which turns annotated values into vault
 * credentials, nulls them on the objects, serializes, and then restores them from the backups kept
 * in the repositoryBackup field. Vault keys are built from the project name (when the location's
 * context is a project), the configuration id and the annotation's credential id.
 */
package com.cydevia.platform.repository.external.internal;

import static com.cydevia.core.util.StringUtils.getEmptyIfNull;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.context.ContextNature;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.internal.security.UserAccountVault;
import com.cydevia.platform.internal.security.UserAccountVault.Credentials;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.repository.external.ExternalRepositoryCredentials;
import com.cydevia.platform.repository.external.ExternalRepositoryCredentials.FieldType;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider.IExternalRepositoryConfiguration;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class RepositoriesDataHandler extends AbstractDataHandler {
    private static final Logger LOGGER = Logger.getLogger(RepositoriesDataHandler.class);

    /**
     * Element name that the constructor aliases to the configuration array, so a stored file has a
     * single <repositories> root holding one element per configuration.
     */
    private static final String REPOSITORIES_EL = "repositories";

    /**
     * Built once in the constructor and shared by both reading (processData) and writing
     * (processConfigurations).
     */
    private XStream xstream;

    private IContextService contextService;

    /**
     * Replaced with a new list on each write that has at least one configuration, filled by
     * processAnnontations and read back by recoverRepositoriesConfigurations; an empty write
     * leaves the previous list in place.
     */
    private List<RepositoryBackup> repositoryBackup;

    public RepositoriesDataHandler(IExternalRepositoryProviderRegistry providerRegistry, IContextService contextService) {
        this.contextService = contextService;
        xstream = new XStream(new DomDriver());
        // With references turned off, every object is written out in full instead of as a path
        // reference to an earlier occurrence, which keeps the XML self-contained per element.
        xstream.setMode(XStream.NO_REFERENCES);
        // Default security limits deserialization to explicitly allowed types, so the allow calls
        // after it are what make the configuration array and provider classes readable.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypeHierarchy(IExternalRepositoryConfiguration.class);
        xstream.allowTypes(new Class[] { IExternalRepositoryConfiguration[].class });
        xstream.alias(REPOSITORIES_EL, IExternalRepositoryConfiguration[].class);

        CompositeClassLoader classLoader = new CompositeClassLoader();
        // Each provider's configuration class is found by creating an empty configuration, and the
        // provider id becomes its element name. The class's whole package tree is also allowed:
        // for a class com.x.y.Conf the wildcard is "com.x.y.**". lastDot > 0 skips this for
        // classes with no package.
        for (IExternalRepositoryProvider provider : providerRegistry.getProviders()) {
            Class<?> configClass = provider.createEmptyConfiguration().getClass();
            xstream.alias(provider.getProviderId(), configClass);
            xstream.allowTypes(new Class[] { configClass });
            String configClassName = configClass.getName();
            int lastDot = configClassName.lastIndexOf('.');
            if (lastDot > 0) {
                xstream.allowTypesByWildcard(new String[] { configClassName.substring(0, lastDot) + ".**" });
            }
            // Provider classes may come from different class loaders, so they are gathered into
            // one composite loader that XStream uses to resolve the aliased types.
            classLoader.add(configClass.getClassLoader());
        }
        xstream.setClassLoader(classLoader);
    }

    @Override
    protected InputStream processConfig(Object componentData) throws Exception {
        // Throws for any call; this handler reads through processData and writes through
        // writeLocation instead.
        throw new UnsupportedOperationException();
    }

    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Method used to parse read config file and prepare data
     */
    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        // The thread's context class loader is swapped for this class's loader only while parsing,
        // and the finally block puts the caller's loader back even if parsing or reflection
        // throws.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            Object data = xstream.fromXML(content);
            // A result that is not a configuration array is returned as is, with no vault lookup.
            if (data instanceof IExternalRepositoryConfiguration[]) {
                for (IExternalRepositoryConfiguration conf : (IExternalRepositoryConfiguration[]) data) {
                    Class<? extends IExternalRepositoryConfiguration> clazz = conf.getClass();
                    PropertyDescriptor[] properties = Introspector.getBeanInfo(clazz).getPropertyDescriptors();
                    for (PropertyDescriptor propertyDescriptor : properties) {
                        // Only String properties are inspected, so a credential annotation on a
                        // field of any other type has no effect.
                        if (propertyDescriptor.getPropertyType().equals(String.class)) {
                            String fieldName = propertyDescriptor.getName();
                            // A bean property with no backing field on the class or its direct
                            // superclass is skipped; providerId is skipped without logging.
                            Field field = tryGetField(clazz, fieldName);
                            if (field == null) {
                                if (!"providerId".equalsIgnoreCase(fieldName)) {
                                    LOGGER.error("No such field '" + fieldName + "' in class " + clazz);
                                }
                                continue;
                            }
                            for (Annotation annotation : field.getAnnotations()) {
                                if (annotation instanceof ExternalRepositoryCredentials) {
                                    ExternalRepositoryCredentials credentialAnnotation = (ExternalRepositoryCredentials) annotation;
                                    String value = null;

                                    // Built the same way as in processAnnontations, so reading
                                    // finds the entry that a write stored for the same location,
                                    // configuration id and credential id.
                                    String key = createKeyIntoVault(location, conf, credentialAnnotation.credentialId());
                                    Credentials credential = UserAccountVault.getInstance().tryGetCredentialsForKey(key);

                                    // When the vault has no entry, the property keeps whatever
                                    // value the XML carried.
                                    if (credential != null) {// credentials are stored in vault
                                        // USERNAME fields take the stored user; any other field
                                        // type takes the stored password.
                                        if (credentialAnnotation.fieldType() == FieldType.USERNAME) {
                                            value = credential.getUser();
                                        } else {
                                            value = credential.getPassword();
                                        }
                                        Method writeMethod = propertyDescriptor.getWriteMethod();
                                        if (writeMethod != null) {
                                            writeMethod.invoke(conf, value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The same array is returned, with its configurations changed in place.
            return data;
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }

    /**
     * Method used to write property into location
     */
    @Override
    public void writeLocation(ILocation location, Object data, IDataHandlerContext ctx) {
        try {
            // Any failure, including a wrong data type from processConfigurations, is rethrown
            // wrapped with the location.
            IRepositoryConnection connection = ctx.getRepositoryService().getConnection(location.getRepositoryName());

            InputStream inputStream = processConfigurations(data, location);
            // A null stream stands for an empty configuration array, so the stored file is deleted
            // instead of written empty.
            if (inputStream == null) {
                connection.delete(location);
            } else {
                connection.setContent(location, inputStream);
            }
        } catch (Exception e) {
            throw new RepositoryConfigurationException(location, e);
        }
    }

    /**
     * Method used to store credentials of the configurations into the vault and return the serialized
     * configurations without them, or null if there are no configurations.
     */
    private InputStream processConfigurations(Object data, ILocation location) throws Exception {
        if (data instanceof IExternalRepositoryConfiguration[]) {
            IExternalRepositoryConfiguration[] configurations = (IExternalRepositoryConfiguration[]) data;
            // Gathered before any change so that these keys can be passed to the vault update for
            // removal when they are no longer produced.
            Map<String, Credentials> oldCredentials = getCredetialsForLocation(location);
            // With no configurations, every vault key of this location is removed and null is
            // returned, which makes writeLocation delete the file.
            if (configurations.length == 0) {
                UserAccountVault.getInstance().update(null, oldCredentials.keySet());
                return null;
            }

            Map<String, Credentials> newCredentials = new HashMap<String, Credentials>();
            repositoryBackup = new ArrayList<RepositoryBackup>();
            for (IExternalRepositoryConfiguration conf : configurations) {
                // If two configurations produce the same vault key (same id and credential id),
                // the later one's credentials win.
                newCredentials.putAll(processProperties(conf, location));
            }

            // update new and update already existing credentials, delete all not existing
            UserAccountVault.getInstance().update(newCredentials, oldCredentials.keySet());

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The XML declaration is written by hand before the XStream output, and both share the
            // same UTF-8 writer over the byte buffer.
            Writer writer = new OutputStreamWriter(baos, "UTF-8");
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xstream.toXML(data, writer);

            // Must run after toXML: the properties were nulled only so they would be left out of
            // the serialized XML, and the caller's objects get their credential values back here.
            recoverRepositoriesConfigurations();

            return new ByteArrayInputStream(baos.toByteArray());
        } else {
            throw new RepositoryConfigurationException(location,
                    "Data are not instance of IExternalRepositoryConfiguration[]");
        }
    }

    /**
     * Each backup's setter is invoked with the saved value. Any reflection failure is rethrown
     * unchecked, which stops the remaining restores.
     */
    private void recoverRepositoriesConfigurations() {
        // recover in original objects from those backups
        for (RepositoryBackup repoBackup : repositoryBackup) {
            try {
                repoBackup.descriptor.getWriteMethod().invoke(repoBackup.config, repoBackup.value);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Collects, for one configuration, the annotated username and password values keyed by vault
     * key, then pairs them into Credentials. processAnnontations clears the values on conf and
     * records backups as a side effect, so this must run with repositoryBackup already
     * initialized.
     */
    private Map<String, Credentials> processProperties(IExternalRepositoryConfiguration conf, ILocation location) {
        Class<? extends IExternalRepositoryConfiguration> clazz = conf.getClass();
        Map<String, String> names = new HashMap<String, String>();
        Map<String, String> passwords = new HashMap<String, String>();
        try {
            PropertyDescriptor[] properties = Introspector.getBeanInfo(clazz).getPropertyDescriptors();
            for (PropertyDescriptor propertyDescriptor : properties) {
                if (propertyDescriptor.getPropertyType().equals(String.class)) {
                    String fieldName = propertyDescriptor.getName();
                    Field field = tryGetField(clazz, fieldName);
                    if (field == null) {
                        if (!"providerId".equalsIgnoreCase(fieldName)) {
                            LOGGER.error("No such field '" + fieldName + "' in class " + clazz);
                        }
                        continue;
                    }
                    Annotation[] annotations = field.getAnnotations();
                    processAnnontations(conf, location, propertyDescriptor, annotations, names, passwords);
                }
            }
        } catch (IntrospectionException e1) {
            throw new RuntimeException(e1);
        }
        return convertNamesPasswdsToCredentials(names, passwords);
    }

    /**
     * Needs both a getter and a setter: the getter supplies the value to store, and the setter is
     * needed both to clear the property and to restore it later.
     */
    private void processAnnontations(IExternalRepositoryConfiguration conf, ILocation location,
            PropertyDescriptor propertyDescriptor, Annotation[] annotationsCopy, Map<String, String> names,
            Map<String, String> passwords) {
        for (Annotation annotation : annotationsCopy) {
            if (annotation instanceof ExternalRepositoryCredentials) {
                try {
                    ExternalRepositoryCredentials credentialAnnotation = (ExternalRepositoryCredentials) annotation;

                    String key = createKeyIntoVault(location, conf, credentialAnnotation.credentialId());

                    Method writeMethod = propertyDescriptor.getWriteMethod();
                    Method readMethod = propertyDescriptor.getReadMethod();
                    if (writeMethod != null && readMethod != null) {
                        String value = (String) readMethod.invoke(conf);
                        if (credentialAnnotation.fieldType() == FieldType.USERNAME) {
                            names.put(key, value);
                        } else {
                            passwords.put(key, value);
                        }

                        // keep this property for recover in conf because
                        // property is nulled below
                        RepositoryBackup repositoryBackup2 = new RepositoryBackup(propertyDescriptor, conf, value);
                        repositoryBackup.add(repositoryBackup2);
                        // prevent property to be written into config
                        writeMethod.invoke(conf, new Object[1]);
                    }
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Pairs are formed per key from the username map only, so a password whose key has no username
     * entry is dropped. Example: names {k: "bob"}, passwords {} gives Credentials("bob", null);
     * names {k: ""} with passwords {k: null} gives no entry, so the update call then treats k as a
     * key to remove.
     */
    private Map<String, Credentials> convertNamesPasswdsToCredentials(Map<String, String> names, Map<String, String> passwords) {
        Map<String, Credentials> credentials = new LinkedHashMap<String, Credentials>();
        for (Entry<String, String> username : names.entrySet()) {
            String user = username.getValue();
            String password = passwords.get(username.getKey());
            if (!(getEmptyIfNull(user).isEmpty() && getEmptyIfNull(password).isEmpty())) {
                credentials.put(username.getKey(), new Credentials(user, password));
            }
        }
        return credentials;
    }

    /**
     * Method to create key for UserAccountVault. This key is composed from project id (if present), configuration id
     * and variable credentialsId.
     */
    private String createKeyIntoVault(ILocation location, IExternalRepositoryConfiguration configuration,
            String credentialsId) {
        // Example: project "alpha", configuration id "svn1", credentialId "main" gives
        // "repository-alpha-svn1-main"; a context that is not a project gives
        // "repository--svn1-main".
        IContext context = contextService.getLocationContext(location, true);
        String projectId = "";
        if (isContextProject(context)) {
            projectId = context.getName();
        }
        return "repository-" + projectId + "-" + configuration.getId() + "-" + credentialsId;
    }

    private boolean isContextProject(IContext context) {
        return ContextNature.PROJECT_NATURE.equals(context.getNature());
    }

    /**
     * Looks at fields declared on the class itself, then on its direct superclass only. A
     * SecurityException, or no match at either level, yields null.
     */
    private Field tryGetField(Class<? extends IExternalRepositoryConfiguration> clazz, String fieldName) {
        Field field = null;
        try {
            field = clazz.getDeclaredField(fieldName);
        } catch (SecurityException e1) {
            // ignore
        } catch (NoSuchFieldException e1) {
            field = tryGetFieldFromSuperClass(clazz, fieldName);
        }
        return field;
    }

    /**
     * Uses the same prefix that createKeyIntoVault puts before the configuration id:
     * "repository-alpha-" for project "alpha", "repository--" otherwise.
     */
    private Map<String, Credentials> getCredetialsForLocation(ILocation location) {
        IContext context = contextService.getLocationContext(location, true);
        Map<String, Credentials> credentials = new LinkedHashMap<String, Credentials>();

        String prefix = "repository-";
        if (isContextProject(context)) {
            prefix += context.getName();
        }
        prefix += "-";
        for (Entry<String, Credentials> record : UserAccountVault.getInstance().getRecords().entrySet()) {
            String key = record.getKey();
            // The prefix test alone would also match keys of other projects whose names extend
            // this one, so those are filtered out.
            if (key.startsWith(prefix) && !isKeyOfLongerProjectId(key, prefix)) {
                credentials.put(key, record.getValue());
            }
        }
        return credentials;
    }

    /**
     * The keys of project "alpha-beta" also start with "repository-alpha-": they are not project
     * "alpha"'s.
     */
    private boolean isKeyOfLongerProjectId(String key, String prefix) {
        // Checks every subcontext of the root. A key belongs to another project when that
        // project's prefix is strictly longer, extends this prefix, and the key starts with it.
        // Example: prefix "repository-alpha-", project "alpha-beta" with prefix
        // "repository-alpha-beta-", key "repository-alpha-beta-svn1-main" returns true.
        for (IContextId id : contextService.getAllSubcontextIds(contextService.getRootContextId())) {
            IContext other = contextService.getContextforId(id);
            String otherPrefix = "repository-" + other.getName() + "-";
            if (isContextProject(other) && otherPrefix.length() > prefix.length() && otherPrefix.startsWith(prefix)
                    && key.startsWith(otherPrefix)) {
                return true;
            }
        }
        return false;
    }

    private Field tryGetFieldFromSuperClass(Class<? extends IExternalRepositoryConfiguration> clazz, String fieldName) {
        Field field = null;
        try {
            // Only one level up the hierarchy is searched, so a field declared higher than the
            // direct superclass is not found.
            field = clazz.getSuperclass().getDeclaredField(fieldName);
        } catch (SecurityException e1) {
            // ignore
        } catch (NoSuchFieldException e1) {
            // ignore
        }
        return field;
    }

    /**
     * One nulled credential property: the descriptor whose setter restores it, the configuration
     * object it belongs to, and the value it held before it was cleared.
     */
    private static class RepositoryBackup {
        private PropertyDescriptor descriptor;

        private String value;

        private IExternalRepositoryConfiguration config;

        public RepositoryBackup(PropertyDescriptor descriptor, IExternalRepositoryConfiguration config, String value) {
            this.descriptor = descriptor;
            this.config = config;
            this.value = value;
        }
    }
}
