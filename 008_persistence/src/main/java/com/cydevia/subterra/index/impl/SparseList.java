/*
 * Holds a copied window of elements plus a separate total. get and size cover only the window,
 * while getTotalCount may report more hits than size.
 */
package com.cydevia.subterra.index.impl;

import com.cydevia.subterra.index.ISparseList;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A window of search hits with the number of all hits.
 */
public class SparseList<T> extends AbstractList<T> implements ISparseList<T>
{
    @NotNull
    private final List<T> data;

    private final int totalCount;

    public SparseList(@NotNull List<T> data, int totalCount)
    {
        // Copying keeps later changes to the caller's list from reaching this one.
        this.data = new ArrayList<>(data);
        this.totalCount = totalCount;
    }

    @Override
    public T get(int index)
    {
        return data.get(index);
    }

    @Override
    public int size()
    {
        return data.size();
    }

    @Override
    public List<T> getDataList()
    {
        // Returns the internal copy itself, so changes made through the returned list alter this
        // list too.
        return data;
    }

    @Override
    public int getTotalCount()
    {
        return totalCount;
    }
}
