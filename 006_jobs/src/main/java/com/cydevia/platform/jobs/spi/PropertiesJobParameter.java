package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Properties job parameter with java.util.Properties value type.
 * <p>
 * Conversion allowed only for java.util.Map objects whose keys and values are
 * all strings.
 * 
 * @see java.util.Properties
 */
public class PropertiesJobParameter extends AbstractJobParameter {
	/**
	 * Constructor.
	 *
	 * @param newGroup
	 *            job parameter group
	 * @param newName
	 *            job parameter name
	 * @param newLabel
	 *            job parameter label
	 */
	public PropertiesJobParameter(final IJobDescriptor.IJobParameterGroup newGroup,
			final String newName, final String newLabel) {
		super(newGroup, newName, newLabel, new PropertiesJobParameterType());
	}

	/**
	 * Structure parameter type producing java.util.Properties values.
	 * 
	 */
	private static final class PropertiesJobParameterType
			implements IJobDescriptor.IJobParameterStructureType {
		/**
		 * Constructor.
		 */
		public PropertiesJobParameterType() {
		}
		
		/**
		 * Used for every item, since no keys are predefined; all values are treated as strings.
		 */
		private final IJobDescriptor.IJobParameterType unknownType =
				new JobParameterPrimitiveType( "String of characters", String.class);

		public String getDescription() {
			return null;
		}

		public String getLabel() {
			return "Properties"; //$NON-NLS-1$
		}

		public Class getTypeClass() {
			return Properties.class;
		}

		public Map getItemTypes() {
			// no predefined item types (nor keys)
			return Collections.EMPTY_MAP;
		}
		
		public IJobDescriptor.IJobParameterType getUnknownItemType() {
			return unknownType;
		}

		public Object createStructure(final Map items) {
			if (items == null) {
				throw new IllegalArgumentException("items is null"); //$NON-NLS-1$
			}
			final Properties props = new Properties();
			for (final Iterator iter = items.entrySet().iterator(); iter.hasNext();) {
				final Map.Entry entry = (Map.Entry)iter.next();
				final Object keyObj = entry.getKey();
				final Object valueObj = entry.getValue();
				// One non-String key or value, including a null value, rejects the whole map; for
				// example {"a": 1} throws rather than skipping that entry.
				if (!(keyObj instanceof String) || !(valueObj instanceof String)) {
					throw new IllegalArgumentException("Malformed properties map: " + items); //$NON-NLS-1$
				}
				final String key = (String)keyObj;
				final String val = (String)valueObj;
				props.setProperty(key, val);
			}
			return props;
		}
	}

	public Object convertValue(final Object value) {
		if (value == null) {
			return null;
		}
		// Must precede the Map check: Properties is itself a Map, and checking Map first would
		// copy and re-validate it.
		if (value instanceof Properties) {
			return value;
		}
		// Any other Map is copied into a new Properties through the structure type.
		if (value instanceof Map) {
			final Map map = (Map)value;
			final IJobDescriptor.IJobParameterStructureType paramType =
					(IJobDescriptor.IJobParameterStructureType)getType();
			return paramType.createStructure(map);
		}
		throw new IllegalArgumentException(
				"Unable to convert from " + value + " to Properties class"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
