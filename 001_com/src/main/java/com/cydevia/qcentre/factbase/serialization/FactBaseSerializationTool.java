/*
 * Converts a factbase into a DOM document and builds a new factbase back from such a document.
 * serialize runs a visitor whose parent field names the element that new nodes attach to; each
 * structure or fact visit swaps in its own element for its children and restores the old one in a
 * finally block. load reads the root attributes, then recurses through nested structure, fact,
 * properties and links elements. Values are written as text plus a type attribute and parsed back
 * from it: numbers by reflection, maps and collections by splitting their toString text, other
 * types through serializers kept in a static set.
 */
package com.cydevia.qcentre.factbase.serialization;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IFactElement;
import com.cydevia.qcentre.factbase.IStructureElement;
import com.cydevia.qcentre.factbase.ITrendValueFactElement;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;
import com.cydevia.qcentre.factbase.Property;
import com.cydevia.qcentre.factbase.impl.ExpressionBasedFactElement;
import com.cydevia.qcentre.factbase.impl.FactBaseVisitor;
import com.cydevia.qcentre.internal.factbase.AbstractBaseElement;
import com.cydevia.qcentre.internal.factbase.FactBase;
import com.cydevia.qcentre.internal.factbase.StructureElement;
import com.cydevia.qcentre.internal.factbase.TrendValueFactElement;
import com.cydevia.qcentre.internal.factbase.ValueFactElement;
import com.cydevia.qcentre.internal.factbase.ViolationFactElement;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FactBaseSerializationTool {

	// BEGIN Constants
	private static final String ARTIFACT_ID_ATTR_NAME = "artifact";
	/**
	 * load looks up elements and attributes by these same names, so renaming one stops load from
	 * finding what serialize wrote under the old name.
	 */
	private static final String TAG_ATTR_NAME = "tag";
	private static final String TYPE_ATTR_NAME = "type";
	private static final String ID_ATTR_NAME = "id";
	private static final String PROVIDER_ATTR_NAME = "provider";
	private static final String CATEGORY_ATTR_NAME = "category";
	private static final String SEVERITY_ATTR_NAME = "severity";
	private static final String RULE_ATTR_NAME = "rule";
	private static final String DESCRIPTION_ATTR_NAME = "description";
	private static final String PROPERTY_EL_NAME = "property";
	private static final String PROPERTIES_EL_NAME = "properties";
	private static final String LINK_EL_NAME = "link";
	private static final String LINKED_ELEMENTS_EL_NAME = "links";
	private static final String VIOLATION_FACT_ELEMENT_NAME = "violation-fact-element";
	private static final String VALUE_FACT_ELEMENT_NAME = "value-fact-element";
	private static final String TREND_VALUE_FACT_ELEMENT_NAME = "trend-value-fact-element";
	/**
	 * Used for ExpressionBasedFactElement, whose expression is kept in an attribute of this same
	 * element.
	 */
	private static final String DERIVED_VALUE_FACT_ELEMENT_NAME = "derived-value-fact-element";
	private static final String STRUCTURE_ELEMENT_EL_NAME = "structure-element";
	private static final String FACTBASE_EL_NAME = "factbase";
	private static final String VALUE_ELEMENT_NAME = "value";
	private static final String TREND_ELEMENT_NAME = "trend";
	private static final String EXPRESSION_ATTR_KEY = "expression";
	// END Constants

	protected FactBaseSerializationTool() {

		// Use getInstance() to obtain the shared instance

	}

	/**
	 * Holds the registered serializers for every instance. Being a HashSet, it ignores a second
	 * registration of an equal serializer, and when several serializers match one value the pick
	 * follows the set's iteration order, not the order of registration.
	 */
	private static Collection serializationTools = new HashSet();

	/**
	 * Used when writing: returns the first serializer in iteration order whose matchValue accepts
	 * the value, or null, in which case storeValue keeps toString and the class name.
	 */
	private static ISerializationTools getSerializationTool(Object value) {
		ISerializationTools serializationTool;
		for (Iterator iter = serializationTools.iterator(); iter.hasNext();) {
			serializationTool = (ISerializationTools) iter.next();
			if (serializationTool.matchValue(value)) {
				return serializationTool;
			}
		}
		return null;
	}

	/**
	 * Used when reading: finds a serializer whose getTypeId equals the stored type attribute; null
	 * when none does, which makes loadValue return the raw text.
	 */
	private static ISerializationTools getSerializationToolByType(String type) {
		ISerializationTools serializationTool;
		for (Iterator iter = serializationTools.iterator(); iter.hasNext();) {
			serializationTool = (ISerializationTools) iter.next();
			if (serializationTool.getTypeId().equals(type)) {
				return serializationTool;
			}
		}
		return null;
	}

	public static void registerSerializator(ISerializationTools serializationTool) {
		serializationTools.add(serializationTool);
	}

	/**
	 * All shared state here is static, so the single instance only gives access to serialize and
	 * load.
	 */
	public static FactBaseSerializationTool getInstance() {
		// Double-checked locking for lazy creation of the singleton
		if (instance == null) {
			synchronized (FactBaseSerializationTool.class) {
				if (instance == null) {
					instance = new FactBaseSerializationTool();
				}
			}
		}
		return instance;
	}

	private static FactBaseSerializationTool instance = null;

	/**
	 * Writes one factbase into the DOM document passed to it; parent is the element that the next
	 * structure or fact element is appended to.
	 */
	private static class SerializationVisitor extends FactBaseVisitor {
		private Document document;
		private Element parent;

		public Element getParent() {
			return parent;
		}

		public SerializationVisitor(Document document) {
			this.document = document;
		}

		/**
		 * A DOM document takes a single document element, so a visitor can serve only one
		 * factbase, which is why serialize makes a fresh document and visitor per call. Child
		 * visits start with parent set to the factbase element.
		 */
		public boolean visit(IFactBase factBase) {
			Element factBaseEl = document.createElement(FactBaseSerializationTool.FACTBASE_EL_NAME);
			document.appendChild(factBaseEl);
			factBaseEl.setAttribute(FactBaseSerializationTool.ARTIFACT_ID_ATTR_NAME, factBase.getArtifactId());
			factBaseEl.setAttribute(FactBaseSerializationTool.TAG_ATTR_NAME, factBase.getTag());
			factBaseEl.setAttribute(FactBaseSerializationTool.ID_ATTR_NAME, factBase.getId());
			this.parent = factBaseEl;
			return super.visit(factBase);
		}

		public boolean visit(IStructureElement element) {
			Element oldParent = this.parent;
			try {
				this.parent = document.createElement(FactBaseSerializationTool.STRUCTURE_ELEMENT_EL_NAME);
				this.parent.setAttribute(FactBaseSerializationTool.ID_ATTR_NAME, element.getId());
				this.parent.setAttribute(FactBaseSerializationTool.TYPE_ATTR_NAME, element.getType());
				// The tag is written only when it differs from the factbase tag; on load an empty
				// or missing tag falls back to the factbase tag, so an element tagged like its
				// factbase round-trips with no tag attribute at all.
				if (!element.getTag().equals(element.getFactBase().getTag())) {
					this.parent.setAttribute(FactBaseSerializationTool.TAG_ATTR_NAME, element.getTag());
				}
				this.parent.setAttribute(FactBaseSerializationTool.PROVIDER_ATTR_NAME, element.getProvider());
				oldParent.appendChild(this.parent);

				storeProperties(this.parent, element.getProperties());
				storeLinks(this.parent, element.getLinkedElementIds());
				// Children are visited while this.parent is the new element, so they nest inside
				// it; the finally block restores the outer parent even when a child visit throws.
				return super.visit(element);
			} finally {
				this.parent = oldParent;
			}
		}

		public boolean visit(IFactElement element) {
			Element oldParent = this.parent;
			try {
				Element fact;
				// The order of these checks picks the element name: violations are tested first,
				// and ExpressionBasedFactElement is kept out of the plain value branch so it is
				// written as a derived element with its expression.
				if (element instanceof IViolationFactElement) {
					IViolationFactElement vioElement = (IViolationFactElement) element;
					fact = document.createElement(FactBaseSerializationTool.VIOLATION_FACT_ELEMENT_NAME);

					storeAttribute(fact, FactBaseSerializationTool.DESCRIPTION_ATTR_NAME, vioElement.getDescription());
					storeAttribute(fact, FactBaseSerializationTool.RULE_ATTR_NAME, vioElement.getRule());
					storeAttribute(fact, FactBaseSerializationTool.SEVERITY_ATTR_NAME, vioElement.getSeverity());
					storeAttribute(fact, FactBaseSerializationTool.CATEGORY_ATTR_NAME, vioElement.getCategory());

				} else if (element instanceof IValueFactElement && !(element instanceof ExpressionBasedFactElement)) {
					IValueFactElement valueElement = (IValueFactElement) element;
					fact = document.createElement(FactBaseSerializationTool.VALUE_FACT_ELEMENT_NAME);

					Element valueEl = document.createElement(FactBaseSerializationTool.VALUE_ELEMENT_NAME);
					fact.appendChild(valueEl);
					storeValue(valueElement.getValue(), valueEl);
				} else if (element instanceof ITrendValueFactElement) {
					ITrendValueFactElement valueElement = (ITrendValueFactElement) element;
					fact = document.createElement(FactBaseSerializationTool.TREND_VALUE_FACT_ELEMENT_NAME);
					storeTrend(fact, valueElement.getTrendValues());
				} else if (element instanceof ExpressionBasedFactElement) {
					ExpressionBasedFactElement valueElement = (ExpressionBasedFactElement) element;
					fact = document.createElement(FactBaseSerializationTool.DERIVED_VALUE_FACT_ELEMENT_NAME);
					fact.setAttribute(FactBaseSerializationTool.EXPRESSION_ATTR_KEY, valueElement
							.getExpression());
					Element valueEl = document.createElement(FactBaseSerializationTool.VALUE_ELEMENT_NAME);
					fact.appendChild(valueEl);
					storeValue(valueElement.getValue(), valueEl);
				} else {
					// The exception leaves serialize unhandled; the finally block still restores
					// parent, but no partly built document is returned.
					throw new IllegalArgumentException(new StringBuilder("unsupported fact element class:").append(
							element.getClass()).append(" element:").append(element).toString());
				}
				// storeAttribute omits null values, and load reads a missing attribute as the
				// empty string, so a null id, type or provider comes back as "".
				storeAttribute(fact, FactBaseSerializationTool.ID_ATTR_NAME, element.getId());
				storeAttribute(fact, FactBaseSerializationTool.TYPE_ATTR_NAME, element.getType());
				if (!element.getTag().equals(element.getFactBase().getTag())) {
					fact.setAttribute(FactBaseSerializationTool.TAG_ATTR_NAME, element.getTag());
				}
				storeAttribute(fact, FactBaseSerializationTool.PROVIDER_ATTR_NAME, element.getProvider());
				storeLinks(fact, element.getLinkedElementIds());
				this.parent.appendChild(fact);
				storeProperties(fact, element.getProperties());
				// Setting parent to this fact writes facts nested under it inside its element,
				// which load reads back through the recursive loadFactElements call on each fact
				// element.
				this.parent = fact;
				return super.visit(element);
			} finally {
				this.parent = oldParent;
			}
		}

		/**
		 * Writes nothing when there are no links; otherwise one links element holding a link
		 * element with an id attribute per linked id, in array order.
		 */
		private void storeLinks(Element parent, String[] links) {
			if (links.length == 0) {
				return;
			}
			Element propertiesEl = document.createElement(FactBaseSerializationTool.LINKED_ELEMENTS_EL_NAME);
			parent.appendChild(propertiesEl);
			for (String link : links) {
				Element propertyEl;
				propertyEl = document.createElement(FactBaseSerializationTool.LINK_EL_NAME);
				propertiesEl.appendChild(propertyEl);
				this.storeAttribute(propertyEl, FactBaseSerializationTool.ID_ATTR_NAME, link);
			}
		}

		/**
		 * Recurses through each property's own properties, so a property a holding b becomes a
		 * property element for a whose properties element holds the one for b; loadProperties
		 * reads that nesting back. An empty array writes no properties element.
		 */
		private void storeProperties(Element parent, Property[] properties) {
			if (properties.length == 0) {
				return;
			}
			Element propertiesEl = document.createElement(FactBaseSerializationTool.PROPERTIES_EL_NAME);
			parent.appendChild(propertiesEl);
			for (Property property : properties) {
				Element propertyEl;
				propertyEl = document.createElement(FactBaseSerializationTool.PROPERTY_EL_NAME);
				propertiesEl.appendChild(propertyEl);
				propertyEl.setAttribute(FactBaseSerializationTool.ID_ATTR_NAME, property.getName());
				Element valueEl = document.createElement(FactBaseSerializationTool.VALUE_ELEMENT_NAME);
				propertyEl.appendChild(valueEl);
				Object value = property.getValue();
				storeValue(value, valueEl);
				storeProperties(propertyEl, property.getProperties());
			}
		}

		/**
		 * Each trend entry becomes a value element whose tag attribute is the map key, in the
		 * map's iteration order; keys are cast to String, so a non-String key throws
		 * ClassCastException.
		 */
		@SuppressWarnings("unchecked")
		private void storeTrend(Element parent, Map props) {
			if (props.isEmpty()) {
				return;
			}
			Element propertiesEl = document.createElement(FactBaseSerializationTool.TREND_ELEMENT_NAME);
			parent.appendChild(propertiesEl);
			for (Iterator i = props.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				Element propertyEl;
				propertyEl = document.createElement(FactBaseSerializationTool.VALUE_ELEMENT_NAME);
				propertyEl.setAttribute(FactBaseSerializationTool.TAG_ATTR_NAME, (String) entry.getKey());
				Object value = entry.getValue();
				storeValue(value, propertyEl);
				propertiesEl.appendChild(propertyEl);
			}
		}

		/**
		 * A null value leaves the value element empty and without a type attribute.
		 */
		private void storeValue(Object value, Element valueEl) {
			if (value == null) {
				return;
			}
			// The class name becomes the type attribute that loadValue uses to rebuild the value;
			// for example Integer 42 is written with type java.lang.Integer and text 42. Strings
			// get no type attribute and load back as plain text.
			String clazz = value.getClass().getName();
			String str = value.toString();
			if (value instanceof String) {
				str = value.toString();
			} else if ((value instanceof Number)) {
				str = value.toString();
			} else if ((value instanceof Map)) {
				str = value.toString();
			} else if ((value instanceof Collection)) {
				str = value.toString();
			} else {
				// Other types go through a matching serializer; without one they keep toString and
				// their class name, which load cannot rebuild unless a serializer with that type
				// id exists, so they come back as strings.
				ISerializationTools serializationTool = getSerializationTool(value);
				if (serializationTool != null) {
					str = serializationTool.serialize(value);
					// The serializer's type id replaces the class name, so loadValue can find the
					// same serializer by this id.
					clazz = (String) serializationTool.getTypeId();
				}
			}
			Node text = createSafeTextNode(str);
			if (!(value instanceof String)) {
				valueEl.setAttribute(FactBaseSerializationTool.TYPE_ATTR_NAME, clazz);
			}
			valueEl.appendChild(text);
		}

		private Node createSafeTextNode(String valueStr) {
			Node content;
			// Each indexOf gives -1 when the character is absent, so the sum is exactly -3 only
			// when none of the three occurs; any hit raises it to at least -2. For "a\tb" it is -1
			// + -1 + 1 = -1, so a CDATA section is used.
			if (valueStr.indexOf('\r') + valueStr.indexOf('\n') + valueStr.indexOf('\t') > -3) {
				// cut carriage return out of text as it is dropped by CDATA section
				// this leads to multiplication of LineFeed and other symbols at each iteration of (store,load) -> store
				valueStr = valueStr.replaceAll("\r", "");
				content = document.createCDATASection(valueStr);
			} else {
				content = document.createTextNode(valueStr);
			}
			return content;
		}

		private void storeAttribute(Element element, String attrName, String value) {
			if (value == null) {
				return;
			}
			element.setAttribute(attrName, value);
		}
	}

	/**
	 * A ParserConfigurationException from creating the document is rethrown unchecked.
	 */
	public Document serialize(IFactBase factBase) {
		Document document;
		try {
			document = DOMHelper.createDocument();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		SerializationVisitor visitor = new SerializationVisitor(document);
		factBase.accept(visitor);
		return document;
	}

	/**
	 * The document element is read as the factbase whatever its name; missing id, artifact or tag
	 * attributes yield empty strings.
	 */
	public IFactBase load(Document document) {
		Element factBaseEl = document.getDocumentElement();
		FactBase factBase = new FactBase(factBaseEl.getAttribute(FactBaseSerializationTool.ID_ATTR_NAME),
				factBaseEl.getAttribute(FactBaseSerializationTool.ARTIFACT_ID_ATTR_NAME),
				factBaseEl.getAttribute(FactBaseSerializationTool.TAG_ATTR_NAME));
		// Only the first structure-element under the factbase is read, and it stands for the new
		// factbase's existing root element: its children, facts, properties and links attach to
		// getRootElement, while its own id, provider and type attributes are not read.
		Collection str_children = DOMHelper.getContainedElements(factBaseEl,
				FactBaseSerializationTool.STRUCTURE_ELEMENT_EL_NAME);
		for (Iterator i = str_children.iterator(); i.hasNext();) {
			Element rootElement = (Element) i.next();
			loadStructureElements(rootElement, factBase.getRootElement());
			break;// just the first root element
		}
		return factBase;
	}

	/**
	 * Depth first: each child structure element is built and fully loaded before its next sibling,
	 * then the facts, properties and links directly under strElement are attached to parent.
	 */
	private static void loadStructureElements(Element strElement, IStructureElement parent) {
		Collection str_children = DOMHelper.getContainedElements(strElement,
				FactBaseSerializationTool.STRUCTURE_ELEMENT_EL_NAME);
		for (Iterator i = str_children.iterator(); i.hasNext();) {
			Element el = (Element) i.next();
			// An empty tag means the element had the factbase tag when written, since the writer
			// omits the attribute in that case.
			String tag = el.getAttribute(FactBaseSerializationTool.TAG_ATTR_NAME);
			if (tag == null || tag.length() == 0) {
				tag = parent.getFactBase().getTag();
			}
			IStructureElement st = new StructureElement(el.getAttribute(FactBaseSerializationTool.ID_ATTR_NAME), el
					.getAttribute(FactBaseSerializationTool.PROVIDER_ATTR_NAME), el
					.getAttribute(FactBaseSerializationTool.TYPE_ATTR_NAME), tag, parent, parent.getFactBase());
			loadStructureElements(el, st);
		}
		loadFactElements(strElement, parent);
		loadProperties(strElement, parent);
		loadLinks(strElement, parent);
	}

	/**
	 * Facts are loaded in four passes, one per element name, so all violations under strElement
	 * are created before any value, derived or trend facts, whatever their order in the document.
	 * Each fact then recurses for the facts nested inside it.
	 */
	private static void loadFactElements(Element strElement, IBaseElement parent) {
		Collection f_children = DOMHelper.getContainedElements(strElement,
				FactBaseSerializationTool.VIOLATION_FACT_ELEMENT_NAME);
		for (Iterator i = f_children.iterator(); i.hasNext();) {
			Element el = (Element) i.next();
			String tag = el.getAttribute(FactBaseSerializationTool.TAG_ATTR_NAME);
			if (tag == null || tag.length() == 0) {
				tag = parent.getFactBase().getTag();
			}
			ViolationFactElement fact = new ViolationFactElement(el.getAttribute(FactBaseSerializationTool.ID_ATTR_NAME), el
					.getAttribute(FactBaseSerializationTool.PROVIDER_ATTR_NAME), el
					.getAttribute(FactBaseSerializationTool.TYPE_ATTR_NAME), tag, parent);
			// A violation written with a null category, rule, description or severity has no such
			// attribute, so the setter receives the empty string.
			fact.setCategory(el.getAttribute(FactBaseSerializationTool.CATEGORY_ATTR_NAME));
			fact.setRule(el.getAttribute(FactBaseSerializationTool.RULE_ATTR_NAME));
			fact.setDescription(el.getAttribute(FactBaseSerializationTool.DESCRIPTION_ATTR_NAME));
			fact.setSeverity(el.getAttribute(FactBaseSerializationTool.SEVERITY_ATTR_NAME));
			loadProperties(el, fact);
			loadLinks(el, fact);
			loadFactElements(el, fact);
		}
		f_children = DOMHelper.getContainedElements(strElement, FactBaseSerializationTool.VALUE_FACT_ELEMENT_NAME);
		for (Iterator i = f_children.iterator(); i.hasNext();) {
			Element el = (Element) i.next();
			String tag = el.getAttribute(FactBaseSerializationTool.TAG_ATTR_NAME);
			if (tag == null || tag.length() == 0) {
				tag = parent.getFactBase().getTag();
			}
			ValueFactElement fact = new ValueFactElement(el.getAttribute(FactBaseSerializationTool.ID_ATTR_NAME), el
					.getAttribute(FactBaseSerializationTool.PROVIDER_ATTR_NAME), el
					.getAttribute(FactBaseSerializationTool.TYPE_ATTR_NAME), tag, parent);
			fact.setValue(loadValue(DOMHelper.getContainedElement(el, FactBaseSerializationTool.VALUE_ELEMENT_NAME)));
			loadProperties(el, fact);
			loadLinks(el, fact);
			loadFactElements(el, fact);
		}
		f_children = DOMHelper.getContainedElements(strElement,
				FactBaseSerializationTool.DERIVED_VALUE_FACT_ELEMENT_NAME);
		for (Iterator i = f_children.iterator(); i.hasNext();) {
			Element el = (Element) i.next();
			String tag = el.getAttribute(FactBaseSerializationTool.TAG_ATTR_NAME);
			if (tag == null || tag.length() == 0) {
				tag = parent.getFactBase().getTag();
			}
			ExpressionBasedFactElement fact = new ExpressionBasedFactElement(el
					.getAttribute(FactBaseSerializationTool.ID_ATTR_NAME), el
					.getAttribute(FactBaseSerializationTool.PROVIDER_ATTR_NAME), el
					.getAttribute(FactBaseSerializationTool.TYPE_ATTR_NAME), tag, parent);
			fact.setExpression(el.getAttribute(FactBaseSerializationTool.EXPRESSION_ATTR_KEY));
			fact.setValue(loadValue(DOMHelper.getContainedElement(el, FactBaseSerializationTool.VALUE_ELEMENT_NAME)));
			loadProperties(el, fact);
			loadLinks(el, fact);
			loadFactElements(el, fact);
		}
		f_children = DOMHelper.getContainedElements(strElement,
				FactBaseSerializationTool.TREND_VALUE_FACT_ELEMENT_NAME);
		for (Iterator i = f_children.iterator(); i.hasNext();) {
			Element el = (Element) i.next();
			String tag = el.getAttribute(FactBaseSerializationTool.TAG_ATTR_NAME);
			if (tag == null || tag.length() == 0) {
				tag = parent.getFactBase().getTag();
			}
			TrendValueFactElement fact = new TrendValueFactElement(el.getAttribute(FactBaseSerializationTool.ID_ATTR_NAME), el
					.getAttribute(FactBaseSerializationTool.PROVIDER_ATTR_NAME), el
					.getAttribute(FactBaseSerializationTool.TYPE_ATTR_NAME), tag, parent);
			loadTrend(el, fact);
			loadProperties(el, fact);
			loadLinks(el, fact);
			loadFactElements(el, fact);
		}
	}

	/**
	 * The element must be an AbstractBaseElement, whose root property is where the property tree
	 * starts; any other IBaseElement throws ClassCastException.
	 */
	private static void loadProperties(Element element, IBaseElement baseElement) {
		loadProperties(element, ((AbstractBaseElement) baseElement).getRootProperty());
	}

	private static void loadProperties(Element element, Property property) {
		Collection ps_children = DOMHelper.getContainedElements(element, FactBaseSerializationTool.PROPERTIES_EL_NAME);
		for (Iterator i = ps_children.iterator(); i.hasNext();) {
			Element ps_el = (Element) i.next();
			Collection p_children = DOMHelper.getContainedElements(ps_el, FactBaseSerializationTool.PROPERTY_EL_NAME);
			for (Iterator property_children = p_children.iterator(); property_children.hasNext();) {
				Element p_el = (Element) property_children.next();
				// storeProperties always writes a value child; when there is none, the type
				// attribute and text are read from the property element itself.
				Element v_el = DOMHelper.getContainedElement(p_el, FactBaseSerializationTool.VALUE_ELEMENT_NAME);
				if (v_el == null) {
					v_el = p_el;
				}
				String name = p_el.getAttribute(FactBaseSerializationTool.ID_ATTR_NAME);
				// The property is set before recursing, so getProperty(name) returns the node that
				// nested properties are loaded under.
				property.setProperty(name, loadValue(v_el));
				loadProperties(p_el, property.getProperty(name));
			}
		}
	}

	/**
	 * Entries go straight into the map returned by getTrendValues, so that map must accept put;
	 * each key is the value element's tag attribute, empty when missing, and a repeated tag
	 * replaces the earlier entry.
	 */
	@SuppressWarnings("unchecked")
	private static void loadTrend(Element element, ITrendValueFactElement trend) {
		Collection ps_children = DOMHelper.getContainedElements(element, FactBaseSerializationTool.TREND_ELEMENT_NAME);
		for (Iterator i = ps_children.iterator(); i.hasNext();) {
			Element ps_el = (Element) i.next();
			Collection p_children = DOMHelper.getContainedElements(ps_el, FactBaseSerializationTool.VALUE_ELEMENT_NAME);
			for (Iterator property_children = p_children.iterator(); property_children.hasNext();) {
				Element p_el = (Element) property_children.next();
				trend.getTrendValues().put(p_el.getAttribute(FactBaseSerializationTool.TAG_ATTR_NAME), loadValue(p_el));
			}
		}
	}

	/**
	 * Adds one link per link element under every links element, in document order; a link element
	 * without an id adds the empty string.
	 */
	private static void loadLinks(Element element, IBaseElement parent) {
		Collection ps_children = DOMHelper.getContainedElements(element, FactBaseSerializationTool.LINKED_ELEMENTS_EL_NAME);
		for (Iterator i = ps_children.iterator(); i.hasNext();) {
			Element ps_el = (Element) i.next();
			Collection p_children = DOMHelper.getContainedElements(ps_el, FactBaseSerializationTool.LINK_EL_NAME);
			for (Iterator property_children = p_children.iterator(); property_children.hasNext();) {
				Element p_el = (Element) property_children.next();
				parent.addLink(p_el.getAttribute(FactBaseSerializationTool.ID_ATTR_NAME));
			}
		}
	}

	/**
	 * Missing text gives null. A type attribute is tried as a class name first; when no class of
	 * that name loads, a serializer with that type id deserializes the text, and if there is none
	 * the raw text is returned.
	 */
	private static Object loadValue(Element element) {
		final String strValue = DOMHelper.getContainedText(element);
		if (strValue == null) {
			return strValue;
		}
		String className = element.getAttribute(FactBaseSerializationTool.TYPE_ATTR_NAME);
		if (className != null && className.length() > 0) {
			try {
				Class clazz = null;
				try {
					clazz = Class.forName(className);
				} catch (ClassNotFoundException e) {
					ISerializationTools serializationTool = getSerializationToolByType(className);
					if (serializationTool != null) {
						return serializationTool.deserialize(strValue);
					}
				}
				if (clazz == null) {
					return strValue;
				} else if (Number.class.isAssignableFrom(clazz)) {
					// number types are created through their static valueOf(String), or through a
					// String constructor where no such method exists
					Method valueOf;
					try {
						// For type java.lang.Integer and text 42 this calls Integer.valueOf("42").
						// BigDecimal has no valueOf(String), so new BigDecimal(text) is used. A
						// Number type with neither, such as AtomicInteger, throws from the
						// constructor lookup and the outer catch returns the raw text.
						valueOf = clazz.getMethod("valueOf", new Class[] { String.class });
					} catch (NoSuchMethodException e) {
						return clazz.getConstructor(new Class[] { String.class }).newInstance(new Object[] { strValue });
					}
					return valueOf.invoke(null, new Object[] { strValue });
				} else if (Map.class.isAssignableFrom(clazz)) {
					// Any Map class in the type attribute, a TreeMap for instance, only selects
					// this branch; the result here is always a LinkedHashMap in text order.
					Map map = new LinkedHashMap();
					String str;
					// Braces from toString are stripped, and entries are split on commas and '='.
					// "{a=1, b=2}" gives a LinkedHashMap of "a"->"1" and "b"->"2", with keys and
					// values as strings. An entry without '=' makes the whole value fall back to
					// the raw text. "{}" gives an empty map.
					if (strValue.startsWith("{")) {
						str = strValue.substring(1, (strValue.length() - 1));
					} else {
						str = strValue;
					}
					for (String item : str.length() == 0 ? new String[0] : str.split(",")) {
						String[] pair = item.trim().split("=");
						map.put(pair[0], pair[1]);
					}
					return map;
				} else if (Collection.class.isAssignableFrom(clazz)) {
					// Likewise any Collection type, such as a HashSet, is rebuilt as an ArrayList
					// of strings in text order, duplicates kept.
					Collection value = new ArrayList();
					String str;
					// "[1, 2]" gives an ArrayList of "1" and "2", with elements kept as strings.
					// "[]" gives an empty list.
					if (strValue.startsWith("[")) {
						str = strValue.substring(1, (strValue.length() - 1));
					} else {
						str = strValue;
					}
					for (String i : str.length() == 0 ? new String[0] : str.split(",")) {
						value.add(i.trim());
					}
					return value;
				}
				//try with serialization tools
				ISerializationTools serializationTool = getSerializationToolByType(className);
				if (serializationTool == null) {
					return strValue;
				}
				return serializationTool.deserialize(strValue);
			} catch (Exception e) {
				return strValue;
			}
		}
		return strValue;
	}
}
