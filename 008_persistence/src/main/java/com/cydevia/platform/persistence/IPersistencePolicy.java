package com.cydevia.platform.persistence;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Service that checks permissions for persistence
 * operations to be executed for the current security
 * subject (see {@link ISubject}).
 *
 */
public interface IPersistencePolicy
{
    /**
     * Retrieves security service.
     * 
     * @return security service
     */
    public @NotNull ISecurityService getSecurityService();
    
    /**
     * Determines whether it is allowed to get objects of the given type
     * in the context. <code>$START</code> and <code>$END</code> controls are possible.
     *    
     * @param typeId type of objects requested. If <code>null</code> always <code>true</code> will be returned.
     * @param context context for which the request is made. If <code>null</code> always <code>true</code> will be returned.
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canReadInstances(@Nullable String typeId, @Nullable IContextId context);
    
    /**
     * Determines whether it is allowed to get objects of the given type
     * in the context, otherwise {@link SecurityException} is thrown. 
     * <code>$START</code> and <code>$END</code> controls are possible.
     *    
     * @param typeId type of objects requested. If <code>null</code> nothing happens.
     * @param context context for which the request is made. If <code>null</code> nothing happens.
     */
    public void checkCanReadInstances(@Nullable String typeId, @Nullable IContextId context);
    
    /**
     * Determines whether it is allowed to get objects of the given type satisfying search condition in the context.
     *    
     * @param typeId type of objects requested. If <code>null</code> always <code>true</code> will be returned.
     * @param query search condition. If <code>null</code> always <code>true</code> will be returned.
     * @param context context for which the request is made. If <code>null</code> always <code>true</code> will be returned.
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canReadInstances(@Nullable String typeId, @Nullable String query, @Nullable IContextId context);
    
    /**
     * Determines whether it is allowed to modify objects of the given type
     * in the context. <code>$START</code> and <code>$END</code> controls are possible.
     *    
     * @param typeId type of objects requested. If <code>null</code> always <code>true</code> will be returned.
     * @param context context for which the request is made. If <code>null</code> always <code>true</code> will be returned.
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canModifyInstances(@Nullable String typeId, @Nullable IContextId context);
    
    /**
     * Determines whether it is allowed to modify objects of the given type
     * in the context, otherwise {@link SecurityException} is thrown. 
     * <code>$START</code> and <code>$END</code> controls are possible.
     *    
     * @param typeId type of objects requested. If <code>null</code> nothing happens.
     * @param context context for which the request is made. If <code>null</code> nothing happens.
     */
    public void checkCanModifyInstances(@Nullable String typeId, @Nullable IContextId context);
    
    /**
     * Determines whether it is allowed to create objects of the given type in the context.
     *    
     * @param typeId type of objects requested. If <code>null</code> always <code>true</code> will be returned.
     * @param context context in which the request is made. If <code>null</code> always <code>true</code> will be returned.
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canCreateInstances(@Nullable String typeId, @Nullable IContextId context);
    
    /**
     * Determines whether it is allowed to create objects of the given type
     * in the context, otherwise {@link SecurityException} is thrown. 
     *    
     * @param typeId type of objects requested. If <code>null</code> nothing happens.
     * @param context context for which the request is made. If <code>null</code> nothing happens.
     */
    public void checkCanCreateInstances(@Nullable String typeId, @Nullable IContextId context);

    /**
     * Determines whether it is allowed to delete objects of the given type in the context.
     *    
     * @param typeId type of objects requested. If <code>null</code> always <code>true</code> will be returned.
     * @param context context in which the request is made. If <code>null</code> always <code>true</code> will be returned.
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canDeleteInstances(@Nullable String typeId, @Nullable IContextId context);
    
    /**
     * Determines whether it is allowed to delete objects of the given type
     * in the context, otherwise {@link SecurityException} is thrown. 
     *    
     * @param typeId type of objects requested. If <code>null</code> nothing happens.
     * @param context context for which the request is made. If <code>null</code> nothing happens.
     */
    public void checkCanDeleteInstances(@Nullable String typeId, @Nullable IContextId context);

    /**
     * Determines whether it is allowed to read the object. <code>$START</code> and <code>$END</code> controls are possible.
     * 
     * @param object object to check. 
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canReadInstance(@NotNull IPObject object);
    
    /**
     * Determines whether it is allowed to read the object, otherwise {@link SecurityException} is thrown.
     * <code>$START</code> and <code>$END</code> controls are possible.
     * 
     * @param object object to check. 
     */
    public void checkCanReadInstance(@NotNull IPObject object);
    
