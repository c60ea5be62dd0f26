/*
 * Builds a list of enumeration options from XML configuration held by the repository configuration
 * service, keyed by one configuration id per enumeration id. The constructor registers that
 * configuration once. After that, each control value (null for the optionless set) has its own
 * document, which is parsed into sorted, typed IEnumOption lists. The parsed lists are cached per
 * control value and rebuilt only when the service reports a new version. getAllSortedOptions
 * merges the optionless options with those of every existing prefix into one list, which has its
 * own version-checked cache.
 */
package com.cydevia.platform.persistence.spi;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.persistence.IConfigurableEnumeration;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.spi.config.DOMDataHandler;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RepoBasedEnumeration extends AbstractEnumeration implements IConfigurableEnumeration {
	
	private static final String ENUM_CONFIG_ID_PREFIX = "com.cydevia.platform.persistence.spi.enumerations.";
	protected final static String ATTR_SORT_ORDER = "sortOrder";
	protected final static String ATTR_NAME = "name";
	protected final static String ATTR_ID = "id";
	protected static final String ATTR_DEFAULT = "default";
	protected static final String TAG_OPTION = "option";
	protected static final String TAG_ENUMERATION = "enumeration";
	
	protected final String enumerationId;
	private final IContextId contextId;
	private final IRepositoryConfigService rcs;
	@NotNull
	private final String configId;

	public RepoBasedEnumeration(IRepositoryConfigService rcs, String cfgPath, String enumerationId, IContextId contextId) {
		super(enumerationId);
		if (rcs == null)
		{
			throw new IllegalArgumentException("Null rcs is not allowed.");
		}
		if (contextId == null)
		{
			throw new IllegalArgumentException("Null contextId is not allowed.");
		}
		this.rcs = rcs;
		this.contextId = contextId;
		this.enumerationId = enumerationId;
		// All instances with the same enumerationId share one configuration id. For example,
		// "status" gives "com.cydevia.platform.persistence.spi.enumerations.status".
		this.configId = new StringBuilder(ENUM_CONFIG_ID_PREFIX).append(enumerationId).toString();
		// Check-then-define is done while holding the service's monitor, so instances built at the
		// same time with the same service and enumeration id register the configuration only once.
		synchronized (rcs) {
			if (!rcs.isConfigurationDefined(configId)) {
				// now define the enumeration configuration
				rcs.defineConfiguration(configId, true, false, cfgPath, createCfgDataHandler());
			}
		}
	}
	
	public @NotNull String getConfigurationId() {
		return configId;
	}

	protected IContextId getContextId() {
		return contextId;
	}
	
	protected DOMDataHandler createCfgDataHandler() {
		return new DOMDataHandler();
	}
		
	/**
	 * The merged list is cached together with the version of the prefix configuration it was built
	 * from; -1 marks a cache that was never filled.
	 */
	private Object allOptionsLock = "AllOptionsLock";
	private long allOptionsVersion = -1;
	private List allOptions = null;
	/**
	 * @see IEnumeration#getAllOptions()
	 */
	protected List getAllSortedOptions() {
		// The prefix configuration is fetched before taking the lock, and its version decides
		// whether the cached merged list is still current.
		IConfig prefixesCfg = rcs.getExistingPrefixes(configId, contextId);
		synchronized (allOptionsLock)
		{
			if (allOptions == null || allOptionsVersion != prefixesCfg.getVersion())
			{
				Collection prefixes = (Collection)prefixesCfg.getData();
				// A fresh list is needed because each per-control list is unmodifiable, and
				// Collections.sort would throw on it.
				List all = new ArrayList();
				// collect all of them
				// first all optionless ones
				all.addAll(getAvailableOptions((String)null));
				// now all with prefixes
				for (Iterator iter = prefixes.iterator(); iter.hasNext();) {
					String prefix = (String) iter.next();
					all.addAll(getAvailableOptions(prefix));
				}
				// now sort
				Collections.sort(all, getOptionComparator());
				
				allOptions = all;
				allOptionsVersion = prefixesCfg.getVersion();
			}
		}
		return allOptions;
	}
	
	/**
	 * The per-control cache maps a control value (the null key holds the optionless set) to the
	 * parsed options, the default option and the version they came from.
	 */
	private Map control2Options = new HashMap();
	/**
	 * @see IEnumeration#getAvailableOptions(String)
	 */
	protected List getAvailableOptions(String controlValue) {
		return getConfig(controlValue).value;
	}
	
	/**
	 * @see IEnumeration#getDefaultOption(String)
	 */
	public IEnumOption getDefaultOption(String controlValue) {
		return getConfig(controlValue).defaultOpt;
	}

	private VersionedConfig getConfig(String controlValue) {
		IConfig readCfg = rcs.getReadConfiguration(configId, controlValue, contextId);
		VersionedConfig cachedCfg;
		synchronized (control2Options)
		{
			cachedCfg = (VersionedConfig)control2Options.get(controlValue);
			// A cached entry is reused only while its version matches the read configuration;
			// otherwise the document is parsed again and the entry is replaced.
			if (cachedCfg == null || cachedCfg.version != readCfg.getVersion())
			{
				Document configFile = (Document)readCfg.getData();
				List/*<IEnumOption>*/ config = parseConfig(configFile);
		
				// find default
				IEnumOption defaultOpt = null;
				// Only the first option in sorted order that is flagged default is taken; if none
				// is flagged, defaultOpt stays null.
				for (Iterator iter = config.iterator(); iter.hasNext();) {
					IEnumOption option = (IEnumOption) iter.next();
					if (option.isDefault())
					{
						defaultOpt = option;
						break;
					}
				}
				
				cachedCfg = new VersionedConfig(readCfg.getVersion(), config, defaultOpt);
				control2Options.put(controlValue, cachedCfg);
			}
		}
		
		return cachedCfg;
	}

	private static class VersionedConfig {
		
		public final long version;
		public final List/*<IEnumOption>*/ value;
		public final IEnumOption defaultOpt;

		public VersionedConfig(long stamp, List value, IEnumOption defaultOt) {
			super();
			this.version = stamp;
			// The list is wrapped as unmodifiable, so callers of getAvailableOptions cannot change
			// the cached options.
			this.value = Collections.unmodifiableList(value);
			this.defaultOpt = defaultOt;
		}		
	}
	
	/**
	 * Options with a usable sortOrder keep it; the rest follow the highest explicit number in id
	 * order. For example, a(sortOrder 5), c and b give b=6 and c=7.
	 */
	private Map<String, Integer> assignSequenceNumbers(List<Element> optionElems)
	{
		Map<String, Integer> seqNumMap = new HashMap<String, Integer>();
		int maxSeqNum = 0;
		List<String> toAssign = new ArrayList<String>();
		for (Element optionElem : optionElems)
		{
			String id = DOMHelper.getAttributeValue(optionElem, ATTR_ID);
			String attributeValue = DOMHelper.getAttributeValue(optionElem, ATTR_SORT_ORDER);
			Integer seqNum = null;
			if (attributeValue != null && attributeValue.length() > 0)
			{
				seqNum = ObjectHelper.getInteger(attributeValue, null);
			}
			if (seqNum != null)
			{
				// maxSeqNum starts at 0, so if every explicit sortOrder is negative, unnumbered
				// options start at 1.
				maxSeqNum = Math.max(seqNum, maxSeqNum); 
				seqNumMap.put(id, seqNum);
			}
			else
			{
				toAssign.add(id);
			}
		}
		if (!toAssign.isEmpty())
		{
			// Sorting by id makes the numbers assigned independent of the element order in the
			// document.
			Collections.<String>sort(toAssign);

			for (int i = 0; i < toAssign.size(); i++)
			{
				String id = toAssign.get(i);
				seqNumMap.put(id, maxSeqNum + 1 + i);
			}
		}
		return seqNumMap;
	}
	
	protected List parseConfig(Document configuration) {
		if (configuration == null)
			return Collections.EMPTY_LIST;
		// Options are keyed by id, so a later duplicate id replaces the earlier option in the map.
		HashMap optionsMap = new LinkedHashMap();
		Element enumerations = DOMHelper.getContainedElement(configuration, TAG_ENUMERATION);
		List domOptions = DOMHelper.getContainedElements(enumerations, TAG_OPTION);
		Map<String, Integer> seqNumMap = assignSequenceNumbers(domOptions);
		for (Iterator iter = domOptions.iterator(); iter.hasNext();) {
			Element optionElement = (Element) iter.next();
			// A failure in one option element is logged and that option is left out, while parsing
			// goes on with the others.
			try
			{
				parseOptionElement(optionElement, optionsMap, seqNumMap);
			}
			catch(RuntimeException e)
			{
				// output the error, don't interrupt rest of the parsing session.
				Logger.getLogger(this).error(e.getLocalizedMessage());
			}
		}
		List options = new ArrayList(optionsMap.values());
		Collections.sort(options, getOptionComparator());
		return options;
	}
	
	protected void parseOptionElement(Element optionElement, HashMap optionsMap, Map<String, Integer> seqNumMap)
	{
		Map attributes = DOMHelper.getAttributes(optionElement);
		
		// parse the pk
		String id = (String)attributes.remove(ATTR_ID);
		
		// make option
		IEnumOption option = parseOption(id, seqNumMap.get(id), attributes);
		
		// put returns the option it replaced, so a non-null result means the id appeared twice;
		// the later element wins and the clash is logged.
		if (optionsMap.put(id, option) != null)
			Logger.getLogger(this).error(new StringBuilder("The enumeration ").
											append(enumerationId).
											append(" in context ").
											append(contextId).
											append(" has duplicate options with id ").
											append(option.getId()).toString());
	}
	
	/**
	 * The name, sortOrder and default attributes are taken out, so only the remaining attributes
	 * become the option's properties.
	 */
	protected IEnumOption parseOption(String id, int number, Map attributes) {
		String name = (String)attributes.remove(ATTR_NAME);
		attributes.remove(ATTR_SORT_ORDER);
		// Boolean.valueOf yields false for a missing attribute and true only for "true", ignoring
		// case.
		boolean defaultOpt = Boolean.valueOf((String)attributes.remove(ATTR_DEFAULT));
		
		Properties props = new Properties();
		for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			props.setProperty((String)entry.getKey(), (String)entry.getValue());
		}
		// Subclasses can turn the plain EnumOption into their own option type through
		// createTypedWrapper.
		return createTypedWrapper(new EnumOption(enumerationId, id, name, number, defaultOpt, props));
	}
	
	/**
	 * Creates typed wrapper. You can override to create your special kind of type for the option.
	 */
	protected IEnumOption createTypedWrapper(IEnumOption option)
	{
		return option;
	}
	
	/**
	 * Ids starting with "testing/" live in the testing configuration folder, while all other
	 * non-null ids live in the tracker fields folder.
	 */
	public static String getEnumerationFolder(String enumerationId) {
		if (enumerationId == null) {
			return null;
		}
		if (enumerationId.startsWith("testing/")) {
			return ".cydevia/testing/configuration/";
		}
		return ".cydevia/tracker/fields/";
	}
	
	public static String getEnumerationFileName(String enumerationId) {
		if (enumerationId == null) {
			return null;
		}
		if (enumerationId.startsWith("testing/")) {
			// The 8-character "testing/" prefix is dropped, so "testing/steps" gives "steps".
			return enumerationId.substring(8);
		}
		return enumerationId;
	}
}
