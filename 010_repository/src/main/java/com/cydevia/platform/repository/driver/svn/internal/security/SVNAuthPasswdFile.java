/*
 * Maintains a password file of name:hash lines through SVNKeyValueFile, keyed by the user name
 * before the ':' separator. Passwords are hashed by the external htpasswd program at htpasswdPath.
 * That program is first probed for a -B (bcrypt) option and then run in batch, print-to-stdout
 * mode; the text after the first colon of its output is taken as the hash. createUser and
 * changePassword validate and hash the password and store the full line, and deleteUser removes
 * it. save delegates to the key-value file.
 */
package com.cydevia.platform.repository.driver.svn.internal.security;

import com.cydevia.core.util.Executor;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.i18n.Localization;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class SVNAuthPasswdFile implements SVNPasswdFile {
  
  private static final Logger log = Logger.getLogger(SVNAuthPasswdFile.class);
  
  @NotNull
  private SVNKeyValueFile file;
  private final String htpasswdPath;
  @NotNull
  private final Path passwdFile;
  /**
   * When false, createUser replaces an existing user instead of rejecting the name.
   */
  private final boolean checkIfExists;

  public SVNAuthPasswdFile(@NotNull File passwdFile, @NotNull String htpasswdPath, boolean checkIfExists) throws IOException {
    this.passwdFile = passwdFile.toPath();
    this.htpasswdPath = htpasswdPath;
    this.checkIfExists = checkIfExists;
    // Only a missing file is rejected; an empty file simply holds no users yet.
    if (!passwdFile.exists()) {
      throw new IOException("Password file '" + passwdFile + "' does not exist");
    }
    this.file = new SVNKeyValueFileImpl(passwdFile.toPath(), ':');
  }

  public SVNAuthPasswdFile(@NotNull File passwdFile, @NotNull String htpasswdPath) throws IOException {
    this(passwdFile, htpasswdPath, true);
  }

  /**
   * Accepts only US-ASCII passwords with no double quote. For example, "pässword" fails the
   * charset check and a"b fails the quote check.
   */
  private void validatePassword(String password) throws GeneralAuthException {
    if (!Charset.forName("US-ASCII").newEncoder().canEncode(password)) {
      throw new GeneralAuthException(Localization.getString("core.repository.message.passwordContainsCharactersOutOfCharset"));
    }
    if (password.indexOf('\"') > -1) {
      throw new GeneralAuthException(Localization.getString("core.repository.message.passwordContainsUnsafeCharacter"));
    }
  }
  
  private String obfuscatePasswordExternal(String password) throws IOException, GeneralAuthException {
    if (password == null || password.length() == 0) {
      throw new IllegalArgumentException("Empty password not accepted.");
    }
    validatePassword(password);
    // Uses bcrypt if available, otherwise MD5. -n prints the result to stdout instead of writing a
    // file, and -b takes the password from the arguments.
    String passwdArgs = (supportsBCrypt() ? "-nBb" : "-nmb");
    String[] htpasswdArgs = new String[] {passwdArgs, "USER", "PASS"};
    // Logging happens before the real password replaces the PASS placeholder, so the debug line
    // never shows it. USER stays a fixed placeholder name.
    if (log.isDebugEnabled()) {
      log.debug("Executing " + htpasswdPath + " with args " + Arrays.asList(htpasswdArgs));
    }
    htpasswdArgs[2] = password;
    CharArrayWriter outW = new CharArrayWriter();
    CharArrayWriter errW = new CharArrayWriter();
    int status = Executor.execute(htpasswdPath, htpasswdArgs, null, null, outW, errW);
    String out = outW.toString();
    String err = errW.toString();
    // Error output is logged even when the exit status is zero.
    if (err.length() > 0) {
      log.warn("Error output from " + htpasswdPath + ":\n" + err);
    }
    if (status != 0) {
      throw new IOException("Unable to execute " + htpasswdPath + ": status " + status + ":\n" + err);
    }
    out = out.trim();
    // Output such as "USER:HASH" yields "HASH". Output with no colon is treated as malformed.
    int i = out.indexOf(':');
    if (i < 0) {
      throw new IOException("Malformed output from " + htpasswdPath + ":\n" + out);
    }
    return out.substring(i + 1);
  }
  
  /**
   * Runs htpasswd with no arguments and looks for "-B" in its error output; the exit status is not
   * checked. This runs on every password hash, so each hash starts two processes.
   */
  private boolean supportsBCrypt() throws IOException {
    CharArrayWriter outW = new CharArrayWriter();
    CharArrayWriter errW = new CharArrayWriter();
    Executor.execute(htpasswdPath, new String[0], null, null, outW, errW);
    String err = errW.toString();
    return err.contains("-B");
  }
  
  /**
   * A missing htpasswd path and every IOException, including a non-zero exit or malformed output,
   * become a GeneralAuthException with a localized message.
   */
  private String obfuscatePassword(String password) {
    if (htpasswdPath == null) {
      throw new GeneralAuthException(Localization.getString("core.repository.message.unableToObfuscatePasswordPathNotConfigured"));
    }
    try {
      return obfuscatePasswordExternal(password);
    } catch (IOException e) {
      throw new GeneralAuthException(Localization.getString("core.repository.message.unableToObfuscatePasswordPathNotCorrectlyConfigured"), e);
    }
  }

  public void createUser(String username, String password) {
    // Names starting with @ are refused before any lookup. A null name passes this check.
    if (username != null && username.startsWith("@")) {
      throw new GeneralAuthException(Localization.getString("core.repository.message.usernameStartsWithAt", new String[] {username}));
    }
    
    if (checkIfExists && file.getEntries().containsKey(username)) {
      throw new GeneralAuthException(Localization.getString("core.repository.message.userAlreadyExists", new String[] {username}));
    }
    // Hashing happens before put, so a hashing failure leaves the stored entries unchanged.
    password = obfuscatePassword(password);
    // The stored value is the whole line, for example "user1:HASH", not just the hash.
    file.put(username, getFileLine(ObjectUtils.notNull(username), password));
  }
  
  @NotNull
  private String getFileLine(@NotNull String username, @NotNull String password) {
    return String.format("%s:%s", username, password);
  }

  public void deleteUser(@NotNull String username) {
    file.remove(username);
  }

  public void changePassword(String username, String password) {
    // The user must exist here regardless of checkIfExists.
    if (!file.getEntries().containsKey(username)) {
      throw new GeneralAuthException(Localization.getString("core.repository.message.userDoesNotExist", new String[] {username}));
    }
    password = obfuscatePassword(password);
    file.put(username, getFileLine(username, password));
  }

  @NotNull
  public Map<String, String> getUsers() {
    // Callers get a view that cannot be modified, so changes must go through createUser,
    // changePassword and deleteUser.
    return Collections.unmodifiableMap(file.getEntries());
  }
  
  public void save() throws IOException {
    file.save();
  }
  
  @NotNull
  public Path getPath() {
    return passwdFile;
  }
  
}
