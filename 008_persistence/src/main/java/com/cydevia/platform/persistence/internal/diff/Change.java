/*
 * Holds one revision's change to an object: the author, the time, the revision id and the field
 * diffs. A change with no diffs is either a creation or, when it is not a creation, marked
 * invalid. Constructors that receive diffs sort them in place through sortFields. Fields named in
 * an order array come first, by their index in that array, and the remaining fields follow in
 * alphabetical order.
 */
package com.cydevia.platform.persistence.internal.diff;

import com.cydevia.core.util.collection.AlphabeticalComparator;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IFieldDiff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Change implements IChange
{
	private final String user;
	private final Date time;
	private final String revision;
    private final IFieldDiff[] diffs;
    private final boolean isInvalid;
    private final boolean isCreation;
	
	private Change(String user, Date time, String revision, IFieldDiff[] diffs, boolean isCreation)
	{
		this.user = user;
		this.time = time;
		this.revision = revision;
        this.diffs = diffs;
        this.isCreation = isCreation;
        // A change is invalid when it is not a creation and has no diffs, which is what the
        // four-argument constructor produces when isCreation is false.
        this.isInvalid = !this.isCreation && this.diffs == null;
    }
	
	public Change(String user, Date time, String revision, boolean isCreation)
	{
		this(user, time, revision, null, isCreation);
	}
	
    static final Integer MAX_INTEGER = new Integer(Integer.MAX_VALUE);
    public Change(String user, Date time, String revision, IFieldDiff[] diffs, @Nullable String[] fieldsOrder)
    {
        this(user, time, revision, diffs, false);
        // This sorts the caller's array in place; no copy is made.
        sortFields(this.diffs , fieldsOrder);
    }

    /**
     * Example: with the order {"status","title"}, diffs named title, author, status and assignee
     * sort to status, then title, then author and assignee in AlphabeticalComparator order. If a
     * name is repeated in the order array, its last index is the one used.
     */
    public static void sortFields(@NotNull IFieldDiff[] diffs, @Nullable String[] fieldsOrder) {
        final Map<String, Integer> positions = new HashMap<String, Integer>();
        if (fieldsOrder != null)
        {
            for (int i = 0; i < fieldsOrder.length; i += 1)
            {
                positions.put(fieldsOrder[i], new Integer(i));
            }
        }
        final AlphabeticalComparator alphabeticalComparator = new AlphabeticalComparator();
        Comparator<IFieldDiff> comparator = new Comparator<IFieldDiff>()
        {
            
            @Override
            public int compare(IFieldDiff f1, IFieldDiff f2)
            {
                String field1 = f1.getFieldName();
                String field2 = f2.getFieldName();
                Integer position1 = (Integer)positions.get(field1);
                Integer position2 = (Integer)positions.get(field2);
                if (position1 != null && position2 != null)
                {
                    return position1.compareTo(position2);
                }
                else if (position1 != null && position2 == null)
                {
                    return -1;
                }
                else if (position1 == null && position2 != null)
                {
                    return 1;
                }
                else
                {
                    return alphabeticalComparator.compare(field1, field2);
                }
            }
        };
        Arrays.sort(diffs, comparator);
    }
	
    public Change(String user, Date time, String revision, IFieldDiff[] diffs)
    {
        this(user, time, revision, diffs, (String[]) null);
    }
	
	@Override
	public String getUser()
	{
		return user;
	}

	@Override
	public Date getTime()
	{
		return time;
	}

	@Override
	public String getRevision()
	{
		return revision;
	}

	@Override
	public IFieldDiff[] getDiffs()
	{
		return diffs;
	}
	
	@Override
	public boolean isInvalid()
	{
		return isInvalid;
	}

	@Override
	public boolean isEmpty()
	{
	    // Creations and invalid changes hold null diffs, so they also count as empty.
	    return diffs == null || diffs.length == 0;
	}

    @Override
    public boolean isCreation()
    {
        return isCreation;
    }

    @Override
    public List<String> getChangedFields() {
        // The result is never null; it is an empty list when there are no diffs.
        List<String> changedFields = new ArrayList<String>();
        if (diffs != null) {
            for (final IFieldDiff fieldDiff : diffs) {
                changedFields.add(fieldDiff.getFieldName());
            }
            return changedFields;
        }
        return changedFields;
    }
}
