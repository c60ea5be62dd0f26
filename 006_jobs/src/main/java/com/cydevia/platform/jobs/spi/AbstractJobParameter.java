package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;

/**
 * Abstract job parameter class.
 * <p>
 * Sub-classes should at least override the {@link #convertValue(Object)}
 * operation.
 */
public abstract class AbstractJobParameter implements
		IJobDescriptor.IJobParameter {
	/**
	 * Constructor.
	 *
	 * @param group
	 *            job parameter group
	 * @param name
	 *            job parameter name
	 * @param label
	 *            job parameter label
	 * @param type
	 *            job parameter type
	 */
	public AbstractJobParameter(final IJobDescriptor.IJobParameterGroup group,
			final String name, final String label,
			final IJobDescriptor.IJobParameterType type) {
		// All four arguments are required; a null is rejected here rather than surfacing later
		// from a getter.
		if (group == null) {
			throw new IllegalArgumentException("group is null"); //$NON-NLS-1$
		}
		if (name == null) {
			throw new IllegalArgumentException("name is null"); //$NON-NLS-1$
		}
		if (label == null) {
			throw new IllegalArgumentException("label is null"); //$NON-NLS-1$
		}
		if (type == null) {
			throw new IllegalArgumentException("type is null"); //$NON-NLS-1$
		}
		this.group = group;
		this.name = name;
		this.label = label;
		this.type = type;
	}

	/**
	 * Optional; stays null until setDefaultValue is called.
	 */
	private Object defaultValue = null;

	public Object getDefaultValue() {
		return defaultValue;
	}

	private String description = null;

	public String getDescription() {
		return description;
	}

	/**
	 * Group, name and type are fixed once constructed; only the label, description, default value
	 * and the two flags can change.
	 */
	private final IJobDescriptor.IJobParameterGroup group;

	public IJobDescriptor.IJobParameterGroup getGroup() {
		return group;
	}

	/**
	 * Not final because setLabel may replace it, but setLabel applies the same non-null rule as
	 * the constructor.
	 */
	private String label;

	public String getLabel() {
		return label;
	}

	private final String name;

	public String getName() {
		return name;
	}

	private final IJobDescriptor.IJobParameterType type;

	public IJobDescriptor.IJobParameterType getType() {
		return type;
	}

	/**
	 * New parameters start active and required; setActive(false) or setRequired(false) relaxes
	 * that.
	 */
	private boolean active = true;

	public boolean isActive() {
		return active;
	}

	private boolean required = true;

	public boolean isRequired() {
		return required;
	}

	/**
	 * Set job parameter active flag.
	 *
	 * @param newActive
	 *            the new active flag
	 * @return this object
	 */
	public AbstractJobParameter setActive(final boolean newActive) {
		// Setters return this so calls can be chained after construction.
		this.active = newActive;
		return this;
	}

	/**
	 * Set job parameter default value.
	 *
	 * @param newDefaultValue
	 *            the new default value
	 * @return this object
	 */
	public AbstractJobParameter setDefaultValue(final Object newDefaultValue) {
		this.defaultValue = newDefaultValue;
		return this;
	}

	/**
	 * Set job parameter description.
	 *
	 * @param newDescription
	 *            the new description
	 * @return this object
	 */
	public AbstractJobParameter setDescription(final String newDescription) {
		this.description = newDescription;
		return this;
	}

	/**
	 * Set job parameter label.
	 *
	 * @param newLabel
	 *            the new label
	 * @return this object
	 */
	public AbstractJobParameter setLabel(final String newLabel) {
		if (newLabel == null) {
			throw new IllegalArgumentException("label is null"); //$NON-NLS-1$
		}
		this.label = newLabel;
		return this;
	}

	/**
	 * Set job parameter required flag.
	 *
	 * @param newRequired
	 *            the new required flag
	 * @return this object
	 */
	public AbstractJobParameter setRequired(final boolean newRequired) {
		this.required = newRequired;
		return this;
	}
}
