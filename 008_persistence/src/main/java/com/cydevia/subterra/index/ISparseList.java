package com.cydevia.subterra.index;

import java.util.List;

/**
 * The result of a search: a list of the hits found, which may be only a window of all hits.
 */
public interface ISparseList<T> extends List<T>
{
    /**
     * @return the hits held, in order
     */
    List<T> getDataList();

    /**
     * @return the number of all hits of the search, also those outside the window
     */
    int getTotalCount();
}
