package com.cydevia.platform.repository.driver.svn.internal.security;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.FileHelper;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>Class SVNAuthAccessFile allows to manipulate with Apache SVN access file.</p><p>Use {@link #save()} to persist the access file.</p><p>Apache SVN uses
 * authz file for authorization. The file consists of a {@code [groups]} section listing group members
 * and of sections for repository paths followed by a list of access rules, e.g.:</p><pre>
 * [groups]
 * salesgroup = user1
 *
 * [somerepo:/projects/project1/salestuff]
 * @salesgroup = rw</pre>
 *
 */
public final class SVNAuthAccessFile {
    private static final @NotNull Logger log = Logger.getLogger(SVNAuthAccessFile.class);
    private static final @NotNull String GROUPS_SECTION_NAME = "groups";
    private final File accessFile;
    private boolean changed = false;

    private final @NotNull Map<String, AccessSection> sectionMap = new LinkedHashMap<String, AccessSection>();

    private static @NotNull String fixGroupName(@NotNull String groupname) {
        return groupname.startsWith("~") ? new StringBuilder("~@").append(groupname.substring(1)).toString() : new StringBuilder("@").append(groupname).toString();
    }

    /**
     * Takes the text between the first '[' and the first ']'. For example "[repo:/a]" gives
     * "repo:/a".
     */
    private static @NotNull String parseSectionName(@NotNull String line) {
        int i = line.indexOf('[');
        int j = line.indexOf(']');
        return line.substring(i + 1, j);
    }

    private static @NotNull String getCharsetName() {
        return Configuration.getInstance().repository().accessFileEncoding();
    }

    private static class AccessSection {
        AccessSection(@Nullable String name) {
            this.name = name;
            // the section header is kept as the first line of the section
            if (name != null) {
                lines.add(new DecomposedLine('[' + name + ']'));
            }
        }

        private final @Nullable String name;
        private final @NotNull List<DecomposedLine> lines = new ArrayList<DecomposedLine>();

        @Nullable
        public String getName() {
            return name;
        }

        public @NotNull List<DecomposedLine> getLines() {
            return lines;
        }

        public void addLine(@NotNull DecomposedLine line) {
            lines.add(line);
        }

        public void removeLines(@NotNull List<DecomposedLine> marked) {
            lines.removeAll(marked);
        }
    }

    private static class DecomposedLine {
        private final @NotNull String key;
        private final @NotNull List<String> values;
        /**
         * Holds the text to write. It is set to the original text on parse, so untouched lines,
         * including comments and blank lines, are written back unchanged. It is null after a
         * change, which makes compose() rebuild the line as "key = v1, v2".
         */
        private String composed;

        public DecomposedLine(@NotNull String line) {
            this.composed = line;
            int i = line.indexOf('=');
            if (i > -1) {
                key = line.substring(0, i).trim();
                values = new ArrayList<String>();
                String valuesText = line.substring(i + 1);
                int len = valuesText.length();
                // Splits the text after '=' on commas, trimming each value and dropping empty
                // ones. Starting at -1 makes the first value begin at index 0. For example "@sales
                // = user1, , user2" gives key "@sales" and values [user1, user2].
                for (int start = -1; start < len; ) {
                    int end = valuesText.indexOf(',', start + 1);
                    if (end < 0) {
                        end = len;
                    }
                    String value = valuesText.substring(start + 1, end).trim();
                    if (value.length() > 0) {
                        values.add(value);
                    }
                    start = end;
                }
            } else {
                key = line;
                values = new ArrayList<String>();
            }
        }

        public DecomposedLine(@NotNull String key, @NotNull List<String> values) {
            this.key = key;
            this.values = new ArrayList<String>(values);
        }

        public @NotNull String compose() {
            if (composed == null) {
                composed = composeInternal();
            }
            return composed;
        }

        /**
         * A line without values composes as "key = ", which is how an empty group is written.
         */
        public @NotNull String composeInternal() {
            StringBuffer buf = new StringBuffer();
            buf.append(key);
            buf.append(" = ");
            Iterator<String> i = values.iterator();
            while (i.hasNext()) {
                buf.append(i.next());
                if (i.hasNext()) {
                    buf.append(", ");
                }
            }
            return buf.toString();
        }

        public boolean isNegated() {
            return key.startsWith("~");
        }

        /**
         * True for "*" and "~*".
         */
        public boolean isAll() {
            String k = isNegated() ? key.substring(1) : key;
            return k.startsWith("*");
        }

        public boolean isGroup() {
            String k = isNegated() ? key.substring(1) : key;
            return k.startsWith("@");
        }

        public @NotNull String getName() {
            boolean negated = isNegated();
            boolean group = isGroup();
            int prefixLength = (negated ? 1 : 0) + (group ? 1 : 0);
            String name = key.substring(prefixLength);
            return negated ? new StringBuilder("~").append(name).toString() : name;
        }

        /**
         * Only the first value counts as rights, and a line with no values yields "".
         */
        public @NotNull String getRights() {
            return values.isEmpty() ? "" : values.get(0);
        }

        public void addValue(@NotNull String val) {
            values.add(val);
            composed = null;
        }

        public boolean removeValue(@NotNull String val) {
            composed = null;
            return values.remove(val);
        }
    }

    /**
     * Reads and parses file
     *
     * @param accessFile file containing SVN permissions configuration
     * @throws IOException may be thrown as a result of IO failure
     */

    public SVNAuthAccessFile(@NotNull File accessFile) throws IOException {
        this.accessFile = accessFile;
        // File.length() is 0 for a missing file as well as an empty one, so both are rejected
        // here.
        if (accessFile.length() == 0) {
            throw new IOException(new StringBuilder("Access file '").append(accessFile).append("' does not exist or is empty").toString());
        }
        load(new InputStreamReader(new FileInputStream(accessFile), getCharsetName()));
    }

    /**
     * Reads and parses access file from input stream
     * @param is the input stream to read from
     * @throws IOException an IO error occurred
     */
    public SVNAuthAccessFile(@NotNull InputStream is) throws IOException {
        accessFile = null;
        load(new InputStreamReader(is, getCharsetName()));
    }

    /**
     * Creates temporary access file from string
     *
     * @param frag string with the contents of future access file
     * @throws IOException may be thrown as a result of IO failure
     */
    private SVNAuthAccessFile(@NotNull String frag) throws IOException {
        accessFile = null;
        load(new StringReader(frag));
    }

    private void load(@NotNull Reader reader) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("LOADING ACCESS FILE");
        }
        BufferedReader bufferedReader = new BufferedReader(reader);
        try {
            // Lines before the first header belong to a section with a null name and no header
            // line. It is put first so it is written back first.
            AccessSection curSection = new AccessSection(null);
            sectionMap.put(curSection.getName(), curSection);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // A line starting with '[' starts a new section (a comment may hold one too). A
                // section's header line is added by the AccessSection constructor, not by this branch.
                if (line.trim().startsWith("[")) {
                    curSection = new AccessSection(parseSectionName(line));
                    sectionMap.put(curSection.getName(), curSection);
                } else {
                    curSection.addLine(new DecomposedLine(line));
                }
            }
        } finally {
            bufferedReader.close();
        }
    }

    /**
     * Removes the user from every group line listing them. changed is set only when the user was
     * listed.
     */
    private void deleteUserFromGroups(@NotNull String username) {
        AccessSection sec = sectionMap.get(GROUPS_SECTION_NAME);
        if (sec == null) {
            return;
        }
        for (DecomposedLine line : sec.getLines()) {
            if (isValidLine(line.compose())) {
                if (line.values.contains(username)) {
                    line.removeValue(username);
                    changed = true;
                }
            }
        }
    }

    /**
     * Only rules keyed exactly by the login are removed. Group rules and negated "~login" rules
     * stay.
     */
    private void deleteUserFromACLs(@NotNull String username, @NotNull AccessSection sec) {
        List<DecomposedLine> marked = new ArrayList<DecomposedLine>();
        for (DecomposedLine line : sec.getLines()) {
            if (isValidLine(line.compose()) && line.key.equals(username)) {
                changed = true;
                marked.add(line);
            }
        }
        sec.removeLines(marked);
    }

    private void deleteGroupFromACLs(@NotNull String groupname, @NotNull AccessSection sec) {
        groupname = fixGroupName(groupname);
        List<DecomposedLine> marked = new ArrayList<DecomposedLine>();
        for (DecomposedLine line : sec.getLines()) {
            if (isValidLine(line.compose()) && line.key.equals(groupname)) {
                changed = true;
                marked.add(line);
            }
        }
        sec.removeLines(marked);
    }

    private void deleteUserFromACLs(@NotNull String username) {
        for (AccessSection sec : sectionMap.values()) {
            // Skips the leading unnamed section and [groups], which hold no path rules.
            if (sec.name != null && !sec.name.equals(GROUPS_SECTION_NAME)) {
                deleteUserFromACLs(username, sec);
            }
        }
    }

    private void deleteGroupFromACLs(@NotNull String groupname) {
        for (AccessSection sec : sectionMap.values()) {
            if (sec.name != null && !sec.name.equals(GROUPS_SECTION_NAME)) {
                deleteGroupFromACLs(groupname, sec);
            }
        }
    }

    /**
     * Removes username from access file. In particular, from [groups] section
     * and all places where username is permitted some access.
     *
     * @param username the user's username
     */
    public void deleteUser(@NotNull String username) {
        // Checked before any change, so a rejected name leaves the file untouched.
        validateUserName(username);
        deleteUserFromGroups(username);
        deleteUserFromACLs(username);
    }

    /**
     * Creates new group of users in {@code [groups]} section.
     *
     * @param groupname name of the group to create
     */
    public void createGroup(@NotNull String groupname) {
        AccessSection sec = sectionMap.get(GROUPS_SECTION_NAME);
        if (sec == null) {
            // Creating [groups] counts as a change even when the group line then turns out to
            // exist already.
            sec = addGroupsSection();
            changed = true;
        }
        for (DecomposedLine line : sec.getLines()) {
            if (isValidLine(line.compose())) {
                if (line.key.equals(groupname)) {
                    return; //already exist
                }
            }
        }
        changed = true;
        List<String> emptyList = Collections.emptyList();
        DecomposedLine dec = new DecomposedLine(groupname, emptyList);
        sec.addLine(dec);
    }

    /**
     * Removes group including all its access rules in the whole file.
     *
     * @param groupname the name of the group to delete
     */
    public void deleteGroup(@NotNull String groupname) {
        AccessSection sec = sectionMap.get(GROUPS_SECTION_NAME);
        if (sec == null) {
            return;
        }
        // Removes the group definition and then every "@group" rule in path sections. changed is
        // set only when a definition line was removed.
        List<DecomposedLine> marked = new ArrayList<DecomposedLine>();
        for (DecomposedLine line : sec.getLines()) {
            if (isValidLine(line.compose()) && line.key.equals(groupname)) {
                changed = true;
                marked.add(line);
            }
        }
        sec.removeLines(marked);
        deleteGroupFromACLs(groupname);
    }

    /**
     * Comment lines, section header lines, blank lines and any other line without '=' are not
     * rules and are skipped by every lookup and change.
     */
    private boolean isValidLine(@NotNull String line) {
        if (line.trim().startsWith("#")) {
            return false;
        }
        //section header lines are not rules
        if (line.trim().startsWith("[")) {
            return false;
        }
        if (line.indexOf('=') < 0) {
            return false;
        }
        return true;
    }

    private @NotNull Collection<String> getGroups(@NotNull List<DecomposedLine> lines) {
        Collection<String> ret = new HashSet<String>();
        for (DecomposedLine line : lines) {
            if (!isValidLine(line.compose())) {
                continue;
            }
            ret.add(line.key);
        }
        return ret;
    }

    /**
     * Returns list of existent groups of users
     *
     * @return list of strings
     */
    public @NotNull Collection<String> getGroups() {
        AccessSection sec = sectionMap.get(GROUPS_SECTION_NAME);
        if (sec != null) {
            return Collections.unmodifiableCollection(getGroups(sec.getLines()));
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Rebuilds the map because LinkedHashMap keeps insertion order. This places [groups] right
     * after the leading unnamed section and before every path section, so it is written there.
     */
    private @NotNull AccessSection addGroupsSection() {
        AccessSection sec = new AccessSection(GROUPS_SECTION_NAME);
        Map<String, AccessSection> tmp = new LinkedHashMap<String, AccessSection>(sectionMap);
        sectionMap.clear();
        if (tmp.containsKey(null)) {
            sectionMap.put(null, tmp.remove(null));
        }
        sectionMap.put(sec.getName(), sec);
        sectionMap.putAll(tmp);
        return sec;
    }

    private @NotNull AccessSection addSection(@Nullable String name) {
        AccessSection sec = new AccessSection(name);
        sectionMap.put(sec.getName(), sec);
        return sec;
    }

    /**
     * Adds user to the specified group.
     *
     * @param username username of the user
     * @param groupname the name of the group to be assigned
     */
    public void assignGroup(@NotNull String username, @NotNull String groupname) {
        validateUserName(username);
        AccessSection sec = sectionMap.get(GROUPS_SECTION_NAME);
        if (sec == null) {
            sec = addGroupsSection();
            changed = true;
        }
        for (DecomposedLine line : sec.getLines()) {
            if (isValidLine(line.compose())) {
                if (line.key.equals(groupname)) {
                    // A user already listed is not added again, and the line is left untouched.
                    if (!line.values.contains(username)) {
                        line.addValue(username);
                        changed = true;
                    }
                    return;
                }
            }
        }
        changed = true;
        DecomposedLine dec = new DecomposedLine(groupname, Collections.singletonList(username));
        sec.addLine(dec);
    }

    /**
     * Removes user from specified group.
     *
     * @param username username of the user
     * @param groupname the name of the group to be excluded from
     */
    public void resignGroup(@NotNull String username, @NotNull String groupname) {
        validateUserName(username);
        AccessSection sec = sectionMap.get(GROUPS_SECTION_NAME);
        if (sec == null) {
            return;
        }
        // Removes the user from every line with that group key, not only the first.
        for (DecomposedLine line : sec.getLines()) {
            if (isValidLine(line.compose())) {
                if (line.key.equals(groupname)) {
                    if (line.removeValue(username)) {
                        changed = true;
                    }
                }
            }
        }
    }

    private @NotNull Collection<String> getAssignedGroups(@NotNull List<DecomposedLine> lines, @NotNull String username) {
        validateUserName(username);
        Collection<String> ret = new HashSet<String>();
        for (DecomposedLine line : lines) {
            if (!isValidLine(line.compose())) {
                continue;
            }
            if (line.values.contains(username)) {
                ret.add(line.key);
            }
        }
        return ret;
    }

    /**
     * Get the list of groups the specified user is assigned to.
     *
     * @param username username of the user
     * @return list of strings
     */
    public @NotNull Collection<String> getAssignedGroups(@NotNull String username) {
        validateUserName(username);
        AccessSection sec = sectionMap.get(GROUPS_SECTION_NAME);
        if (sec != null) {
            return Collections.unmodifiableCollection(getAssignedGroups(sec.getLines(), username));
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Only the first rule line for the group is used. Members keep their file order.
     */
    private @NotNull Set<String> getGroupMembers(@NotNull List<DecomposedLine> lines, @NotNull String groupname) {
        Collection<DecomposedLine> local = new ArrayList<DecomposedLine>();
        String key;
        for (DecomposedLine line : lines) {
            if (!isValidLine(line.compose())) {
                continue;
            }
            key = line.key;
            if (key.equals(groupname)) {
                local.add(line);
                break;
            }
        }
        Set<String> ret = new LinkedHashSet<String>();
        for (DecomposedLine line : local) {
            ret.addAll(line.values);
        }
        return ret;
    }

    /**
     * A leading '~' means all users in allUsers who are not members of the named group.
     */
    private @NotNull Collection<String> getGroupMembers(@NotNull String groupname, @Nullable Set<String> allUsers) {
        AccessSection sec = sectionMap.get(GROUPS_SECTION_NAME);
        if (sec != null) {
            Collection<String> members;
            if (groupname.startsWith("~")) {
                members = new LinkedHashSet<String>(allUsers != null ? allUsers : getAllUsers());
                members.removeAll(getGroupMembers(sec.getLines(), groupname.substring(1)));
            } else {
                members = getGroupMembers(sec.getLines(), groupname);
            }

            return Collections.unmodifiableCollection(members);

        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Returns set of user logins added to the specified group.
     *
     * @param groupname the name of the group to be expanded
     * @return list of strings
     */
    public Collection<String> getGroupMembers(String groupname) {
        return getGroupMembers(groupname,null);
    }

    /**
     * Only the member lists in [groups] are scanned. Users who appear only in path rules are not
     * included.
     */
    public @NotNull Collection<String> getAllUsers() {
        Set<String> result = new LinkedHashSet<String>();
        AccessSection sec = sectionMap.get(GROUPS_SECTION_NAME);
        if (sec != null) {
            for (DecomposedLine line : sec.getLines()) {
                if (!isValidLine(line.compose())) {
                    continue;
                }
                result.addAll(line.values);
            }
        }
        return result;
    }

    public @NotNull Collection<String> getAllSections() {
        return Collections.unmodifiableSet(sectionMap.keySet());
    }

    /**
     * With a repository, "repo" and "/a" give "repo:/a". Without one, the path alone is the
     * section name.
     */
    private @NotNull String makeSectionName(@Nullable String repository, @NotNull String path) {
        if (repository == null) {
            return path;
        }

        return new StringBuilder(String.valueOf(repository)).append(':').append(path).toString();

    }

    /**
     * Drops everything up to and including the first ':'. For example "repo:/a/b" gives "/a/b". A
     * name without ':' is returned whole.
     */
    private @Nullable String getPathFromSectionName(@Nullable String sectionName) {
        return sectionName != null ? sectionName.substring(1 + sectionName.indexOf(':')) : null;
    }

    private void setACL(@Nullable String repository, @NotNull String path, @NotNull String name, @NotNull String rights) {
        String secName = makeSectionName(repository, path);
        AccessSection sec = sectionMap.get(secName);
        if (sec == null) {
            sec = addSection(secName);
            changed = true;
        }
        // The first matching rule gets its values replaced by the single rights value. addValue
        // also resets the cached text, so the line is rewritten. Without a match, a new rule is
        // appended to the section.
        for (DecomposedLine line : sec.getLines()) {
            if (isValidLine(line.compose())) {
                if (line.key.equals(name)) {
                    changed = true;
                    line.values.clear();
                    line.addValue(rights);
                    return;
                }
            }
        }
        changed = true;
        DecomposedLine dec = new DecomposedLine(name, Collections.singletonList(rights));
        sec.addLine(dec);
    }

    private void delACL(@Nullable String repository, @NotNull String path, @NotNull String name) {
        String secName = makeSectionName(repository, path);
        AccessSection sec = sectionMap.get(secName);
        if (sec == null) {
            return;
        }
        List<DecomposedLine> marked = new ArrayList<DecomposedLine>();
        for (DecomposedLine line : sec.getLines()) {
            if (isValidLine(line.compose()) && line.key.equals(name)) {
                changed = true;
                marked.add(line);
            }
        }
        sec.removeLines(marked);
    }

    private @Nullable String getACLRights(@Nullable String repository, @NotNull String path, @NotNull String name) {
        String secName = makeSectionName(repository, path);
        AccessSection sec = sectionMap.get(secName);
        if (sec == null) {
            return null;
        }
        for (DecomposedLine line : sec.getLines()) {
            if (isValidLine(line.compose())) {
                if (line.key.equals(name)) {
                    return line.getRights();
                }
            }
        }
        return null;
    }

    /**
     * Adds or modifies permission for the specified user.
     *
     * @param repository name of the repository
     * @param path path inside repository to add access rules
     * @param username name of the user
     * @param rights access rights (e.g. rw, r)
     */
    public void setUserACL(@Nullable String repository, @NotNull String path, @NotNull String username, @NotNull String rights) {
        validateUserName(username);
        setACL(repository, path, username, rights);
    }

    /**
     * Removes particular user from the specified section.
     *
     * @param repository name of the repository
     * @param path path inside repository ruled by a given section
     * @param username name of the user
     */
    public void delUserACL(@Nullable String repository, @NotNull String path, @NotNull String username) {
        validateUserName(username);
        delACL(repository, path, username);
    }

    public @Nullable String getUserACLRights(@Nullable String repository, @NotNull String path, @NotNull String username) {
        validateUserName(username);
        return getACLRights(repository, path, username);
    }

    public @NotNull Map<String, String> getUserACLRights(@Nullable String repository, @NotNull String path) {
        return getACLRights(repository, path, false);
    }

    public @NotNull Map<String, String> getGroupACLRights(@Nullable String repository, @NotNull String path) {
        return getACLRights(repository, path, true);
    }

    /**
     * Splits rules by isGroup(). "*" rules land in the user map, and group entries are keyed
     * without '@', e.g. "~sales".
     */
    private @NotNull Map<String, String> getACLRights(@Nullable String repository, @NotNull String path, boolean group) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        String secName = makeSectionName(repository, path);
        AccessSection sec = sectionMap.get(secName);
        if (sec != null) {
            for (DecomposedLine line : sec.getLines()) {
                if (isValidLine(line.compose())) {
                    if (group == line.isGroup()) {
                        result.put(line.getName(), line.getRights());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies only rule lines, so comments from the source are not copied. It acts only when the
     * source section exists and the destination does not, and returns false otherwise.
     */
    public boolean copyACLRights(@Nullable String repository, @NotNull String sourcePath, @NotNull String destinationPath) {
        AccessSection sourceSection = sectionMap.get(makeSectionName(repository, sourcePath));
        String destinationSectionName = makeSectionName(repository, destinationPath);
        AccessSection destinationSection = sectionMap.get(destinationSectionName);
        if (sourceSection != null && destinationSection == null) {
            destinationSection = addSection(destinationSectionName);
            changed = true;
            for (DecomposedLine line : sourceSection.getLines()) {
                if (isValidLine(line.compose())) {
                    destinationSection.addLine(new DecomposedLine(line.compose()));
                }
            }
        } else {
            return false;
        }

        return true;
    }
    /**
     * Grants access to the specified group of users (and creates the group if it does not exist yet).
     *
     * @param repository name of the repository
     * @param path path inside repository to add access rules
     * @param group name of the group
     * @param rights access rights (e.g. rw, r)
     */
    public void setGroupACL(@Nullable String repository, @NotNull String path, @NotNull String group, @NotNull String rights) {
        // The group is defined under its plain name, while the rule key keeps the negation. For
        // example "~sales" creates group "sales" and sets rule "~@sales".
        createGroup(getGroupName(group));
        setACL(repository, path, fixGroupName(group), rights);
    }

    private @NotNull String getGroupName(@NotNull String group) {
        if (group.startsWith("~")) {
            return group.substring(1);
        }
        return group;
    }

    /**
     * Removes access for particular group.
     *
     * @param repository name of the repository
     * @param path path inside repository ruled by a given section
     * @param groupname the name of the group
     */
    public void delGroupACL(@Nullable String repository, @NotNull String path, @NotNull String groupname) {
        delACL(repository, path, fixGroupName(groupname));
    }

    public String getGroupACLRights(@Nullable String repository, @NotNull String path, @NotNull String groupname) {
        return getACLRights(repository, path, fixGroupName(groupname));
    }

    public boolean hasACL(@Nullable String repository, @NotNull String path) {
        String secName = makeSectionName(repository, path);
        AccessSection sec = sectionMap.get(secName);
        if (sec != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns permission for logins for given paths and all groups where logins are listed (in abbreviated form).
     *
     * @param paths list of particular paths directly specified in authz file for
     * which set of logins and group names shall be returned
     * @param allUsers set of all users found in any permissions
     * @param rw flag indicating that the user is granted "r" and "w"
     * @return conversion map which maps string path to list of strings
     */
    public @NotNull Map<String, List<String>> getEffectiveGroupsAndUsers(@Nullable String repository, @NotNull List<String> paths, @NotNull Set<String> allUsers, boolean rw) {
        return getEffectiveUsers(repository, paths, allUsers, rw, true);
    }

    /**
     * Returns separate permission for each user (without abbreviated group names).
     *
     * @param paths list of particular paths directly specified in authz file for
     * which set of logins and group names shall be returned
     * @param allUsers set of all users found in any permissions
     * @param rw flag indicating that the user is granted "r" and "w"
     * @return conversion map which maps string path to list of strings
     */
    public @NotNull Map<String, List<String>> getEffectiveUsers(@Nullable String repository, @NotNull List<String> paths, @NotNull Set<String> allUsers, boolean rw) {
        return getEffectiveUsers(repository, paths, allUsers, rw, false);
    }

    private @NotNull Map<String, List<String>> getEffectiveUsers(@Nullable String repository, @NotNull List<String> paths, @NotNull Set<String> allUsers, boolean rw, boolean groupsAsWell) {
        Map<String, List<String>> result = new HashMap<String, List<String>>(paths.size());
        Map<String, Set<String>> groupCache = new HashMap<String, Set<String>>();
        for (String path : paths) {
            result.put(path, getEffectiveUsers(repository, path, allUsers, rw, groupsAsWell, groupCache));
        }
        return result;
    }

    /**
     * Returns separate permission for each user (without abbreviated group names).
     *
     * @param path a particular path
     * @param allUsers set of all users found in any permissions
     * @param rw flag indicating that the user is granted "r" and "w"
     * @param groupsAsWell if "true" group name abbreviations are returned instead of user lists
     * @param groupCache cache of group names
     * @return list of strings
     */
    public @NotNull List<String> getEffectiveUsers(@Nullable String repository, @NotNull String path, @NotNull Set<String> allUsers, boolean rw, boolean groupsAsWell, @NotNull Map<String, Set<String>> groupCache) {
        // Returns the users, and with groupsAsWell also "@group" tokens, holding exactly the
        // requested level at path. Complement users are resolved with !rw. For a read-only query
        // this means users who get "rw" from a closer rule are removed from group and "*"
        // expansions.
        Set<String> result = new HashSet<String>();
        Set<DecomposedLine> complementLines = new HashSet<DecomposedLine>();
        Set<DecomposedLine> resultLines = getLinesForLocation(new HashSet<DecomposedLine>(), complementLines, repository, Location.getLocation(path), rw);
        Set<String> complementUsers = getComplementUsers(complementLines, allUsers, groupCache, !rw);
        for (DecomposedLine line : resultLines) {
            // A name containing "*" is expanded to allUsers, not treated as a login or group.
            boolean isAll = line.getName().contains("*");
            if (!line.isGroup() && !isAll) {
                result.add(line.getName());
            } else {
                Collection<String> members = isAll ? allUsers : getCachedGroupMembers(line.getName(), groupCache, allUsers);
                // For a write query with group tokens, a "*" rule with write rights means everyone
                // qualifies, so the single token "*" is returned.
                if (groupsAsWell && rw && isAll) {
                    //fast exit
                    return Collections.singletonList("*");
                }
                Collection<String> filtered = rw ? members : getFilteredMembers(members, complementUsers);
                // When filtering removed no member, the group is reported by name, e.g. "sales"
                // becomes "@sales". Otherwise its remaining members are listed one by one.
                if (groupsAsWell && (members.size() == filtered.size())) {
                    //no exceptions for this group
                    result.add(fixGroupName(line.getName()));
                } else {
                    result.addAll(filtered);
                }
            }

        }
        return new ArrayList<String>(result);
    }

    /**
     * Collects the rules that decide access at loc by walking from loc up through its parent
     * locations. For each key, only the nearest section's rule is kept, because a key already in
     * result or complement is not added again. Rules whose rights do not match the requested
     * level, and negated rules, go to complement rather than result. The walk stops at the first
     * section that holds a rule whose name contains "*".
     */
    private @NotNull Set<DecomposedLine> getLinesForLocation(@NotNull Set<DecomposedLine> result, @NotNull Set<DecomposedLine> complement, @Nullable String repository, @NotNull ILocation loc, boolean rw) {
        String secName = makeSectionName(repository, loc.getLocationPath());
        AccessSection sec = sectionMap.get(secName);
        if (sec != null) {
            boolean isAll = false;
            for (DecomposedLine line : sec.lines) {
                if (!isValidLine(line.compose())) {
                    continue;
                }
                String perm = line.getRights();
                isAll = isAll || line.getName().contains("*");
                // With rw true, "rw" goes to result while "r" goes to complement. With rw false,
                // "r" goes to result while "rw" and "" go to complement.
                if (line.isNegated() || !grantsExactly(perm, rw)) {
                    if (!alreadyCollected(line.key, complement)) {
                        complement.add(line);
                    }
                } else if (!alreadyCollected(line.key, result) && !alreadyCollected(line.key, complement)) {
                    result.add(line);
                }
            }
            // A "*" rule covers every user at this level, so rules in parent sections cannot
            // change the outcome for anyone.
            if (isAll) {
                return result;
            }
        }
        ILocation parentLoc = loc.getParentLocation();
        return parentLoc != null ? getLinesForLocation(result, complement, repository, parentLoc, rw) : result;
    }

    private boolean alreadyCollected(@NotNull String key, @NotNull Set<DecomposedLine> collected) {
        for (DecomposedLine line : collected) {
            if (line.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the users named by complement rules whose rights equal the assign level. A "*" rule
     * among them short-circuits to allUsers.
     */
    private @NotNull Set<String> getComplementUsers(@NotNull Set<DecomposedLine> complementLines, @NotNull Set<String> allUsers, @NotNull Map<String, Set<String>> groupCache, boolean assign) {
        Set<String> result = new HashSet<String>();
        for (DecomposedLine line : complementLines) {
            if (grantsExactly(line.getRights(), assign)) {
                if (line.isGroup()) {
                    result.addAll(getCachedGroupMembers(line.getName(), groupCache, allUsers));
                } else if (line.getName().contains("*")) {
                    return allUsers;
                } else {
                    result.add(line.getName());
                }
            }
        }
        return result;
    }

    private @NotNull Set<String> getFilteredMembers(@NotNull Collection<String> members, @NotNull Set<String> complementUsers) {
        Set<String> result = new HashSet<String>();
        for (String user : members) {
            if (!complementUsers.contains(user)) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * rw true requires both 'r' and 'w'. rw false requires 'r' without 'w'. So "rw" never counts
     * as read-only, and "" matches neither level.
     */
    private boolean grantsExactly(@NotNull String perm, boolean rw) {
        boolean hasWrite = perm.indexOf('w') >= 0;
        boolean hasRead = perm.indexOf('r') >= 0;
        if (rw && hasRead && hasWrite || !rw && hasRead && !hasWrite) {
            return true;
        }
        return false;
    }

    private @NotNull Set<String> getCachedGroupMembers(@NotNull String groupName, @NotNull Map<String, Set<String>> groupCache, @NotNull Set<String> allUsers) {
        Set<String> members = groupCache.get(groupName);
        if (members == null) {
            members = new LinkedHashSet<String>(getGroupMembers(groupName,allUsers));
            groupCache.put(groupName, members);
        }
        return members;
    }

    /**
     * Returns permission to step-by-step simulate read/write request.
     *
     * @param path location path
     * @param user user's username
     * @param allUsers set of all users found in any permissions
     * @return {@code Boolean.TRUE} if user is granted writer rights, {@code Boolean.FALSE} if user is reader, or {@code null} if user has no access
     */
    public @Nullable Boolean getEffectivePermission(@Nullable String repository, @NotNull String path, @NotNull String user, @NotNull Set<String> allUsers) {
        validateUserName(user);
        Map<String, Set<String>> groupCache = new HashMap<String, Set<String>>();
        ILocation loc = Location.getLocation(path);
        // usedGroups is null here, so no group names are collected and the rw argument only
        // matters for that collection.
        String perm = getEffectivePermission(repository, loc, user, null, false, groupCache, allUsers);
        if (grantsExactly(perm, true)) {
            return Boolean.TRUE;
        } else if (grantsExactly(perm, false)) {
            return Boolean.FALSE;
        } else {
            return null;
        }
    }

    /**
     * Simulates an access check. The nearest section holding any rule that matches the user
     * decides the result, and parent sections are consulted only when none matches. Returns ""
     * when no section up to the root matches, which the public method maps to null.
     */
    private @NotNull String getEffectivePermission(@Nullable String repository, @NotNull ILocation loc, @NotNull String user, @Nullable Set<String> usedGroups, boolean rw, @NotNull Map<String, Set<String>> groupCache, @NotNull Set<String> allUsers) {
        String secName = makeSectionName(repository, loc.getLocationPath());
        AccessSection sec = sectionMap.get(secName);
        if (sec != null) {
            String perm = null;
            for (DecomposedLine line : sec.getLines()) {
                if (!isValidLine(line.compose())) {
                    continue;
                }
                boolean isAll = line.isAll();
                String groupName;
                Set<String> groupUsers;

                if (isAll) {
                    groupName = line.getName();
                    groupUsers = null;
                } else if (line.isGroup()) {
                    groupName = line.getName();
                    groupUsers = getCachedGroupMembers(groupName, groupCache, allUsers);
                } else {
                    groupName = null;
                    groupUsers = Collections.singleton(line.getName());

                }
                // A negated group such as "~@g" is looked up as "~g", which resolves to allUsers
                // minus the members of g. A "*" rule matches every user.
                if (isAll || (groupUsers != null && groupUsers.contains(user))) {
                    String newperm = line.getRights();
                    if (groupName != null && usedGroups != null && grantsExactly(newperm, rw)) {
                        //group name is hereby accumulated only
                        //if it contains rights request to check
                        //it may help to compose exception information
                        usedGroups.add(groupName);
                    }
                    // Several matching rules in one section are combined by keeping the longer
                    // rights string.
                    perm = mergePerms(perm, newperm);
                }
            }
            if (perm != null) {
                return perm;
            }
        }
        //no rule found here, check the parent location
        ILocation parentLoc = loc.getParentLocation();
        return parentLoc != null ? getEffectivePermission(repository, parentLoc, user, usedGroups, rw, groupCache, allUsers) : "";
    }

    /**
     * Keeps the longer of the two rights strings, and on equal length the first one. For example
     * "r" and "rw" give "rw", and "" and "r" give "r". A null argument yields the other one.
     */
    private String mergePerms(@Nullable String perm1, @Nullable String perm2) {
        if (perm1 != null) {
            if (perm2 != null) {
                return perm1.length() >= perm2.length() ? perm1 : perm2;
            } else {
                return perm1;
            }
        } else {
            return perm2;
        }
    }

    /**
     * Returns the list of paths for given path where other (probably modified and improper) ACLs may be applied
     *
     * @param path path to check
     * @return list of paths
     */
    public @NotNull List<String> getOverridenPaths(@NotNull String path) {
        // Matches section paths by string prefix on every repository and leaves out path itself.
        // The result is sorted.
        List<String> paths = new ArrayList<String>();
        for (String sectionName : sectionMap.keySet()) {
            String p = getPathFromSectionName(sectionName);
            if (p != null && p.startsWith(path) && !p.equals(path)) {
                paths.add(p);
            }
        }
        Collections.sort(paths);
        return paths;
    }

    /**
     * Imports rules from another access file and returns groups which roles were changed.
     *
     * @param frag other access file source
     * @return map of groups and usernames added to this groups
     * @throws IOException may be thrown as a result of IO failure
     */
    public @NotNull Map<String, Set<String>> patch(@NotNull String frag) throws IOException {
        // Only the [groups] section is merged into an existing section. Other sections that
        // already exist are left as they are. Sections missing here are taken over whole from the
        // fragment. The fragment's leading unnamed section always maps to the existing null-keyed
        // section, so its lines are never imported.
        Map<String, Set<String>> rolesChanged = new HashMap<String, Set<String>>();
        SVNAuthAccessFile other = new SVNAuthAccessFile(frag);
        for (AccessSection otherSection : other.sectionMap.values()) {
            String otherSectionName = otherSection.getName();
            boolean groups = GROUPS_SECTION_NAME.equals(otherSectionName);
            AccessSection section = sectionMap.get(otherSectionName);
            if (section != null) {
                if (groups) {
                    //existing sections are merged only for the [groups] section
                    for (int i = 0; i < otherSection.lines.size(); i++) {
                        DecomposedLine otherLine = otherSection.lines.get(i);
                        if (!isValidLine(otherLine.compose())) {
                            continue;
                        }
                        // A group already defined here keeps its members. Members listed for it in
                        // the fragment are not added and not reported in rolesChanged.
                        boolean existingKey = false;
                        int lastValidLine = 0;
                        for (int j = 0; !existingKey && j < section.lines.size(); j++) {
                            DecomposedLine line = section.lines.get(j);
                            if (isValidLine(line.compose())) {
                                lastValidLine = j;
                                existingKey = line.key.equals(otherLine.key);
                            }
                        }
                        if (!existingKey) {
                            // Inserts after the last rule line so trailing comments and blank
                            // lines stay at the end of the section. With no rule line present,
                            // lastValidLine stays 0 and the line goes to index 1, right after the
                            // header line.
                            section.lines.add(lastValidLine + 1, otherLine);
                            markChangedRoles(rolesChanged, groups, otherLine);
                            changed = true;
                        }
                    }
                }
            } else {
                sectionMap.put(otherSection.getName(), otherSection);
                changed = true;
            }
        }
        return rolesChanged;
    }

    /**
     * Records the members of each newly added group line under the group's key. Lines from other
     * sections are never recorded.
     */
    private void markChangedRoles(@NotNull Map<String, Set<String>> rolesChanged, boolean groups, @NotNull DecomposedLine newline) {
        if (groups) {
            Set<String> users = rolesChanged.get(newline.key);
            if (users == null) {
                users = new LinkedHashSet<String>();
                rolesChanged.put(newline.key, users);
            }
            users.addAll(newline.values);
        }
    }

    /**
     * Removes every section whose name starts with the built section name, e.g. "r:/p" and
     * "r:/p/x" for repository "r" and path "/p". In [groups] it removes group lines whose key
     * starts with groupPrefix, and in other sections rules whose key starts with "@" plus
     * groupPrefix.
     */
    public void delGroupsAndACL(@NotNull String groupPrefix, @Nullable String repository, @NotNull String pathPrefix) {
        String secName = makeSectionName(repository, pathPrefix);
        String groupPrefixAt = fixGroupName(groupPrefix);
        Iterator<Map.Entry<String, AccessSection>> sections = sectionMap.entrySet().iterator();
        while (sections.hasNext()) {
            Map.Entry<String, AccessSection> e = sections.next();
            String name = e.getKey();
            if (name != null) {
                if (name.startsWith(secName)) {
                    changed = true;
                    // Removal goes through the iterator because the map is being iterated.
                    sections.remove();
                } else {
                    boolean inGroups = GROUPS_SECTION_NAME.equals(name);
                    List<DecomposedLine> marked = new ArrayList<DecomposedLine>();
                    for (DecomposedLine line : e.getValue().getLines()) {
                        // In path sections, group rules carry the '@' prefix from fixGroupName.
                        // [groups] lists group names without it.
                        if (isValidLine(line.compose()) && (inGroups && line.key.startsWith(groupPrefix) || !inGroups && line.key.startsWith(groupPrefixAt))) {
                            changed = true;
                            marked.add(line);
                        }
                    }
                    e.getValue().removeLines(marked);
                }
            }
        }
    }

    /**
     * Writes new access file version that is backed up with backing file.
     *
     * @return return True in case of save or false if file was not altered though.
     * @throws IOException the save failed but file remains intact
     */
    public boolean save() throws IOException {

        // Nothing is written unless some method set changed.
        if (!changed) {
            return false;
        }
        FileHelper.safeSave(accessFile, new FileHelper.ISafeSaver() {
            public void save(File file) throws IOException {
                // Writes with the same configured encoding used for loading, so text read from the
                // file is stored back in the same form.
                saveInternal(new OutputStreamWriter(new FileOutputStream(file), getCharsetName()));
            }
        }, true);

        return true;
    }

    private void saveInternal(@NotNull Writer out) throws IOException {

        BufferedWriter writer = new BufferedWriter(out);
        try {
            // Starting true means no blank line is written before the first section. Afterwards,
            // sections are separated by one blank line unless the previous written line was
            // already blank or a comment.
            boolean emptyLine = true;
            for (AccessSection section : sectionMap.values()) {
                if (!emptyLine) {
                    writer.newLine();
                }
                for (DecomposedLine line : section.getLines()) {
                    String strLine = line.compose();
                    writer.write(strLine);
                    writer.newLine();
                    String trimmed = strLine.trim();
                    emptyLine = trimmed.length() == 0 || trimmed.startsWith("#");
                }
            }
        } finally {
            writer.close();
        }
    }

    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        try {
            saveInternal(sw);
        } catch (IOException ioe) {
            // Writing to a StringWriter does not throw IOException.
            throw new RuntimeException(ioe); //shouldn't happen
        }
        return sw.toString();
    }

    // commas separate values in the access file, so they cannot be part of a username
    private void validateUserName(@Nullable String username) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (username.contains(",")) {
            throw new IllegalArgumentException(new StringBuilder("username contains ',': ").append(username).toString());
        }
    }
}
