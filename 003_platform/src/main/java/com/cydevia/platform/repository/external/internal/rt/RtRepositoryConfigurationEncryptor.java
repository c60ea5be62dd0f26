/*
 * Turns repository configuration objects into encrypted strings and back. encrypt writes the
 * object and then its id with Java serialization, Base64-encodes the bytes and encrypts the text.
 * decrypt reverses these steps and reads the two objects in the order they were written. The
 * configuration classes come from the registered repository providers, so the constructor builds a
 * composite class loader from them once, and decrypt resolves classes through it.
 */
package com.cydevia.platform.repository.external.internal.rt;

import com.cydevia.core.util.Base64;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.security.PasswordEncryptor;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IExternalRepositoryProviderRegistry;
import com.cydevia.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import org.jetbrains.annotations.NotNull;

public class RtRepositoryConfigurationEncryptor {
    @NotNull
    private final PasswordEncryptor encryptor = PasswordEncryptor.getInstance("<ENCRYPTION_KEY>");
    @NotNull
    private final IExternalRepositoryProviderRegistry providerRegistry;
    @NotNull
    private final ClassLoader deserializationClassLoader;

    public RtRepositoryConfigurationEncryptor() {
        this.providerRegistry = PlatformContext.getPlatform()
                .lookupService(IExternalRepositoryProviderRegistry.class);
        this.deserializationClassLoader = composeClassloader();
    }


    @NotNull
    private ClassLoader composeClassloader() {
        // Collects the class loader of each provider's configuration class, found by creating an
        // empty configuration. Providers registered after this object is constructed are not
        // included.
        CompositeClassLoader classLoader = new CompositeClassLoader();
        for (IExternalRepositoryProvider provider : providerRegistry.getProviders()) {
            IExternalRepositoryProvider.IExternalRepositoryConfiguration configuration = provider.createEmptyConfiguration();
            Class<?> configClass = configuration.getClass();
            classLoader.add(configClass.getClassLoader());
        }
        return classLoader;
    }

    @NotNull
    public String encrypt(@NotNull IResourceTraceabilityRepositoryConfiguration config) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        try (ObjectOutputStream objectOut = new ObjectOutputStream(byteOut)) {
            // the id is written separately after the configuration object
            objectOut.writeObject(config);
            objectOut.writeObject(config.getId());
            objectOut.flush();
            // The encryptor works on text, so the serialized bytes are Base64-encoded first.
            // decrypt decodes them after decrypting.
            return encryptor.encrypt(Base64.encodeBytes(byteOut.toByteArray()));
        } catch (IOException e) {
            throw new RuntimeException("Failed to serialize RT repository configuration", e);
        }
    }

    @NotNull
    public IResourceTraceabilityRepositoryConfiguration decrypt(@NotNull String encryptedConfig) {
        byte[] data = Base64.decode(encryptor.decrypt(encryptedConfig));
        try (ObjectInputStream objectIn = new CustomClassLoaderObjectInputStream(new ByteArrayInputStream(data), deserializationClassLoader)) {
            IResourceTraceabilityRepositoryConfiguration config = (IResourceTraceabilityRepositoryConfiguration) objectIn.readObject();
            // Restores the id read as the second object, matching the write order in encrypt. A
            // stream with a different layout ends in a ClassCastException or an IOException, both
            // of which are wrapped below.
            config.setId((String) objectIn.readObject());
            return config;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new RuntimeException("Failed to deserialize RT repository configuration", e);
        }
    }

    /**
     * Resolves classes through the given class loader, which knows the providers' configuration classes.
     */
    private static class CustomClassLoaderObjectInputStream extends ObjectInputStream {
        @NotNull
        private final ClassLoader loader;

        public CustomClassLoaderObjectInputStream(@NotNull InputStream in, @NotNull ClassLoader loader) throws IOException {
            super(in);
            this.loader = loader;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            String name = desc.getName();
            // Passing false loads the class without running its static initializer.
            return Class.forName(name, false, loader);
        }
    }
}