    /**
     * Determines whether it is allowed to find the object using the given search condition. 
     * <code>$START</code> and <code>$END</code> controls are possible.
     * Workflow controls are ignored. 
     * 
     * @param query optional search condition. If <code>null</code> query is ignored.
     * @param object object to check. 
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canReadInstance(@Nullable String query, @NotNull IPObject object);

    /**
     * Determines whether it is allowed to modify the object. <code>$START</code> and <code>$END</code> controls are possible.
     * 
     * @param object object to check. 
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canModifyInstance(@NotNull IPObject object);

    /**
     * Determines whether it is allowed to modify the object, otherwise {@link SecurityException} is thrown.
     * <code>$START</code> and <code>$END</code> controls are possible.
     * 
     * @param object object to check. 
     */
    public void checkCanModifyInstance(@NotNull IPObject object);
    
    /**
     * Determines whether it is allowed to create the object in the context. <code>$START</code> and <code>$END</code> controls are possible.
     * 
     * @param object object to create. 
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canCreateInstance(@NotNull IPObject object);
    
    /**
     * Determines whether it is allowed to create the object in the context, otherwise {@link SecurityException} is thrown.
     * <code>$START</code> and <code>$END</code> controls are possible.
     * 
     * @param object object to create. 
     */
    public void checkCanCreateInstance(@NotNull IPObject object);

    /**
     * Determines whether it is allowed to delete an object. <code>$START</code> and <code>$END</code> controls are possible.
     * 
     * @param object object to check. 
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canDeleteInstance(@NotNull IPObject object);
    
    /**
     * Determines whether it is allowed to delete an object, otherwise {@link SecurityException} is thrown.
     * <code>$START</code> and <code>$END</code> controls are possible.
     * 
     * @param object object to check. 
     */
    public void checkCanDeleteInstance(@NotNull IPObject object);
    
    /**
     * Determines whether it is allowed to get filed of the given type
     * in the context. <code>$START</code> and <code>$END</code> controls are possible.
     * <b>WARNING!</b><p>This does NOT check possibility to get the field for particular object.</p><p>FALSE may be returned even when security service allows this field and YOU CAN get the field successfully!</p>
     *    
     * @param typeId type of objects requested. If <code>null</code> always <code>true</code> will be returned.
     * @param key field name (could be name of particular field or list of it e.g. attachments). If <code>null</code> nothing happens.
     * @param context context for which the request is made. If <code>null</code> always <code>true</code> will be returned.
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canReadKey(@Nullable String typeId, @Nullable String key, @Nullable IContextId context);
    
    /**
     * Determines whether it is allowed to get filed of the given type in the context, otherwise {@link SecurityException} is thrown. 
     * <code>$START</code> and <code>$END</code> controls are possible.
     *    
     * @param typeId type of objects requested. If <code>null</code> nothing happens.
     * @param key field name (could be name of particular field or list of it e.g. attachments). If <code>null</code> nothing happens.
     * @param context context for which the request is made. If <code>null</code> nothing happens.
     */
    public void checkCanReadKey(@Nullable String typeId, @Nullable String key, @Nullable IContextId context);
    
