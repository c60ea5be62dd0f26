/*
 * Converts loosely typed input into an array whose component class comes from a simple item type.
 * The constructor wraps the item type in a nested list type that records the matching array class.
 * convertValue accepts a single-value map, a list or an object array, converts each element with
 * SimpleJobParameter.convertSimpleValue, and hands the results to that list type to build the
 * typed array.
 */
package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * List (Array) job parameter which contains entries of a simple job type.
 */
public class ArrayJobParameter extends AbstractJobParameter {
	/**
	 * Constructor.
	 *
	 * @param group
	 *            job parameter group
	 * @param name
	 *            job parameter property name
	 * @param label
	 *            job parameter label
	 * @param itemType
	 *            the type of the array items
	 */
	public ArrayJobParameter(final IJobDescriptor.IJobParameterGroup group,
			final String name, final String label,
			final IJobDescriptor.IJobParameterType itemType) {
		super(group, name, label, new ArrayParameterType(itemType));
	}

	/**
	 * The cast holds because the constructor always installs an ArrayParameterType.
	 */
	private IJobDescriptor.IJobParameterType getItemType() {
		return ((IJobDescriptor.IJobParameterListType)getType())
				.getItemType();
	}

	@SuppressWarnings({
			"rawtypes", "unchecked"
					})
	public Object convertValue(final Object value) {
		if (value == null) {
			return null;
		}
		// Only an exact array class match is returned unchanged; for an item class of String a
		// String[] passes, while an Object[] holding strings is rebuilt below.
		if (value.getClass().equals(getType().getTypeClass())) {
			return value;
		}

		List converted = null;
		if (value instanceof Map) {
			final Map map = (Map)value;
			// Keys are ignored; a map with exactly one value yields a one-element array, and any
			// other size leaves converted null so the exception below fires.
			if (map.values().size() == 1) {
				converted = Collections.singletonList(SimpleJobParameter
						.convertSimpleValue(getItemType(),
								map.values().iterator().next()));
			}
		}
		if (value instanceof List) {
			converted = new ArrayList(((List)value).size());
			for (final Object item : (List)value) {
				converted.add(SimpleJobParameter.convertSimpleValue(
						getItemType(), item));
			}
		}
		if (value instanceof Object[]) {
			converted = new ArrayList(((Object[])value).length);
			for (final Object item : (Object[])value) {
				converted.add(SimpleJobParameter.convertSimpleValue(
						getItemType(), item));
			}
		}
		if (converted != null) {
			return ((IJobDescriptor.IJobParameterListType)getType())
					.createList(converted);
		}
		throw new IllegalArgumentException(
				"Unable to convert from " + value + " to " + getType().getLabel()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static final class ArrayParameterType
			implements IJobDescriptor.IJobParameterListType {
		private final IJobDescriptor.IJobParameterType itemType;

		private final Class<?> arrayClass;

		/**
		 * Constructor.
		 *
		 * @param type
		 *            the array item type
		 */
		public ArrayParameterType(final IJobDescriptor.IJobParameterType type) {
			if (type == null) {
				throw new IllegalArgumentException("itemType is null"); //$NON-NLS-1$
			}
			this.itemType = type;
			// Creating an empty array of the item class yields its array class, e.g. Integer gives
			// Integer[].
			this.arrayClass = Array
					.newInstance(this.itemType.getTypeClass(), 0).getClass();
		}

		@SuppressWarnings({
				"rawtypes", "unchecked"
						})
		public Object createList(final List items) {
			// copy into an array typed by the item type class
			return items.toArray((Object[])Array.newInstance(
					arrayClass.getComponentType(), items.size()));
		}

		public IJobDescriptor.IJobParameterType getItemType() {
			return this.itemType;
		}

		public String getDescription() {
			return null;
		}

		public String getLabel() {
			// For example, an item label of "Integer" gives "Integer array".
			return this.itemType.getLabel() + " array"; //$NON-NLS-1$
		}

		public Class getTypeClass() {
			return arrayClass;
		}
	}
}
