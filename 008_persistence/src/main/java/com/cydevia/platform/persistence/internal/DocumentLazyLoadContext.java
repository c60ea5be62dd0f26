/*
 * Carries a document revision string as a thread-bound value through ThreadValueContext, keyed by
 * this class, so code running within the context can read it back.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.core.util.threads.ThreadValueContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentLazyLoadContext extends ThreadValueContext<String> {
    
    @NotNull
    private static final Class CTX_ID = DocumentLazyLoadContext.class;
    
    public DocumentLazyLoadContext(@Nullable String documentRevision) {
        super(documentRevision);
    }
    
    /**
     * Reads the value stored under CTX_ID; the constructor also accepts null, so a null result
     * does not by itself show that no context is active.
     */
    @Nullable
    public static String getCurrentDocumentRevision() {
        return (String) getContextValue(CTX_ID);
    }
    
}
