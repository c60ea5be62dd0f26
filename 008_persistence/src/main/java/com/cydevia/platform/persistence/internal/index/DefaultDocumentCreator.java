/*
 * Builds index documents through its base class and decides which auto-filled indices apply to a
 * given object. The constructor groups every auto-fill index name from the logical config under
 * its prototype prefix. getIndicesForObject resolves an object's URI to its prototype name and
 * returns that group. getCustomFieldType finds a custom field's type through the platform's custom
 * fields service, using the object's context and, when the index has a control field, the object's
 * value for that field.
 */
package com.cydevia.platform.persistence.internal.index;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IIndexStringConvertor;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IIndexLogicalConfig;
import com.cydevia.subterra.index.ext.AbstractDocumentCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DefaultDocumentCreator extends AbstractDocumentCreator 
{
    private static final char SEPARATOR = '-';
    private static final String[] EMPTY = new String[0];
    
    /**
     * Maps a prototype name to the auto-fill index names whose prefix before the first separator
     * equals it; filled only in the constructor and read afterwards.
     */
    private final Map<String,List<String>> indices;
    private final IObjectResolver resolver;
    
    public DefaultDocumentCreator(IObjectResolver resolver, IIndexLogicalConfig config, IIndexStringConvertor convertor, IObjectAccessor accessor)
    {
        super(config, convertor, accessor);
        this.resolver = resolver;
        
        String[] names = config.getIndexNames();
        indices = new HashMap<String,List<String>>(names.length);
        for(String name :names)
        {
            if(config.isAutoFill(name))
            {
                // The prefix is the text before the first '-', or the whole name if there is none,
                // so "Task" and "Task-a" both land in the "Task" group.
                int ix = name.indexOf(SEPARATOR);
                String proto = ix>=0?name.substring(0,ix):name;
                List<String> inds = indices.get(proto);
                if(inds==null)
                {
                    indices.put(proto, inds = new ArrayList<String>(1));
                }
                inds.add(name);     
            }
        }
    }

    public String[] getIndicesForObject(SubterraURI uri) 
    {
        String proto = resolver.getObjectIdForSubterraURI(uri).getLocalId().getPrototypeName();
        List<String> inds = indices.get(proto);
        // A prototype with no auto-fill index gets an empty array rather than null.
        return inds!=null?(String[])inds.toArray(EMPTY):EMPTY;    
    }

    @NotNull
    protected IType getCustomFieldType(@NotNull String customName,
            @NotNull String index, @NotNull IDataObject dao) 
    {
        ICustomFieldsService cfService = (ICustomFieldsService) PlatformContext.getPlatform().lookupService(ICustomFieldsService.class);
        IObjectId objId = resolver.getObjectIdForSubterraURI(dao.getId());
        // Without a control field the lookup is made with a null control value instead of reading
        // one from the object.
        String ctrlField = cfService.getControlField(index);
        ICustomField cf = cfService.getCustomField(customName,index,objId.getContextId(),ctrlField!=null?dao.getValue(ctrlField):null);
        return cf.getType();
    }

}
