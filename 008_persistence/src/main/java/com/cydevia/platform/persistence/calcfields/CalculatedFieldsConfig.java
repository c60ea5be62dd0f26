/*
 * Turns calculated-field XML definitions into a map from field id to an evaluator, and works out
 * which definitions apply to a work item in a given context. getConfiguration reads the generic
 * configuration from the repository config service. When the item's control value names an
 * existing prefix, it also reads that prefix's configuration, and merges the two so that prefix
 * entries replace generic entries with the same id. The constructor checks every evaluator once to
 * record whether any of them reads child objects, so callers can ask evaluationNeedsChildren
 * before loading children.
 */
package com.cydevia.platform.persistence.calcfields;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.calcfields.eval.AverageEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.IEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.MaxEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.MinEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.MultiplyEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.SumEvaluator;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CalculatedFieldsConfig {
    private static final String CONFIG_ID = "calculatedFields";
    public static final String PROTO_WORK_ITEM = "WorkItem";
    /**
     * Keyed by field id; kept in XML order when built by fromDocument, unordered when built by
     * fromConfigurations, and handed out directly by the getters.
     */
    private Map<String, CalculatedFieldConfig> fieldsMap;
    /**
     * True when at least one evaluator in fieldsMap has child fields; computed only in the
     * constructor, so it reflects the map as it was at construction time.
     */
    private boolean evaluationNeedsChildren = false;
    
    /**
     * Object model of "calculated-field" xml element.
     */
    public static class CalculatedFieldConfig {
        private String field;
        private IEvaluator evaluator;
        
        public CalculatedFieldConfig(String field, IEvaluator evaluation) {
            this.field = field;
            this.evaluator = evaluation;
        }
        
        public String getId() {
            return field;
        }
        
        public IEvaluator getEvaluator() {
            return evaluator;
        }
    }

    public static CalculatedFieldsConfig fromDocument(Document config) {
        // A linked map keeps the calculated fields in document order for callers that iterate
        // getCalculatedFields.
        Map<String, CalculatedFieldConfig> fieldsMap = new LinkedHashMap<String, CalculatedFieldConfig>();
        if (config != null) {
            List<Element> fieldEls = DOMHelper.getContainedElements(config.getDocumentElement(), "calculated-field");
            for (Object element : fieldEls) {
                Element fieldEl = (Element) element;
                String id = DOMHelper.getAttributeValue(fieldEl, "id");
                IEvaluator evaluator = null;

                Element operationElement;
                // Operations are probed in a fixed order (multiply, sum, average, min, max) and
                // the first one found wins, so an element holding both sum and max gets a
                // SumEvaluator; with none of them the evaluator stays null.
                if ((operationElement = DOMHelper.getContainedElement(fieldEl, "multiply")) != null) {
                    evaluator = new MultiplyEvaluator(operationElement);
                } else if ((operationElement = DOMHelper.getContainedElement(fieldEl, "sum")) != null) {
                    evaluator = new SumEvaluator(operationElement);
                } else if ((operationElement = DOMHelper.getContainedElement(fieldEl, "average")) != null) {
                    evaluator = new AverageEvaluator(operationElement);
                } else if ((operationElement = DOMHelper.getContainedElement(fieldEl, "min")) != null) {
                    evaluator = new MinEvaluator(operationElement);
                } else if ((operationElement = DOMHelper.getContainedElement(fieldEl, "max")) != null) {
                    evaluator = new MaxEvaluator(operationElement);
                }
                // A field with no recognised operation is still stored with a null evaluator,
                // which the constructor's child check tolerates; a repeated id overwrites the
                // earlier entry but keeps its original position in the linked map.
                fieldsMap.put(id, new CalculatedFieldConfig(id, evaluator));
            }
        }
        return new CalculatedFieldsConfig(fieldsMap);
    }
    
    /**
     * Either argument may be null; specific entries are put after generic ones, so for a shared id
     * the specific definition wins, and the HashMap result does not keep document order.
     */
    public static CalculatedFieldsConfig fromConfigurations(CalculatedFieldsConfig generic, CalculatedFieldsConfig specific) {
        Map<String, CalculatedFieldConfig> fieldsMap = new HashMap<String, CalculatedFieldConfig>();
        if (generic != null) {
            fieldsMap.putAll(generic.getCalculatedFieldsMap());
        }
        if (specific != null) {
            fieldsMap.putAll(specific.getCalculatedFieldsMap());
        }
        return new CalculatedFieldsConfig(fieldsMap);
    }
    
    /**
     * The map is stored as given; for example, one SumEvaluator with a childField among evaluators
     * without child fields sets evaluationNeedsChildren to true.
     */
    public CalculatedFieldsConfig(Map<String, CalculatedFieldConfig> fieldsMap) {
        this.fieldsMap = fieldsMap;
        
        for (Object element : fieldsMap.values()) {
            CalculatedFieldConfig fieldCfg = (CalculatedFieldConfig) element;
            if (fieldCfg.evaluator != null && fieldCfg.evaluator.needsChildren()) {
                this.evaluationNeedsChildren = true;
            }
        }
    }
    
    public Map<String, CalculatedFieldConfig> getCalculatedFieldsMap() {
        return fieldsMap;
    }
    
    public Collection<CalculatedFieldConfig> getCalculatedFields() {
        return fieldsMap.values();
    }
    
    public boolean isEmpty() {
        return fieldsMap.isEmpty();
    }
    
    public boolean evaluationNeedsChildren() {
        return evaluationNeedsChildren;
    }
    
    /**
     * @param id context to check
     * @param cfgService
     */
    public static boolean hasConfiguration(IContextId id, IRepositoryConfigService cfgService) {
        if (getConfiguredPrefixes(id, cfgService) != null) {
            // a generic config or configured prefixes exist, so calculated fields are enabled for this context
            return true;
        }
        // else: there is no generic configuration and no enum prefixes --> no specific configurations possible
        return false;
    }
    
    /**
     * @param id context for which to get the enabled prefixes for which there may be specific calculated fields config 
     * @param cfgService
     * @return null if calculated fields are disabled. empty list if a generic configuration with fields exists. otherwise
     *         list of enabled prefixes.
     */
    public static Collection<String> getConfiguredPrefixes(@NotNull IContextId id, @NotNull IRepositoryConfigService cfgService) {
        // The generic configuration is checked first, and prefixes are consulted only when it is
        // absent or has no fields, so a context with both gets an empty list rather than the
        // prefixes.
        IConfig config = cfgService.getReadConfiguration(CONFIG_ID, id);
        CalculatedFieldsConfig data = ((CalculatedFieldsConfig) config.getData());
        if (data != null && !data.getCalculatedFields().isEmpty()) {
            // a generic config with at least one field enables calculated fields for this context
            return Collections.emptyList();
        }
        
        IConfig prefixesCfg = cfgService.getExistingPrefixes(CONFIG_ID, id);
        Collection<String> prefixes = (Collection<String>) prefixesCfg.getData();
        if (prefixes == null || prefixes.isEmpty()) {
            // else: there is no generic configuration and no enum prefixes --> no specific configurations possible
            // return null means that calculated fields are disabled for this context
            return null;
        }
        return prefixes;
    }
    
    public static CalculatedFieldsConfig getConfiguration(IContextId contextId, String protoName, Object controlValue, IRepositoryConfigService cfgService) {
        // Calculated fields apply only to the WorkItem prototype; any other name, null included,
        // returns null before the config service is used.
        if (!PROTO_WORK_ITEM.equals(protoName)) {
            return null;
        }
        
        CalculatedFieldsConfig generic = null;
        CalculatedFieldsConfig specific = null;
        IConfig genericConfig = cfgService.getReadConfiguration(CONFIG_ID, contextId);
        generic = (CalculatedFieldsConfig)genericConfig.getData();
        
        // An enum option yields its id, any other non-null value its string form, e.g. Integer 5
        // gives "5".
        String prefix = getPrefix(controlValue);
        
        if (prefix != null) {
            IConfig prefixesCfg = cfgService.getExistingPrefixes(CONFIG_ID, contextId);
            Collection<String> prefixes = (Collection<String>) prefixesCfg.getData();
            // The specific configuration is read only for a prefix listed among the existing
            // prefixes, so an unknown control value falls back to the generic configuration alone.
            if (prefixes != null && prefixes.contains(prefix)) {
                IConfig specificConfig = cfgService.getReadConfiguration(CONFIG_ID, prefix, contextId);
                specific = (CalculatedFieldsConfig)specificConfig.getData();
            }
        }
        
        if (specific == null && generic == null) {
            return null;
        }
        
        // Even a lone generic configuration is rebuilt through fromConfigurations, so a non-null
        // result is always a new HashMap-backed instance.
        return CalculatedFieldsConfig.fromConfigurations(generic, specific);
    }
    
    private static String getPrefix(Object controlValue) {
        if (controlValue == null) {
            return null;
        } else if (controlValue instanceof IEnumOption) {
            return ((IEnumOption) controlValue).getId();
        } else {
            return String.valueOf(controlValue);
        }
    }
}
