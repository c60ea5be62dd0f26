package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;

/**
 * Primitive job parameter type.
 * 
 */
public class JobParameterPrimitiveType
		implements IJobDescriptor.IJobParameterPrimitiveType {
	/**
	 * Constructor.
	 *
	 * @param newLabel
	 *            the text label, never <code>null</code>
	 * @param newClazz
	 *            parameter value type class, never <code>null</code>
	 */
	@SuppressWarnings("unchecked")
	public JobParameterPrimitiveType(final String newLabel,
			final Class newClazz) {
		// Label and type class are required; the label can later change through setLabel, which
		// keeps it non-null, but the type class is fixed.
		if (newLabel == null) {
			throw new IllegalArgumentException("label is null"); //$NON-NLS-1$
		}
		if (newClazz == null) {
			throw new IllegalArgumentException("typeClass is null"); //$NON-NLS-1$
		}
		this.label = newLabel;
		this.typeClass = newClazz;
	}

	/** potentially <code>null</code> job parameter description */
	private String description = null;

	/**
	 * Set job parameter description.
	 *
	 * @param newDescription
	 *            the new description value
	 * @return this object
	 */
	public JobParameterPrimitiveType setDescription(
			final String newDescription) {
		// The description is optional and may be reset to null. Both setters return this for
		// chaining.
		this.description = newDescription;
		return this;
	}

	public String getDescription() {
		return description;
	}

	/** never <code>null</code> job parameter label */
	private String label;

	/**
	 * Set job parameter type label.
	 *
	 * @param newLabel
	 *            the new type label, never <code>null</code>
	 * @return this object
	 */
	public JobParameterPrimitiveType setLabel(final String newLabel) {
		if (newLabel == null) {
			throw new IllegalArgumentException("label is null"); //$NON-NLS-1$
		}
		label = newLabel;
		return this;
	}

	public String getLabel() {
		return label;
	}

	/** never <code>null</code> job parameter value type class */
  private final Class typeClass;
	
	public Class getTypeClass() {
		return typeClass;
	}
}
