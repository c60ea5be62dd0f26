/*
 * Checked exception that carries an SVNException together with the location it concerns, if known.
 * The SVN exception is kept in a field instead of being passed to the superclass, so callers read
 * it through getSVNException. The one-argument constructor leaves the location null.
 */
package com.cydevia.platform.repository.driver.svn.internal;

import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;

public class WrappedSVNException extends Exception {
    @NotNull
    private final SVNException svnException;
    private final ILocation location;

    public WrappedSVNException(@NotNull SVNException exception) {
        this(exception, null);
    }

    public WrappedSVNException(@NotNull SVNException exception, @Nullable ILocation location) {
        this.svnException = exception;
        this.location = location;
    }

    @NotNull
    public SVNException getSVNException() {
        return svnException;
    }

    @Nullable
    public ILocation getLocation() {
        return location;
    }
}
