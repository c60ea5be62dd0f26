/*
 * Answers which calculated fields apply to an object and schedules recalculation jobs. Field ids
 * come from the CalculatedFieldsConfig chosen for a context, a prototype and the value of the
 * prototype's control field, which is taken from the custom-fields service. Recalculation goes
 * through the platform job scheduler using the factory name and label from
 * CalculatedFieldsJobUnitFactory. Startup is passed to the fields calculator.
 */
package com.cydevia.platform.persistence.internal.calcfields;

import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.jobs.scheduler.NodeSelector;
import com.cydevia.platform.persistence.ICalculatedFieldsService;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CalculatedFieldsService implements ICalculatedFieldsService
{
    private IRepositoryConfigService cfgService;

    private IFieldsCalculator calculator;
    
    private IContextService contextService;
    
    private ICustomFieldsService cfProvider;

    public void setRepositoryConfigService(IRepositoryConfigService cfgService)
    {
        this.cfgService = cfgService;
    }
    
    public void setCalculator(IFieldsCalculator calculator)
    {
        this.calculator = calculator;
    }
    
    public void setContextService(IContextService contextService)
    {
        this.contextService = contextService;
    }
    
    public void setCustomFieldsService(ICustomFieldsService cfProvider)
    {
        this.cfProvider = cfProvider;
    }

    @Override
    public String getControlField(String prototypeName)
    {
        return cfProvider.getControlField(prototypeName);
    }

    public IJob recalculate(IContextId contextId) throws GenericJobException
    {
        // With no node id, the job is scheduled for all nodes.
        return recalculate(contextId, null);
    }
    
    public IJob recalculate(IContextId contextId, String nodeId) throws GenericJobException
    {
        // The scheduler is looked up from the platform on each call, not injected.
        IJobSchedulerService scheduler = (IJobSchedulerService)PlatformContext.getPlatform().
                lookupService(IJobSchedulerService.class);
        NodeSelector nodeSelector = (nodeId == null) ? NodeSelector.ALL_NODES : NodeSelector.forNode(nodeId);
        Map<String, Object> params = new HashMap<String, Object>();
        // The context id is passed to the job under the "scope" parameter; a null context id is
        // also put into the map unchanged.
        params.put("scope", contextId);
        return scheduler.scheduleImmediately(new JobExecutionRequest(CalculatedFieldsJobUnitFactory.FACTORY_NAME, CalculatedFieldsJobUnitFactory.JOB_LABEL, params, nodeSelector));
    }

    @Override
    public Set<String> getCalculatedFieldIds(IPObject instance)
    {
        // Uses the same steps as CalculatedFieldsContributor: prototype name, then control field,
        // then control value, where a missing control field gives a null value.
        String prototype = instance.getPrototype().getName();
        String controlField = getControlField(prototype);
        Object controlValue = (controlField != null) ? instance.getValue(controlField) : null;
        return getCalculatedFieldIds(instance.getContextId(), prototype, controlValue);
    }
    
    public Set<String> getCalculatedFieldIds(IContextId contextId, String protoName, Object controlValue)
    {
        CalculatedFieldsConfig config = CalculatedFieldsConfig.getConfiguration(contextId, protoName, controlValue, cfgService);
        Collection fieldsCfg = (config != null) ? config.getCalculatedFields() : null;
        // The result is never null; when no configuration matches, an empty set is returned.
        // Duplicate ids in the configuration collapse to one entry.
        Set<String> ids = new HashSet<String>();
        if (config != null)
            {
            for (Object element : fieldsCfg)
            {
                CalculatedFieldsConfig.CalculatedFieldConfig fieldCfg = (CalculatedFieldsConfig.CalculatedFieldConfig)element;
                ids.add(fieldCfg.getId());
            }
        }
        return ids;
    }

    public void startup()
    {
        // Only delegates to the calculator, so the calculator must be set before startup.
        calculator.startup();
    }
}
