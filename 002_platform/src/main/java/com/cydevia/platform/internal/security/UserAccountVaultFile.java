/*
 * Holds the vault's records in memory as a map from key to credentials whose passwords stay
 * encrypted. The map is loaded from and saved to an XML document with an accounts root and one
 * account element per record, each with key, user and password children. Passwords are encrypted
 * in update and decrypted only when read through getCredentialsForKey or getRecords.
 * UserAccountVault makes one instance per read of the file, changes it with update, then saves it.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.internal.security.UserAccountVault.Credentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Utility class for work with the vault accounts.xml file */
class UserAccountVaultFile {
    private static final String ACCOUNTS_ELEMENT = "accounts";
    private static final String ACCOUNT_ELEMENT = "account";
    private static final String KEY_ELEMENT = "key";
    private static final String USER_ELEMENT = "user";
    private static final String PASSWORD_ELEMENT = "password";

    /**
     * Keeps the order of loading, but save and getRecords always use sorted key order.
     */
    private Map<String, Credentials> credentialsMap = new LinkedHashMap<String, Credentials>();
    private PasswordEncryptor encryptor;

    UserAccountVaultFile(InputStream content) {
        if (content == null) {
            throw new IllegalArgumentException("content is null");
        }
        // The encryptor is obtained before load, though load keeps passwords exactly as read,
        // still encrypted.
        encryptor = PasswordEncryptor.getInstance("<vault-encryption-key>");
        load(content);
    }

    private void load(InputStream inputStream) {
        try {
            // Load starts from an empty map so that it fully replaces the records.
            credentialsMap.clear();
            byte[] bytes = StreamUtils.suckStream(inputStream, false);
            // An empty stream means no accounts, and the map stays empty.
            if (bytes.length > 0) {
                Document doc = DOMHelper.parseDocument(new ByteArrayInputStream(bytes), "UTF-8");
                // Every direct child of the root is treated as an account, whatever its element
                // name.
                List<Element> containedElements = DOMHelper.getContainedElements(doc.getDocumentElement());
                for (Element accountElement : containedElements) {
                    Element keyElement = DOMHelper.getContainedElement(accountElement, KEY_ELEMENT);
                    String key = keyElement != null ? DOMHelper.getContainedText(keyElement).trim() : null;
                    Element userElement = DOMHelper.getContainedElement(accountElement, USER_ELEMENT);
                    String user = userElement != null ? DOMHelper.getContainedText(userElement).trim() : null;
                    Element passwordElement = DOMHelper.getContainedElement(accountElement, PASSWORD_ELEMENT);
                    // Unlike key and user, the password text is not trimmed.
                    String password = passwordElement != null ? DOMHelper.getContainedText(passwordElement) : null;
                    // Accounts with a missing or empty key are skipped with a warning. For a
                    // duplicate key the later element replaces the earlier one. A missing user or
                    // password becomes "" through Credentials.
                    if (ObjectUtils.emptyString(key)) {
                        Logger.getLogger(this).warn("Ignoring incomplete user account vault element: key=" + key + ", user=" + user);
                        continue;
                    }
                    credentialsMap.put(key, new Credentials(user, password));
                }
            }
        } catch (Exception e) {
            // Any failure, parse errors included, is rethrown unchecked with this message.
            throw new RuntimeException("Failed to load user account vault file", e);
        }
    }

    public void save(OutputStream outputStream) {
        try {
            Document doc = DOMHelper.createDocument();
            Element root = doc.createElement(ACCOUNTS_ELEMENT);
            doc.appendChild(root);

            // Keys are written in collator order, so the output does not depend on the order in
            // which records were added.
            for (String key : getSortedKeys()) {
                Credentials credentials = credentialsMap.get(key);
                Element account = DOMHelper.createChildElement(root, ACCOUNT_ELEMENT);
                DOMHelper.createChildElementWithTextValue(account, KEY_ELEMENT, key);
                DOMHelper.createChildElementWithTextValue(account, USER_ELEMENT, credentials.getUser());
                DOMHelper.createChildElementWithTextValue(account, PASSWORD_ELEMENT, credentials.getPassword());
            }

            try {
                // The document is serialized into memory first, so a transform failure happens
                // before any byte reaches outputStream.
                ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
                DOMHelper.writeDocument(doc, bytesOutput);
                StreamUtils.copy(new ByteArrayInputStream(bytesOutput.toByteArray()), outputStream);
            } catch (TransformerException e) {
                // Wrapped in IOException and then caught by the outer catch, which rethrows it as
                // a RuntimeException.
                throw new IOException(e);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to save user account vault file", e);
        }
    }

    /**
     * The stored entry stays encrypted; a new Credentials with the decrypted password is returned,
     * or null for an unknown key.
     */
    public Credentials getCredentialsForKey(String key) {
        Credentials credentials = credentialsMap.get(key);
        if (credentials == null) {
            return null;
        }
        return decrypt(credentials);
    }

    /**
     * Decrypts every record and inserts them in sorted key order.
     */
    public LinkedHashMap<String, Credentials> getRecords() {
        LinkedHashMap<String, Credentials> records = new LinkedHashMap<String, Credentials>();
        for (String key : getSortedKeys()) {
            records.put(key, getCredentialsForKey(key));
        }
        return records;
    }

    private List<String> getSortedKeys() {
        List<String> keys = new ArrayList<String>(credentialsMap.keySet());
        // Collator.getInstance compares keys by the rules of the default locale.
        Collections.sort(keys, Collator.getInstance());
        return keys;
    }

    /**
     * A removed key that is also added is put back with the new record; adding an existing key
     * replaces its record.
     */
    public void update(Map<String,Credentials> addedRecords, Collection<String> removedKeys) {
        if (removedKeys != null) {
            for (String removedKey : removedKeys) {
                credentialsMap.remove(removedKey);
            }
        }
        if (addedRecords != null) {
            for (Map.Entry<String, Credentials> entry : addedRecords.entrySet()) {
                String addedKey = entry.getKey();
                credentialsMap.put(addedKey, encrypt(entry.getValue()));
            }
        }
    }

    /**
     * Only the password is encrypted; the user name is stored as given.
     */
    private Credentials encrypt(Credentials value) {
        return new Credentials(value.getUser(), encrypt(value.getPassword()));
    }

    private Credentials decrypt(Credentials value) {
        return new Credentials(value.getUser(), decrypt(value.getPassword()));
    }

    private String encrypt(String password) {
        return encryptor.encrypt(password);
    }

    private String decrypt(String password) {
        return encryptor.decrypt(password);
    }
}
