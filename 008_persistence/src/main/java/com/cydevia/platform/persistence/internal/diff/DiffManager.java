/*
 * Computes field-level differences between two states of an object and builds a
 * revision-by-revision change history from the data service. Each field goes either to the
 * rich-text generator or to the generator registered for its key and the object's prototype, with
 * a default generator as the fallback. generateDiff does the core work: it collects the fields,
 * diffs attachments first so that rich-text diffs can see which attachments changed, merges the
 * two work-item link diffs into one, and sorts the result. The shorter overloads pass a null field
 * order, or false for includeEmpty.
 */
package com.cydevia.platform.persistence.internal.diff;

import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IDiffGenerator;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.spi.diff.DefaultDiffGenerator;
import com.cydevia.platform.persistence.spi.diff.FieldDiff;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiffManager implements IDiffManager
{
    private static final String LINKED_WORK_ITEMS = "linkedWorkItems";
    private IDataService dataService;
    private IDiffGenerator defaultDiffGenerator;
    /**
     * Maps "fieldKey/prototypeName" keys, as built by getKey, to generators. A later contribution
     * with the same key replaces an earlier one.
     */
    private Map<String,IDiffGenerator> diffGenerators = new HashMap<String, IDiffGenerator>();
    private IRichTextDiffGenerator richTextDiffGenerator;
	
	public DiffManager(IDataService dataService, List<DiffGeneratorContribution> diffContributions, 
	        IRichTextDiffGenerator richTextDiffGenerator)
	{
		this.dataService = dataService;
		this.richTextDiffGenerator = richTextDiffGenerator;
        
        if (diffContributions != null) {
            for (DiffGeneratorContribution contr : diffContributions)
            {
                diffGenerators.put(getKey(contr.getKey(), contr.getPrototype()), contr.getDiffGenerator());
            }
        }
        
        defaultDiffGenerator = new DefaultDiffGenerator(dataService);
	}
	
    @NotNull
    private static String getKey(@Nullable String key, @NotNull IPrototype prototype)
    {
        // Example: the key "status" for a prototype named Task gives "status/Task", and a null key
        // gives "/Task".
        return new StringBuilder().append(key != null ? key : "").append("/")
                                  .append(prototype.getName()).toString();
    }
	
    @Override
    @NotNull
    public IDiffGenerator getDiffGenerator(@NotNull String key, @NotNull IPrototype prototype)
    {
		IDiffGenerator diffGenerator = diffGenerators.get(getKey(key, prototype));
		// Any field without a registered generator falls back to the DefaultDiffGenerator built in
		// the constructor.
		return diffGenerator != null ? diffGenerator : defaultDiffGenerator;
	}
	
    @Override
    @NotNull
    public IFieldDiff[] generateDiff(@NotNull IPObject before, @NotNull IPObject after, @NotNull Set ignoredFields, @Nullable String[] fieldOrder)
    {
        assert before != null && after != null;
        
        IPrototype prototype = before.getPrototype();
        if (!prototype.equals(after.getPrototype()))
        {
            throw new IllegalArgumentException("The objects have different prototypes!");
        }
        
        // The candidate fields are the prototype's keys plus the custom fields of each side that
        // can be resolved. A field present on only one side is therefore still compared. Ignored
        // fields are dropped afterwards.
        Set allKeysSet = new HashSet(prototype.getKeyNames());
        
        if (!before.isUnresolvable()) {
            allKeysSet.addAll(before.getCustomFieldsList());
        }
        
        if (!after.isUnresolvable())
        {
            allKeysSet.addAll(after.getCustomFieldsList());
        }
        
        allKeysSet.removeAll(ignoredFields);
        
        List<String> allKeys = new ArrayList<String>();
        // Attachments are compared first so that changedAttachments is filled before any rich-text
        // field is diffed. The remaining keys follow HashSet order, which does not matter because
        // the result is sorted at the end.
        if (allKeysSet.contains("attachments"))
        {
            allKeysSet.remove("attachments");
            allKeys.add("attachments");
        }
        allKeys.addAll(allKeysSet);
        
        List<IFieldDiff> deltas = new ArrayList<IFieldDiff>();
        List<IPObject> changedAttachments = new ArrayList<IPObject>();
        IFieldDiff linkedItemField = null;
        IFieldDiff externallyLinkedItemField = null;
        for (Object element : allKeys)
        {
            String key = ((String)element);
            Object beforeValue = getValue(before, key);
            Object afterValue = getValue(after, key);
            
            IFieldDiff diff = null;
            // A field takes the rich-text path only when its type is rich text on both sides.
            if (isRichTextFieldType(before, after, key))
            {
            	diff = richTextDiffGenerator.generateDiff(key, prototype, beforeValue, afterValue, changedAttachments);
            }
            else
            {
                diff = getDiffGenerator(key, prototype).generateDiff(key, prototype, beforeValue, afterValue);
            }
            if (diff != null)
            {
                deltas.add(diff);
                // The two link fields are remembered, matched by name without regard to case, so
                // they can be merged after the loop.
                if (LINKED_WORK_ITEMS.equalsIgnoreCase(diff.getFieldName()))
                {
                    linkedItemField = diff;
                }
                if ("externallyLinkedWorkItems".equalsIgnoreCase(diff.getFieldName()))
                {
                    externallyLinkedItemField = diff;
                }
                if ("attachments".equalsIgnoreCase(diff.getFieldName()))
                {
                    // Both added and removed attachments go into changedAttachments, which the
                    // rich-text generator receives for the fields that follow.
                    Collection added = diff.getAdded();
                    if (added != null) {
                        changedAttachments.addAll(added);
                    }
                    Collection removed = diff.getRemoved();
                    if (removed != null) {
                        changedAttachments.addAll(removed);
                    }                    
                }
            }
        }
        
        mergeExternalLinks(deltas, linkedItemField, externallyLinkedItemField);
        
        IFieldDiff[] diffs = (IFieldDiff[]) deltas.toArray(new IFieldDiff[deltas.size()]);
        // The result is sorted by fieldOrder, or alphabetically when fieldOrder is null.
        Change.sortFields(diffs, fieldOrder);
        return diffs;
    }
    
    
    private boolean isRichTextFieldType(IPObject before, IPObject after, String key)
    {
        if (isRichText(before.getFieldType(key)) && isRichText(after.getFieldType(key)))
        {
        	return true;
        }
        else
        {
        	return false;
        }
    }
    
    /**
     * Replaces the externallyLinkedWorkItems diff, and any linkedWorkItems diff, with one new
     * linkedWorkItems FieldDiff whose added and removed collections combine both. Example:
     * external added {A} and linked added {B} give one linkedWorkItems diff that adds A and then
     * B. When there is no external diff, deltas stay as they are.
     */
    private void mergeExternalLinks(List deltas, IFieldDiff linkedItemField, IFieldDiff externallyLinkedItemField)
    {
        if (externallyLinkedItemField != null)
        {
            Collection newAdded = new ArrayList();
            Collection externallyLinkedAdded = externallyLinkedItemField.getAdded();
            if (externallyLinkedAdded != null)
            {
                newAdded.addAll(externallyLinkedAdded);
            }
            Collection newRemoved = new ArrayList();
            Collection externallyLinkedRemoved = externallyLinkedItemField.getRemoved();
            if (externallyLinkedRemoved != null)
            {
                newRemoved.addAll(externallyLinkedRemoved);
            }
            if (linkedItemField == null)
            {
                deltas.add(new FieldDiff(LINKED_WORK_ITEMS, newAdded, newRemoved));
                deltas.remove(externallyLinkedItemField);
            }
            else
            {
                Collection linkedAdded = linkedItemField.getAdded();
                if (linkedAdded != null)
                {
                    newAdded.addAll(linkedAdded);
                }
                Collection linkedRemoved = linkedItemField.getRemoved();
                if (linkedRemoved != null)
                {
                    newRemoved.addAll(linkedRemoved);
                }
                deltas.add(new FieldDiff(LINKED_WORK_ITEMS, newAdded, newRemoved));
                // The old diffs are taken out with List.remove, which finds them through equals.
                deltas.remove(linkedItemField);
                deltas.remove(externallyLinkedItemField);
            }
        }
    }
    
	/**
	 * Reads a field for diffing. An unresolvable object, or one that throws
	 * UnresolvableObjectException while being read, yields null. Incompatible custom fields are
	 * read through their own accessor.
	 */
	private Object getValue(IPObject object, String key)
	{
		if (object.isUnresolvable())
		{
			return null;
		}
		try
		{
			if (object.getIncompatibleCustomFieldsList().contains(key))
			{
				return object.getIncompatibleCustomField(key);
			}
			else
			{
				return object.getValue(key);
			}
		}
		catch (UnresolvableObjectException e)
		{
			return null;
		}
	}
	
    @Override
    @NotNull
    public IChange generateChange(String user, Date timestamp, String revison, 
            @NotNull IPObject before, @NotNull IPObject after, @NotNull Set<String> ignoredFields, 
            @Nullable String[] fieldOrder)
    {
        // generateDiff already sorts this array alphabetically, and the Change constructor sorts
        // it again by fieldOrder.
        return new Change(user, timestamp, revison, 
                this.generateDiff(before, after, ignoredFields), fieldOrder);
    }
	
	@Override
	@NotNull
	public IChange[] generateHistory(@NotNull IPObject object, @NotNull Set<String> ignoredFields, @Nullable String[] fieldOrder)
	{
		return generateHistory(object, ignoredFields, fieldOrder, false);
	}
	
    /**
     * Walks the object's history in the order the data service returns it and adds one change per
     * entry. Entries met before any resolvable revision produce creation changes. A later
     * unresolvable revision produces an invalid change. Every other revision produces the diff
     * against the last resolvable revision.
     */
    @Override
    @NotNull
    public IChange[] generateHistory(@NotNull IPObject object, @NotNull Set<String> ignoredFields, @Nullable String[] fieldOrder, boolean includeEmpty)
    {
        List changes = new ArrayList();
        
        IPObjectList history = this.dataService.getObjectHistory(object);
        IContextId contextId = object.getContextId();
        IPObject prevRevObject = null;
        for (Iterator iterator = history.iterator(); iterator.hasNext();)
        {
            IPObject revObject = (IPObject)iterator.next();
            String revisionId = revObject.getRevision();
            String author = "";
            Date date = null;
            // When the revision record cannot be resolved, the change keeps an empty author and a
            // null date.
            IRevision revision = this.dataService.getRevision(contextId, revisionId);
            if (!revision.isUnresolvable())
            {
                author = revision.getStringAuthor();
                date = revision.getCreated();
            }
            if (prevRevObject == null)
            {
                changes.add(new Change(author, date, revisionId, true));
            }
            else if (revObject.isUnresolvable())
            {
                changes.add(new Change(author, date, revisionId, false));
            }
            else
            {
                IChange change = this.generateChange(author, date, revisionId, prevRevObject, revObject, ignoredFields, fieldOrder);
                // Changes with no field diffs are dropped unless includeEmpty is set.
                if (includeEmpty || !change.isEmpty())
                {
                    changes.add(change);
                }
            }
            
            if (prevRevObject != null)
            {
            	prevRevObject.forget();
            }
            
            // Only resolvable revisions become the base for the next diff, so a diff spans any
            // unresolvable revisions in between.
            if (!revObject.isUnresolvable())
            {
                prevRevObject = revObject;
            }
        }
        
        return (IChange[])changes.toArray(new IChange[changes.size()]);
    }
	
	
    @Override
    @NotNull
    public IFieldDiff[] generateDiff(@NotNull IPObject beforeObject, @NotNull IPObject afterObject, @NotNull Set<String> ignoredFields)
    {
        return generateDiff(beforeObject, afterObject, ignoredFields, (String[])null);
    }

    @Override
    @NotNull
    public IChange generateChange(String user, Date timeStamp, String revison, @NotNull IPObject beforeObject, 
            @NotNull IPObject afterObject, @NotNull Set<String> ignoredFields)
    {
        return generateChange(user, timeStamp, revison, beforeObject, afterObject, ignoredFields, (String[])null);
    }

    @Override
    @NotNull
    public IChange[] generateHistory(@NotNull IPObject object, @NotNull Set<String> ignoredFields)
    {
        return generateHistory(object, ignoredFields, (String[])null);
    }
	
    private static boolean isRichText(IType type) {
        if (type instanceof IPrimitiveType) {
            IPrimitiveType primitiveType = (IPrimitiveType) type;
            String typeName = primitiveType.getTypeName();
            String subtypeName = primitiveType.getSubtype();
            
            // A field counts as rich text when its type is Text with no subtype or with the "html"
            // subtype. Any other subtype, and any non-primitive type, goes to the normal
            // generator.
            if (typeName.equals(Text.class.getName()) 
                    && (subtypeName == null || "html".equals(subtypeName))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }    
}