    /**
     * Determines whether it is allowed to modify filed of the given type
     * in the context. <code>$START</code> and <code>$END</code> controls are possible.
     * <b>WARNING!</b><p>This does NOT check possibility to modify the field for particular object.</p><p>FALSE may be returned even when security service allows this field and YOU CAN modify the field successfully!</p>
     *    
     * @param typeId type of objects requested. If <code>null</code> always <code>true</code> will be returned.
     * @param key field name (could be name of particular field or list of it e.g. attachments). If <code>null</code> always <code>true</code> will be returned.
     * @param context context for which the request is made. If <code>null</code> always <code>true</code> will be returned.
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canModifyKey(@Nullable String typeId, @Nullable String key, @Nullable IContextId context);
    
    /**
     * Determines whether it is allowed to modify filed of the given type in the context, otherwise {@link SecurityException} is thrown. 
     * <code>$START</code> and <code>$END</code> controls are possible.
     *    
     * @param typeId type of objects requested. If <code>null</code> nothing happens.
     * @param key field name (could be name of particular field or list of it e.g. attachments). If <code>null</code> nothing happens.
     * @param context context for which the request is made. If <code>null</code> nothing happens.
     */
    public void checkCanModifyKey(@Nullable String typeId, @Nullable String key, @Nullable IContextId context);

    
    /**
     * Determines whether it is allowed to add element to filed of the given type
     * in the context. <code>$START</code> and <code>$END</code> controls are possible.
     * <b>WARNING!</b><p>This does NOT check possibility to modify the field for particular object.</p><p>FALSE may be returned even when security service allows this field and YOU CAN add element to the field successfully!</p>
     *    
     * @param typeId type of objects requested. If <code>null</code> always <code>true</code> will be returned.
     * @param key field name (could be name of particular field or list of it e.g. attachments). If <code>null</code> always <code>true</code> will be returned.
     * @param context context for which the request is made. If <code>null</code> always <code>true</code> will be returned.
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canAddElementToKey(@Nullable String typeId, @Nullable String key, @Nullable IContextId context);
    
    /**
     * Determines whether it is allowed to add element to filed of the given type in the context, otherwise {@link SecurityException} is thrown. 
     * <code>$START</code> and <code>$END</code> controls are possible.
     * <b>WARNING!</b><p>This does NOT check possibility to modify the field for particular object.</p><p>FALSE may be returned even when security service allows this field and YOU CAN add element to the field successfully!</p>
     *    
     * @param typeId type of objects requested. If <code>null</code> nothing happens.
     * @param key field name (could be name of particular field or list of it e.g. attachments). If <code>null</code> nothing happens.
     * @param context context for which the request is made. If <code>null</code> nothing happens.
     */
    public void checkCanAddElementToKey(@Nullable String typeId, @Nullable String key, @Nullable IContextId context);
    
    /**
     * Determines whether it is allowed to remove element to filed of the given type
     * in the context. <code>$START</code> and <code>$END</code> controls are possible.
     * <b>WARNING!</b><p>This does NOT check possibility to modify the field for particular object.</p><p>FALSE may be returned even when security service allows this field and YOU CAN remove element to the field successfully!</p>
     *    
     * @param typeId type of objects requested. If <code>null</code> always <code>true</code> will be returned.
     * @param key field name (could be name of particular field or list of it e.g. attachments). If <code>null</code> always <code>true</code> will be returned.
     * @param context context for which the request is made. If <code>null</code> always <code>true</code> will be returned.
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canRemoveElementFromKey(@Nullable String typeId, @Nullable String key, @Nullable IContextId context);
    
    /**
     * Determines whether it is allowed to remove element to filed of the given type in the context, otherwise {@link SecurityException} is thrown. 
     * <code>$START</code> and <code>$END</code> controls are possible.
     * <b>WARNING!</b><p>This does NOT check possibility to modify the field for particular object.</p><p>FALSE may be returned even when security service allows this field and YOU CAN remove element to the field successfully!</p>
     *    
     * @param typeId type of objects requested. If <code>null</code> nothing happens.
     * @param key field name (could be name of particular field or list of it e.g. attachments). If <code>null</code> nothing happens.
     * @param context context for which the request is made. If <code>null</code> nothing happens.
     */
    public void checkCanRemoveElementFromKey(@Nullable String typeId, @Nullable String key, @Nullable IContextId context);

    /**
     * Determines whether it is allowed to get the field. <code>$START</code> and <code>$END</code> controls are possible.
     * <b>WARNING!</b><p>This does NOT check possibility to get the field for context.</p><p>FALSE may be returned even when security service allows this field and YOU CAN get the field successfully!</p>
     *    
     * @param key field name (could be name of particular field or list of it e.g. attachments). If <code>null</code> always <code>true</code> will be returned.
     * @param object object or structure, for which the request is made. If <code>null</code> always <code>true</code> will be returned.
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canReadKey(@NotNull IPObject object, @Nullable String key);

    /**
     * Determines whether it is allowed to get the field, otherwise {@link SecurityException} is thrown. 
     * <code>$START</code> and <code>$END</code> controls are possible.
     *    
     * @param key field name (could be name of particular field or list of it e.g. attachments). If <code>null</code> nothing happens.
     * @param object object or structure, for which the request is made. If <code>null</code> nothing happens.
     */
    public void checkCanReadKey(@NotNull IPObject object, @Nullable String key);

