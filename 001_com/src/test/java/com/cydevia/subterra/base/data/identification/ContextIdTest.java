/*
 * Checks that context ids survive a round trip through their normalized string, comparing
 * equality, hash code and both name parts for each sample. It also shows that the global context
 * of a named cluster is a separate id from the root global context.
 */
package com.cydevia.subterra.base.data.identification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ContextIdTest
{
    /**
     * The samples cover the root global context, a cluster's global context, a plain project and a
     * context name that begins with dashes.
     */
    private static final List<IContextId> IDS = Arrays.asList(
            ContextId.getGlobalContextId(),
            ContextId.getGlobalContextId("default"),
            ContextId.getContextIdFromClusterAndContext("default", "myProject"),
            ContextId.getContextIdFromClusterAndContext("repo2", "--group--sub"));

    @Test
    void everyContextIdComesBackFromItsNormalizedString()
    {
        for (IContextId id : IDS)
        {
            IContextId read = ContextId.getContextIdFromString(id.toNormalizedString());
            assertEquals(id, read);
            assertEquals(id.hashCode(), read.hashCode());
            assertEquals(id.getClusterName(), read.getClusterName());
            assertEquals(id.getContextName(), read.getContextName());
        }
    }

    @Test
    void theGlobalContextOfDefaultIsNotTheRoot()
    {
        IContextId global = ContextId.getGlobalContextId("default");
        // A cluster's global context writes as the cluster between slashes, and its context name
        // is null.
        assertEquals("/default/", global.toNormalizedString());
        assertEquals("default", global.getClusterName());
        assertNull(global.getContextName());
        assertNotEquals(ContextId.getGlobalContextId(), global);
        // Building the id from the cluster and a null context name gives an equal id.
        assertEquals(global, ContextId.getContextIdFromClusterAndContext("default", null));
    }
}
