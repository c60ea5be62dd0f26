/*
 * Read-only view of a wiki space: its id, name, project, pages and an optional title, with
 * getTitleOrName never returning null.
 */
package com.cydevia.alm.wiki.model;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IWikiSpace {

    public String getId();

    public String getName();

    public String getProjectId();

    public @NotNull String getTitleOrName();

    public Collection<IWikiPage> getPages();

    public @Nullable String getTitle();

}
