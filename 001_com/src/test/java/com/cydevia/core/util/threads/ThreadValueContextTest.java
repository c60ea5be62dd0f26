/*
 * Checks that ThreadValueContext keeps values per context class as a stack: opening a context
 * makes its value current, closing it restores the one opened before, and once the last one closes
 * no value remains. The nested try-with-resources blocks fix the close order, inner before outer.
 */
package com.cydevia.core.util.threads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ThreadValueContextTest
{
    private static class NameContext extends ThreadValueContext<String>
    {
        NameContext(String name)
        {
            super(name);
        }
    }

    @Test
    void anInnerContextHidesTheOuterOneUntilItCloses()
    {
        try (NameContext outer = new NameContext("outer"))
        {
            assertEquals("outer", ThreadValueContext.getContextValue(NameContext.class));
            try (NameContext inner = new NameContext("inner"))
            {
                assertEquals("inner", ThreadValueContext.getContextValue(NameContext.class));
            }
            assertEquals("outer", ThreadValueContext.getContextValue(NameContext.class));
        }
        assertNull(ThreadValueContext.getContextValue(NameContext.class));
    }
}
