/*
 * Deprecated permission checks for wiki pages within a context. It offers whole-context read,
 * modify, delete and create checks, plus per-page read, modify and delete checks by page id.
 */
package com.cydevia.alm.wiki;

import com.cydevia.subterra.base.data.identification.IContextId;

@Deprecated
public interface IWikiPolicy {

    public boolean canReadPages(IContextId context);

    public boolean canModifyPages(IContextId context);

    public boolean canDeletePages(IContextId context);
    
    public boolean canCreatePages(IContextId context);

    public boolean canReadPage(String wikiPageID, IContextId context);

    public boolean canModifyPage(String wikiPageID, IContextId context);

    public boolean canDeletePage(String wikiPageID, IContextId context);

}
