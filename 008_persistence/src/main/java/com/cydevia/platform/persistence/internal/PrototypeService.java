/*
 * Builds and caches prototype models from a prototype configuration, and resolves names to ids
 * through an object resolver. Each prototype is created lazily: its configuration data becomes a
 * data object typed by ProtoPrototype, which is wrapped in a Prototype sharing one
 * PrototypeDataService bound to this service. The constructor registers ProtoPrototype first,
 * orders all configured names so supertypes come before subtypes, and walks every declared key
 * type. That walk indexes nested struct and list types by id for the two type lookups. A separate
 * locked cache serves the deprecated DataPrototype view, built straight from configuration data.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.internal.config.IPrototypeConfig;
import com.cydevia.platform.persistence.internal.config.prototypes.IKeyData;
import com.cydevia.platform.persistence.internal.config.prototypes.IPrototypeData;
import com.cydevia.platform.persistence.internal.model.ProtoPrototype;
import com.cydevia.platform.persistence.internal.model.Prototype;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.DataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PrototypeService implements IPrototypeService {
	
	@NotNull
	public static final String PROTO_ANNOTATION_CONTAINER = "com.cydevia.platform.persistence.container";
	/**
	 *  annotation for contained type. The annotation contains a name of the reference key in the contained type.
	 *  Please note: Sometimes the contained type can have more reference keys to the container type.
	 *                  			For instance class C can have two child objects of type X: URI and Y then in class A this annotation could look like
	 *                  			<pre>{@literal<annotation  name="com.cydevia.platform.persistence.container.backref" values="['C', 'C2']"/>}
	 *                  			</pre>
	 *                  			where *C** is a name of the reference key in a type **X** and *C2** is a name of the reference key in a type **Y**
	 */
	@NotNull
	public static final String PROTO_ANNOTATION_CONTAINER_BACKREF = "com.cydevia.platform.persistence.container.backref";

	@NotNull
	public static final String PROTO_ANNOTATION_CONTEXT_REF = "com.cydevia.platform.persistence.context.ref";
	
	/**
	 * Source of prototype definitions; every name resolution and the full name list come from it.
	 */
	private final IPrototypeConfig prototypeConfig;
	/**
	 * Created in the constructor and handed to every Prototype this class builds.
	 */
	private final IDataService ds;
	private final IObjectResolver resolver;
	/**
	 * Cache of prototype name to IPrototype; entries are added on first lookup and never removed.
	 */
	private final Map prototypeMap = new HashMap();
	/**
	 * Supertype-ordered name list, computed once by getSortedPrototypeNames and reused afterwards.
	 */
	private List sortedPrototypes = null;  // for performance
	/**
	 * List and struct types found while walking key types in the constructor, keyed by type id;
	 * lookups fall back to TypeFactory for ids not found here.
	 */
	private final Map listId2ListType = new HashMap();
	private final Map structId2StructType = new HashMap();

	/**
	 * 
	 * @deprecated use IPrototypeService.getPrototype(String name) 
	 */
	private final Map protoName2dataProto = new HashMap();
	
	public PrototypeService(IObjectResolver resolver, IPrototypeConfig prototypeConfig) {
		this.resolver = resolver;
		this.prototypeConfig = prototypeConfig;
		// Must be set before any Prototype is created, because getPrototype passes ds into each
		// one.
		ds = new PrototypeDataService(this);
		// Cached before anything else so that getPrototype returns this instance for that name
		// instead of building it from configuration.
		IPrototype protoProto = new ProtoPrototype(getPrototypeId("ProtoPrototype"));
		prototypeMap.put("ProtoPrototype", protoProto);
		
		getSortedPrototypeNames();  // test for cycle in prototypes (what will be fine as ProtoPrototype cycle is cut out)
		
		// The previous call already cached the list, so this iteration does not sort again.
		Iterator iter = getSortedPrototypeNames().iterator(); 
		while (iter.hasNext()) {
			String protoName = (String) iter.next();
			IPrototype proto = getPrototype(protoName);
			// Only keys declared on this prototype are walked; inherited keys are covered when
			// their declaring prototype is visited.
			Collection keys = proto.getNonInheritedKeyNames();
			Iterator iterator = keys.iterator();
			while (iterator.hasNext()) {
				String keyName = (String) iterator.next();
				IType keyType = proto.getKeyType(keyName);
				// A fresh visited set per key means a type shared by two keys is walked again, and
				// its ids are simply put into the maps again.
				processType(keyType, new HashSet());
			}
		}
	}

	/**
	 * Registers struct and list types by id and recurses into a struct's key types and a list's
	 * item type; other types end the walk. The processed set stops a type that contains itself
	 * from recursing forever.
	 */
	private void processType(IType type, Set processed) {
		if (processed.contains(type)) {
			return;
		}
		processed.add(type);
		if (type instanceof IStructType) {
			IStructType structType = (IStructType) type;
			structId2StructType.put(structType.getStructTypeId(), structType);
			Iterator iter = structType.getKeyNames().iterator();
			while (iter.hasNext()) {
				String keyName = (String) iter.next();
				IType keyType = structType.getKeyType(keyName);
				processType(keyType, processed);
			}
		} else if (type instanceof IListType) {
			IListType listType = (IListType) type;
			listId2ListType.put(listType.getListTypeId(), listType);
			processType(listType.getItemType(), processed);
		}
	}
	/**
	 * Returns the cached prototype, or builds one from configuration on first request. It yields
	 * null when the configuration cannot resolve the name, and such a miss is not cached, so the
	 * next call asks the configuration again.
	 */
	public IPrototype getPrototype(String name) {
		assert name != null;
		IPrototype prototype = (IPrototype) prototypeMap.get(name);
		if (prototype == null) {
			IDataObject dao = createPrototypeDAO(name);
			if (dao == null) {
				return null;
			}
			prototype = new Prototype(ds, dao);
			prototypeMap.put(name, prototype);
		}
		return prototype;
	}
	/**
	 * The object's id is the prototype's id and its type is ProtoPrototype. Flags are stored as
	 * Boolean values, supertypes as a list of ids, and keys and annotations as lists of maps.
	 * Returns null when the configuration does not know the name.
	 */
	private IDataObject createPrototypeDAO(String protoName) {
		IDataObject dao = new DataObject(getPrototypeId(protoName), getPrototypeId("ProtoPrototype"));
		final IPrototypeData data = prototypeConfig.resolve(protoName);
		if (data == null) {
			return null;
		}
		dao.setValue("allowsCustomFields", Boolean.valueOf(data.isAllowsCustomFields()));
		dao.setValue("name", data.getName());
		dao.setValue("instanceReadOnly", Boolean.valueOf(data.isReadOnly()));
		dao.setValue("versioned", Boolean.valueOf(data.isVersioned()));
		dao.setValue("supertypes", getSupertypes(data));
		dao.setValue("keys", getKeys(data));
		dao.setValue("annotations", getAnnotation(data));
		return dao;
	}
	/**
	 * One map per annotation, with the annotation name under "name" and its value object under
	 * "values".
	 */
	private List getAnnotation(final IPrototypeData data) {
		final Map annotations = data.getAnnotations();
		final List result = new ArrayList(annotations.size());
		Iterator iter = annotations.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry annatation = (Map.Entry) iter.next();
			Map values = new HashMap();
			values.put("name", annatation.getKey());
			values.put("values", annatation.getValue());
			result.add(values);
		}
		return result;
	}
	/**
	 * One map per key with name, readOnly, required, type and notCached entries, in the
	 * configuration's iteration order.
	 */
	private List getKeys(final IPrototypeData data) {
		final Collection keys = data.getKeys();
		final List result = new ArrayList(keys.size());
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			IKeyData keyData = (IKeyData) iter.next();
			Map values = new HashMap();
			values.put("name", keyData.getName());
			values.put("readOnly", Boolean.valueOf(keyData.isReadOnly()));
			values.put("required", Boolean.valueOf(keyData.isRequired()));
			values.put("type", keyData.getType());
			values.put("notCached", Boolean.valueOf(keyData.isNotCached()));
			result.add(values);
		}
		return result;
	}
	/**
	 * Supertypes are stored as resolved prototype ids, not as names or objects.
	 */
	private List getSupertypes(final IPrototypeData data) {
		final Collection parents = data.getParents();
		final List result = new ArrayList(parents.size());
		Iterator iter = parents.iterator();
		while (iter.hasNext()) {
			IPrototypeData parentData = (IPrototypeData) iter.next();
			result.add(getPrototypeId(parentData.getName()));
		}
		return result;
	}
	/**
	 * Turns the id into a name through the resolver, then uses the name-based lookup and its
	 * cache.
	 */
	public IPrototype getPrototype(SubterraURI protoId) {
		assert protoId != null;
		String name = resolver.getDataPrototypeNameForSubterraURI(protoId);
		return getPrototype(name);
	}
	public Collection getPrototypeNames() {
		return prototypeConfig.getPrototypeNames();
	}
	/**
	 * Sort the prototypes according to super relation. Starts with the most primitive one (root type) and finishes up with
	 * the most specific (leaf type). 
	 */
	public List getSortedPrototypeNames() {
		// Builds a map of name to remaining supertype names, then repeatedly takes an entry with
		// no remaining supertypes and strikes it from every other list. Example: A, B extends A
		// and C extends B give {A:[], B:[A], C:[B]}; A is taken first, which empties B's list,
		// then B, then C, so the result is [A, B, C]. When several entries are empty at once,
		// HashMap iteration order decides which comes first.
		if (sortedPrototypes == null) {
			Collection protoNames = getPrototypeNames();
			
			// collect map of prototypeName -> List of parentPrototypeNames
			Map proto2super = new HashMap(); 
			Iterator iter = protoNames.iterator();
			while (iter.hasNext()) {
				String protoName = (String) iter.next();
				IPrototype proto = getPrototype(protoName);
				// These lists must be mutable, because removeReferences deletes names from them.
				List superNames = protos2names(proto.getSupertypes());
				proto2super.put(protoName, superNames);
			}
			
			// iterativly remove primitive prototypes and place them in result (in correct order)
			String[] sorted = new String[protoNames.size()];
			for (int i = 0; i < sorted.length; i++) {
				String indepProto = findIndepKey(proto2super);
				sorted[i] = indepProto;
				removeReferences(indepProto, proto2super);
			}
			// Made unmodifiable because the same list instance is returned to every caller.
			sortedPrototypes = Collections.unmodifiableList(Arrays.asList(sorted));
		}
		return sortedPrototypes;
	}
	private SubterraURI getPrototypeId(String name) {
		return resolver.getSubterraURIForDataPrototypeName(name);
	}

	/**
	 * Returns the first entry, in map iteration order, whose supertype list is empty; throws
	 * IllegalArgumentException when there is none.
	 */
	private String findIndepKey(Map proto2super) {
		Iterator iter = proto2super.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (((Collection)entry.getValue()).size() == 0) {
				return (String)entry.getKey();
			}
		}
		throw new IllegalArgumentException("[BUG] There is no prototype without supertype (probably cycle).");
	}
	/**
	 * Drops the chosen name from every remaining supertype list, then removes its own entry so it
	 * cannot be chosen again.
	 */
	private void removeReferences(String indepProto, Map proto2super) {
		Iterator iter = (Iterator) proto2super.values().iterator();
		while (iter.hasNext()) {
			List superTypes = (List) iter.next();
			superTypes.remove(indepProto);
		}
		proto2super.remove(indepProto);
	}
	private List protos2names(Collection prototypes) {
		List result = new ArrayList(prototypes.size());
		Iterator iter = prototypes.iterator();
		while (iter.hasNext()) {
			IPrototype proto = (IPrototype) iter.next();
			result.add(proto.getName());
		}
		return result;
	}
	
	/**
	 * Builds the DataPrototype view from configuration data, independent of prototypeMap. Unlike
	 * getPrototype, a null or unknown name throws IllegalArgumentException rather than returning
	 * null. The check, create and put steps run under the cache map's lock, so concurrent first
	 * calls for one name produce a single instance.
	 */
	@Deprecated
	public IDataPrototype getDataPrototype(final String name) {
		if (name == null) {
			throw new IllegalArgumentException();
		}
		synchronized (protoName2dataProto) {
			IDataPrototype dp = (IDataPrototype) protoName2dataProto.get(name);
			if (dp == null) {
				IPrototypeData data = prototypeConfig.resolve(name);
				if (data == null) {
					throw new IllegalArgumentException("Can't find the prototype for name: " + name);
				}
				dp = toDataPrototype(data);
				protoName2dataProto.put(name, dp);
			}
			return dp;
		}
	}
	/**
	 * Supertypes become ids and keys are mapped by name to key-info maps; the type is
	 * ProtoPrototype, and false and "name" are passed as constant arguments.
	 */
	private IDataPrototype toDataPrototype(IPrototypeData data) {
		Collection parents = data.getParents();
		List supertypes = new ArrayList(parents.size());
		Iterator iter = parents.iterator();
		while (iter.hasNext()) {
			IPrototypeData parent = (IPrototypeData) iter.next();
			supertypes.add(getPrototypeId(parent.getName()));
		}
		Collection keys = data.getKeys();
		Map dataKeys = new HashMap(keys.size());
		Iterator iter1 = keys.iterator();
		while (iter1.hasNext()) {
			IKeyData key = (IKeyData) iter1.next();
			dataKeys.put(key.getName(), createKeyInfo(key));
		}
		return new DataPrototype(getPrototypeId(data.getName()), getPrototypeId("ProtoPrototype"), data.getName(), false, supertypes, dataKeys, "name");
	}
	/**
	 * Key info uses "is"-prefixed entry names, unlike the key maps in getKeys, and isNavigable is
	 * always TRUE.
	 */
	private Map createKeyInfo(IKeyData keyData) {
		Map keyInfo = new HashMap();
		keyInfo.put("type", keyData.getType());
		keyInfo.put("isRequired", Boolean.valueOf(keyData.isRequired()));
		keyInfo.put("isReadOnly", Boolean.valueOf(keyData.isReadOnly()));
		keyInfo.put("notCached", Boolean.valueOf(keyData.isNotCached()));
		keyInfo.put("isNavigable", Boolean.TRUE);
		return keyInfo;
	}
	/**
	 * Prefers a list type found during the constructor's walk; otherwise asks the shared
	 * TypeFactory for the id.
	 */
	public IListType getListPrototype(String listTypeId) {
		IListType list = (IListType) listId2ListType.get(listTypeId);
		return list != null ? list : TypeFactory.getInstance().getListType(listTypeId);
	}
	public IStructType getStructPrototype(String structTypeId) {
		IStructType struct = (IStructType) structId2StructType.get(structTypeId);
		return struct != null ? struct : TypeFactory.getInstance().getStructType(structTypeId);
	}
}
