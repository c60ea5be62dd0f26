package com.cydevia.platform.jobs.spi;

import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Basic implementation of job descriptor with a single root parameter group.
 */
public class BasicJobDescriptor implements IJobDescriptor {
	/** name of the root parameter group */
	private static final String ROOT_GROUP_NAME = "root"; //$NON-NLS-1$

	/**
	 * Constructor.
	 *
	 * @param newLabel
	 *            the text label, never <code>null</code>
	 * @param newJobUnit
	 *            job unit this description belongs to, may be
	 *            <code>null</code>
	 */
	public BasicJobDescriptor(final String newLabel,
			final IJobUnit newJobUnit) {
		if (newLabel == null) {
			throw new IllegalArgumentException("label is null"); //$NON-NLS-1$
		}
		this.label = newLabel;
		// The job unit may be null, for a descriptor not bound to any unit.
		this.jobUnit = newJobUnit;
	}

	/** potentially <code>null</code> job description */
	private String description;

	/**
	 * Set job description.
	 *
	 * @param newDescription
	 *            new description value
	 */
	public void setDescription(final String newDescription) {
		this.description = newDescription;
	}

	public String getDescription() {
		return description;
	}

	/** optional job unit, <code>null</code> when unbound */
	private final IJobUnit jobUnit;

	public IJobUnit getJobUnit() {
		return jobUnit;
	}

	/** never <code>null</code> job label */
	private final String label;

	public String getLabel() {
		return label;
	}

	/** job parameters, ordered by insertion and keyed by names */
	Map parameters = new LinkedHashMap();

	/**
	 * Add job parameter.
	 *
	 * @param newParam
	 *            job parameter to add
	 */
	public void addParameter(final IJobParameter newParam) {
		if (newParam == null) {
			throw new IllegalArgumentException("param is null"); //$NON-NLS-1$
		}
		// Keyed by name: adding a second parameter with the same name replaces the first but keeps
		// the first one's position in the order.
		parameters.put(newParam.getName(), newParam);
	}

	public IJobParameter getParameter(final String name) {
		if (name == null) {
			throw new IllegalArgumentException("name is null"); //$NON-NLS-1$
		}
		return (IJobParameter)parameters.get(name);
	}

	public IJobParameterGroup getParameterGroup(final String name) {
		if (name == null) {
			throw new IllegalArgumentException("name is null"); //$NON-NLS-1$
		}
		// Only the root group exists; any other name yields null.
		if (ROOT_GROUP_NAME.equals(name)) {
			return getRootParameterGroup();
		}
		return null;
	}

	/**
	 * Single root group: always active, with no parent and no subgroups, and with a null label and
	 * description.
	 */
	private final IJobParameterGroup rootGroup = new IJobParameterGroup() {
		public boolean isActive() {
			return true;
		}

		@SuppressWarnings({
				"rawtypes", "unchecked"
						})
		public List getSubgroups() {
			return (List)Collections.EMPTY_LIST;
		}

		public IJobParameterGroup getParent() {
			return null;
		}

		@SuppressWarnings({
				"unchecked", "rawtypes"
						})
		public List getParameters() {
			// Copies the current parameters in insertion order into an unmodifiable list; parameters
			// added later do not appear in a list already returned.
			return Collections.unmodifiableList(new ArrayList(
					parameters.values()));
		}

		public String getName() {
			return ROOT_GROUP_NAME;
		}

		public String getLabel() {
			return null;
		}

		public String getDescription() {
			return null;
		}
	};

	public IJobParameterGroup getRootParameterGroup() {
		return rootGroup;
	}

	/**
	 * Unlike HiddenJobDescriptor, this descriptor is always visible.
	 */
	public boolean isHidden() {
		return false;
	}
}
