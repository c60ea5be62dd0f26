package com.cydevia.platform.internal.security;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

/**
 * Thread context class which signals and checks whether thread
 * runs in document field add/update context.
 */
public class DocumentFieldModifyContext extends ThreadBasicContext {

    /**
     * The class object itself is the context id passed to the inherited isIn check.
     */
    @NotNull
    private static final Class CTX_ID = DocumentFieldModifyContext.class;

    /**
     * @return true if current thread runs assuming it is in document field  modify
     */
    public static boolean isIn() { return isIn(CTX_ID); }
}