    /**
     * Determines whether it is allowed to modify the field. <code>$START</code> and <code>$END</code> controls are possible.
     * <b>WARNING!</b><p>This does NOT check possibility to modify the field for context.</p><p>FALSE may be returned even when security service allows this field and YOU CAN modify the field successfully!</p>
     *    
     * @param key field name (could be name of particular field or list of it e.g. attachments). If <code>null</code> always <code>true</code> will be returned.
     * @param object object or structure, for which the request is made. If <code>null</code> always <code>true</code> will be returned.
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canModifyKey(@NotNull IPObject object, @Nullable String key);

    /**
     * Determines whether it is allowed to modify the field, otherwise {@link SecurityException} is thrown. 
     * <code>$START</code> and <code>$END</code> controls are possible.
     * <b>WARNING!</b><p>This does NOT check possibility to modify the field for context.</p><p>FALSE may be returned even when security service allows this field and YOU CAN modify the field successfully!</p>
     *    
     * @param key field name (could be name of particular field or list of it e.g. attachments). If <code>null</code> nothing happens.
     * @param object object or structure, for which the request is made. If <code>null</code> nothing happens.
     */
    public void checkCanModifyKey(@NotNull IPObject object, @Nullable String key);

    /**
     * Determines whether it is allowed to add element to the field. <code>$START</code> and <code>$END</code> controls are possible.
     * <b>WARNING!</b><p>This does NOT check possibility to add element to the field for context.</p><p>FALSE may be returned even when security service allows this field and YOU CAN add element to the field successfully!</p>
     *    
     * @param key field name (could be name of particular field or list of it e.g. attachments). If <code>null</code> always <code>true</code> will be returned.
     * @param object object or structure, for which the request is made. If <code>null</code> always <code>true</code> will be returned.
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canAddElementToKey(@NotNull IPObject object, @Nullable String key);

    /**
     * Determines whether it is allowed to add element to the field, otherwise {@link SecurityException} is thrown. 
     * <code>$START</code> and <code>$END</code> controls are possible.
     * <b>WARNING!</b><p>This does NOT check possibility to add element to the field for context.</p><p>FALSE may be returned even when security service allows this field and YOU CAN add element to the field successfully!</p>
     *    
     * @param key field name (could be name of particular field or list of it e.g. attachments). If <code>null</code> nothing happens.
     * @param object object or structure, for which the request is made. If <code>null</code> nothing happens.
     */
    public void checkCanAddElementToKey(@NotNull IPObject object, @Nullable String key);

    /**
     * Determines whether it is allowed to remove element from the field. <code>$START</code> and <code>$END</code> controls are possible.
     * <b>WARNING!</b><p>This does NOT check possibility to remove element from the field for context.</p><p>FALSE may be returned even when security service allows this field and YOU CAN remove element from the field successfully!</p>
     *    
     * @param key field name (could be name of particular field or list of it e.g. attachments). If <code>null</code> always <code>true</code> will be returned.
     * @param object object or structure, for which the request is made. If <code>null</code> always <code>true</code> will be returned.
     * @return <code>true</code> if allowed, otherwise <code>false</code> will be returned.
     */
    public boolean canRemoveElementFromKey(@NotNull IPObject object, @Nullable String key);

    /**
     * Determines whether it is allowed to remove element from the field, otherwise {@link SecurityException} is thrown. 
     * <code>$START</code> and <code>$END</code> controls are possible.
     * <b>WARNING!</b><p>This does NOT check possibility to remove element from the field for context.</p><p>FALSE may be returned even when security service allows this field and YOU CAN remove element from the field successfully!</p>
     * @param key field name (could be name of particular field or list of it e.g. attachments). If <code>null</code> nothing happens.
     * @param object object or structure, for which the request is made. If <code>null</code> nothing happens.
     */
    public void checkCanRemoveElementFromKey(@NotNull IPObject object, @Nullable String key);
    
    /**
     * Enables CustomSet preEvaluation functionality in case of multiple matcher filter execution.
     * It is used by {@link IQueryHelper}'s expandKeywords method.
     *  
     * @param objects list of objects, which is going to be tested by policy matcher filters with custom set conditions (e.g "$S INSIDE()").<b> 
     * List should be the one and only list of objects tested by policy matcher filters with custom set conditions.</b>
     * <br>This method allows to evaluate the objects list only once against many matchers with $S INSIDE conditions.<br>
     * 
     */
    public void preEvaluateCustomSets(@Nullable Iterable<IPObject> objects);
}
