/*
 * Turns schedule XML into an unmodifiable list of JobSchedule objects, and writes a DOM Document
 * back to a repository location. processData walks each "job" child of the root element and reads
 * its attributes into a JobExecutionRequest wrapped in a JobSchedule. It turns the job element's
 * child elements into parameters through parseParameters, which relies on parseParameter,
 * parseListParameter and parseMapParameter calling each other. writeLocation expects its data
 * argument to be a DOM Document.
 */
package com.cydevia.platform.jobs.internal.service.scheduler;

import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.jobs.scheduler.JobSchedule;
import com.cydevia.platform.jobs.scheduler.NodeSelector;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handler for JobSchedule files
 * 
 */

public class ScheduleDataHandler extends AbstractDataHandler {
	
	private static final String
		ELEM_JOB = "job",
		ATTR_NAME = "name",
		ATTR_ID = "id",  
		ATTR_SCOPE = "scope",
		ATTR_NODE = "node",
		ATTR_CRON_EXPRESSION = "cronExpression",
		ATTR_DISABLED = "disabled";

	@Override
	protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
		throw new RuntimeException("NOT IMPLEMENTED");
	}

	@Override
	protected InputStream processConfig(Object data) throws Exception {
		throw new RuntimeException("NOT IMPLEMENTED");
	}

	@Override
	protected Object processData(InputStream content, ILocation location) throws Exception {
		// Collects one JobSchedule per job element, in document order; the list is wrapped as
		// unmodifiable before it is returned.
		List ret = new ArrayList();
		Document doc = DOMHelper.parseDocument(content, null);
		Element topElem = doc.getDocumentElement();
		Collection jobElems = DOMHelper.getContainedElements(topElem, ELEM_JOB);
		Iterator iter = jobElems.iterator();
		while (iter.hasNext()) {
			Element jobElem = (Element) iter.next();
			String name = DOMHelper.getAttributeValue(jobElem, ATTR_NAME);
			// A missing name or id stops the whole parse, so no schedules are returned for the
			// file.
			if (name == null)
				throw new IllegalArgumentException("name is missing");
			String id = DOMHelper.getAttributeValue(jobElem, ATTR_ID);
			if (id == null)
				throw new IllegalArgumentException("id is missing");
			String cronExpression = DOMHelper.getAttributeValue(jobElem, ATTR_CRON_EXPRESSION);
			boolean defDisabled = false;
			// A missing or blank cron expression makes the job disabled by default and is stored
			// as "", because JobSchedule rejects null.
			if (cronExpression == null || cronExpression.trim().length() == 0) {
				defDisabled = true;
				cronExpression = "";
			}
			// An explicit disabled attribute is parsed with defDisabled as the fallback.
			boolean disabled = ObjectHelper.getPBoolean(DOMHelper.getAttributeValue(jobElem, ATTR_DISABLED), defDisabled);
			Map params = parseParameters(jobElem);
			// Standard DOM getAttribute returns "" for a missing attribute, which fromStringValue
			// maps to ANY_NODE.
			NodeSelector nodeSelector = NodeSelector.fromStringValue(jobElem.getAttribute(ATTR_NODE));
			String scope = DOMHelper.getAttributeValue(jobElem, ATTR_SCOPE);
			if (scope != null) {
				// parseParameters can return Collections.EMPTY_MAP or an unmodifiable map, so put
				// needs a copy. The scope attribute overwrites any "scope" child parameter.
				params = new HashMap(params); // make editable copy
				params.put(JobExecutionRequest.PARAM_SCOPE, scope);
			}
			JobExecutionRequest req = new JobExecutionRequest(id, name, params, nodeSelector);
			JobSchedule schedule = new JobSchedule(cronExpression, req, disabled);
			ret.add(schedule);
		}
		return Collections.unmodifiableList(ret);
	}

	private Map parseParameters(Element jobElem) {
		// The job element itself is parsed as a parameter. Blank text yields an empty map and
		// child elements with unique names yield a map. Non-blank text, or repeated child names
		// (which yield a list), are rejected.
		Object value = parseParameter(jobElem);
		if (value == null)
			return Collections.EMPTY_MAP;
		if (value instanceof String) {
			String s = (String) value;
			if (s.trim().length() == 0)
				return Collections.EMPTY_MAP;
		}
		if (value instanceof Map)
			return (Map) value;
		throw new IllegalArgumentException("Invalid job execution parameters");
	}
	
	/**
	 * Parses xml written in "Digester" like style for Strings, Lists and Maps.
	 * Example  :
	 * <pre>
	 * &lt;job name="myname" id="com.example.demo" node="nextNode">
	 *   &lt;param1>val&lt;/param1>
	 * </pre>
	 * - will produce parameter as Map with one entry param1->val
	 * 
	 * And
	 * <pre>
	 * &lt;job name="myname" id="com.example.demo" node="nextNode">
	 *   &lt;param1>
	 *   	&lt;p1a>val1&lt;/p1a>
	 *      &lt;p1b>val2&lt;/p1b>
	 *   &lt;/param1>
	 * </pre>
	 * - will produce param1 as Map with two entries p1a -> val1 and p1b -> val2
	 * 
	 * And
	 * <pre>
	 * &lt;job name="myname" id="com.example.demo" node="nextNode">
	 *   &lt;p1>
	 *   	&lt;p1a>val1&lt;/p1a>
	 *      &lt;p1a>val2&lt;/p1a>
	 *   &lt;/p1>
	 * </pre>
	 * - will make p1 parameter a list with both values.
	 */
	private Object parseParameter(Element elem) {
		// Leaf elements become their text. If any tag name repeats, all children become a list and
		// their names are dropped. For example, children a, b, a give a three-element list.
		Collection elems = DOMHelper.getContainedElements(elem);
		if (elems.isEmpty())
			return DOMHelper.getContainedText(elem);
		Set elemNames = new HashSet();
		Iterator iter = elems.iterator();
		while (iter.hasNext()) {
			Element subElem = (Element) iter.next();
			String subName = DOMHelper.getTagName(subElem);
			if (elemNames.contains(subName))
				return parseListParameter(elem);
			elemNames.add(subName);
		}
		return parseMapParameter(elem);
	}
	
	private List parseListParameter(Element elem) {
		// Each child is parsed recursively, keeping document order.
		List ret = new ArrayList();
		Collection elems = DOMHelper.getContainedElements(elem);
		Iterator iter = elems.iterator();
		while (iter.hasNext()) {
			Element subElem = (Element) iter.next();
			Object value = parseParameter(subElem);
			ret.add(value);
		}
		return Collections.unmodifiableList(ret);
	}
	
	private Map parseMapParameter(Element elem) {
		// The caller has already checked that the tag names are unique, so no entry is
		// overwritten.
		Map ret = new HashMap();
		Collection elems = DOMHelper.getContainedElements(elem);
		Iterator iter = elems.iterator();
		while (iter.hasNext()) {
			Element subElem = (Element) iter.next();
			String name = DOMHelper.getTagName(subElem);
			Object value = parseParameter(subElem);
			ret.put(name, value);
		}
		return Collections.unmodifiableMap(ret);
	}
	
	@Override
	public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
		Document d = (Document) data;
		// The document is serialized fully into memory before the connection's content is
		// replaced, so a serialization failure leaves the location unchanged.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			DOMHelper.writeDocument(d, baos);
		} catch (Exception e) {
			throw new RuntimeException("[Unexpected problem]", e);
		}
		context.getRepositoryService().getConnection(location).setContent(location, new ByteArrayInputStream(baos.toByteArray()));
	}
}
