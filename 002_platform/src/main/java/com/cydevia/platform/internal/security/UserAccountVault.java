/*
 * Reads and updates named credentials held in an XML file, leaving parsing, encryption and writing
 * to UserAccountVaultFile. Each operation rereads the file through FileHelper under a file lock,
 * so records written elsewhere are seen. All instance methods that touch the file are synchronized
 * on the vault, so calls in one process run one at a time. The shared instance uses the configured
 * vault directory; other instances can point at any file.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.i18n.Localization;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Simple user name and password storage accessed by key. The records are
 * kept in the accounts.xml file of the configured vault directory.
 */
public class UserAccountVault {
    private static final String ACCOUNTS_FILE = "accounts.xml";

    private static UserAccountVault instance;

    /**
     * Created on the first call under the class lock; the configured directory is read only at
     * that time.
     */
    @NotNull
    public static synchronized UserAccountVault getInstance() {
        if (instance == null) {
            File vaultPath = Configuration.getInstance().userManagement().userAccountVault();
            instance = new UserAccountVault(new File(vaultPath, ACCOUNTS_FILE));
        }
        return instance;
    }

    /**
     * A null user or password is stored as "", so the getters never return null.
     */
    public static class Credentials {
        private final String user;
        private final String password;

        public Credentials(@Nullable final String user, @Nullable final String password) {
            String nonNullUser = user, nonNullPassword = password;
            if (nonNullUser == null) {
                nonNullUser = "";
            }
            if (nonNullPassword == null) {
                nonNullPassword = "";
            }
            this.user = nonNullUser;
            this.password = nonNullPassword;
        }

        @NotNull
        public String getUser() {
            return this.user;
        }

        @NotNull
        public String getPassword() {
            return this.password;
        }
    }

    private final File accountsFile;

    /**
     * The constructor does not touch the file; it is read on each call.
     */
    public UserAccountVault(File accountsFile) {
        this.accountsFile = accountsFile;
    }

    @NotNull
    public synchronized Credentials getCredentialsForKey(@NotNull final String key) {
        Credentials credentials = tryGetCredentialsForKey(key);
        if (credentials == null) {
            throw new UserFriendlyRuntimeException(Localization.getString("core.userAccountVault.keyNotDefined", new String[]{key}));
        }
        return credentials;
    }

    /**
     * Returns credentials with a decrypted password, or null for an unknown key; I/O failures are
     * rethrown unchecked.
     */
    @Nullable
    public synchronized Credentials tryGetCredentialsForKey(@NotNull final String key) {
        try {
            UserAccountVaultFile vaultFile = FileHelper.readWithLock(accountsFile, accountsFileReader);
            return vaultFile.getCredentialsForKey(key);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a fresh map on each call, ordered by key, with decrypted passwords.
     */
    @NotNull
    public synchronized LinkedHashMap<String, Credentials> getRecords() {
        try {
            UserAccountVaultFile vaultFile = FileHelper.readWithLock(accountsFile, accountsFileReader);
            return vaultFile.getRecords();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removals are applied before additions, so a key that is both removed and added ends up with
     * the new record. Passwords of added records are encrypted before the file is written.
     */
    public synchronized void update(@Nullable final Map<String, Credentials> addedRecords, @Nullable final Collection<String> removedKeys) {
        try {
            FileHelper.updateWithLock(accountsFile, accountsFileReader, new FileHelper.IWriter<UserAccountVaultFile>() {
                @Override
                public boolean write(OutputStream out, UserAccountVaultFile vaultFile) throws IOException {
                    vaultFile.update(addedRecords, removedKeys);
                    vaultFile.save(out);
                    return true;
                }
            }, true, true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Each read builds a new UserAccountVaultFile from the locked stream, so nothing parsed is
     * kept between calls.
     */
    private final FileHelper.IReader<UserAccountVaultFile> accountsFileReader = new FileHelper.IReader<UserAccountVaultFile>() {
        @Override
        public UserAccountVaultFile read(InputStream in) throws IOException {
            return new UserAccountVaultFile(in);
        }
    };
}
