/*
 * Checks the parsing and editing of the Subversion access file and the saving of the svnserve
 * password file. Each test parses its own text, given either as an in-memory stream or as a file
 * in a temporary directory.
 */
package com.cydevia.platform.repository.driver.svn.internal.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The access file as svnserve reads it: sections start at header lines only.
 */
class SVNAuthAccessFileTest
{
    @Test
    void aCommentWithABracketDoesNotStartASection() throws Exception
    {
        // The comment line contains "[core]"; the group core must still read as ann and bob, and
        // no section named core may appear.
        String authz = "[groups]\n# members of the [core] team\ncore = ann, bob\n\n[/]\n@core = rw\n";
        SVNAuthAccessFile file = new SVNAuthAccessFile(new ByteArrayInputStream(authz.getBytes(StandardCharsets.UTF_8)));

        assertEquals(new HashSet<String>(Arrays.asList("ann", "bob")), new HashSet<String>(file.getGroupMembers("core")));
        assertFalse(file.getAllSections().contains("core"));
    }

    @Test
    void copiedRightsChangeApartAndANegatedGroupHasTheOtherUsers() throws Exception
    {
        String authz = "[groups]\ncore = ann\nqa = bob\n\n[/a]\nann = r\n";
        SVNAuthAccessFile file = new SVNAuthAccessFile(new ByteArrayInputStream(authz.getBytes(StandardCharsets.UTF_8)));

        // Rights copied from /a to /b are then changed on /b only; /a must keep ann's "r", so the
        // copy shares no state with its source.
        file.copyACLRights(null, "/a", "/b");
        file.setUserACL(null, "/b", "ann", "rw");
        assertEquals("r", file.getUserACLRights(null, "/a", "ann"));
        // "~core" stands for the users who are not in core: of ann and bob that leaves bob.
        assertEquals(new HashSet<String>(Arrays.asList("bob")), new HashSet<String>(file.getGroupMembers("~core")));
    }

    @Test
    void aPasswordChangeIsSavedAfterLaterEditsThatChangeNothing(@TempDir Path dir) throws Exception
    {
        Path passwd = dir.resolve("passwd");
        Files.writeString(passwd, "[users]\nann = old\nbob = pw\n");
        SVNServePasswdFile file = new SVNServePasswdFile(passwd);
        file.createUser("ann", "new");
        // bob is set to the password he already has, so only ann's entry changes in the first
        // save.
        file.createUser("bob", "pw");
        file.save();
        assertEquals("new", new SVNServePasswdFile(passwd).getUsers().get("ann"));

        file.createUser("ann", "newer");
        // Deleting eve, who does not exist, changes nothing, yet ann's earlier new password must
        // still be written by the following save.
        file.deleteUser("eve");
        file.save();
        assertEquals("newer", new SVNServePasswdFile(passwd).getUsers().get("ann"));
    }
}
