package com.cydevia.platform.repository.driver.svn.internal.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/**
 * The access file as svnserve reads it: sections start at header lines only.
 */
class SVNAuthAccessFileTest
{
    @Test
    void aCommentWithABracketDoesNotStartASection() throws Exception
    {
        String authz = "[groups]\n# members of the [core] team\ncore = ann, bob\n\n[/]\n@core = rw\n";
        SVNAuthAccessFile file = new SVNAuthAccessFile(new ByteArrayInputStream(authz.getBytes(StandardCharsets.UTF_8)));

        assertEquals(new HashSet<String>(Arrays.asList("ann", "bob")), new HashSet<String>(file.getGroupMembers("core")));
        assertFalse(file.getAllSections().contains("core"));
    }
}
