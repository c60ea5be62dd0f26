/*
 * Declares the operations for SVN access control. It manages users and passwords, groups and their
 * members, and access entries per section and path for users and groups. Access values are plain
 * strings, and the constants give the no-access, read-only and read-write forms plus a wildcard
 * subject. Queries return rights for one path or, as path-to-value maps, for a whole section. They
 * also resolve which groups and users apply to a list of paths and which paths override a given
 * one. Bulk operations apply an XML patch, remove groups and ACLs for a repository path, and copy
 * ACL rights between paths.
 */
package com.cydevia.platform.repository.driver.svn.internal.security;

import com.cydevia.platform.spi.security.AuthenticationSourcePermission;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ISVNAuthManager {
  /**
   * Wildcard subject name for entries that apply to every user.
   */
  public static final String ALL_USERS = "*";

  /**
   * Compare access values against these constants rather than retyping the literals.
   */
  public static final String NO_ACCESS = "";
  public static final String ACCESS_READ_ONLY = "r";
  public static final String ACCESS_READWRITE = "rw";

  void createUser(String name, String password);
  void deleteUser(String name);
  void changePassword(String name, String newPassword);
  boolean userExists(String name);
  Collection<String> getUsers();
  Collection<String> getSections();

  void createGroup(String groupName);
  void deleteGroup(String groupName);
  Collection getGroups();
  void assignGroup(String userName, String groupName);
  void resignGroup(String userName, String groupName);
  Collection getAssignedGroups(String userName);
  Collection getGroupMembers(String groupName);

  void setUserACL(String userName, String section, String path, String value);
  void delUserACL(String userName, String section, String path);
  String getUserACLRights(String userName, String section, String path);
  Map<String, String> getUserACLRights(String userName, String section);
  Map<String, String> getGroupACLRights(String groupName, String section);

  void setGroupACL(String groupName, String section, String path, String value);
  void delGroupACL(String groupName, String section, String path);
  String getGroupACLRights(String groupName, String section, String path);

  boolean hasACL(String section, String path);
  /**
   * The flag decides whether paths inside a listed directory count as matches; results map to
   * lists of names.
   */
  Map<String, List<String>> getEffectiveGroupsAndUsers(String section, List<String> paths, boolean matchInsideOfDirectory);
  Map<String, List<String>> getEffectiveUsers(String section, List<String> paths, boolean matchInsideOfDirectory);
  List<String> getOverridenPaths(String section, String path);

  Map<String, Set<String>> patch(String patchXml);

  AuthenticationSourcePermission getAuthSrcPermission(String section, String path);

  void delGroupsAndACL(String repository, String path, String rightGroupId);

  /**
   * oldPath may be null, while newPath and section are required.
   */
  boolean copyACLRights(@Nullable String oldPath, @NotNull String newPath, @NotNull String section);
}
