/*
 * Exercises calculated custom fields end to end in the started platform, against real project
 * configuration, documents and the job scheduler. Each test writes field and calculated-field
 * definitions into a project, then waits until the custom field service reports them defined,
 * because the configuration is picked up asynchronously. It builds a document tree whose node for
 * a parent work item lists child work items, and runs the "recalculate" job scoped to that
 * project. The expected values are then polled rather than read once, since the results arrive
 * after the job or the change. The helpers create work items linked to the document, copy stored
 * objects for editing, read custom values as the system user and build tree nodes.
 */
package com.cydevia.platform.persistence;

import static com.cydevia.platform.persistence.Persisted.asSystem;
import static com.cydevia.platform.persistence.Persisted.create;
import static com.cydevia.platform.persistence.Persisted.data;
import static com.cydevia.platform.persistence.Persisted.newData;
import static com.cydevia.platform.persistence.Persisted.platform;
import static com.cydevia.platform.persistence.Persisted.project;
import static com.cydevia.platform.persistence.Persisted.update;
import static com.cydevia.platform.persistence.Persisted.waitFor;
import static com.cydevia.platform.persistence.Persisted.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.persistence.internal.ILowLevelPersistence;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Calculated fields in the started program: a sum over the children of a work item in its document's tree, as
 * its project's "calculatedFields" configuration says, recomputed by the recalculation job and when a child changes.
 */
class CalculatedFieldsTest
{
    @Test
    void aSumOverTheChildrenIsComputedByTheRecalculationJobAndWhenAChildChanges() throws Exception
    {
        IContextId project = project("Calc");
        // Both the child input and the calculated result have to be declared as integer fields
        // before the calculated-field file can refer to them.
        write("Calc/.cydevia/tracker/fields/fields.xml",
                "<fields><field id=\"effort\" type=\"integer\"/><field id=\"childrenEffort\" type=\"integer\"/></fields>");
        write("Calc/.cydevia/tracker/fields/calculated-fields.xml", "<calculated-fields><calculated-field id=\"childrenEffort\">"
                + "<sum><childField>effort</childField></sum></calculated-field></calculated-fields>");
        ICustomFieldsService fields = platform().lookupService(ICustomFieldsService.class);
        // Waiting for the calculated field itself to be defined covers both configuration files
        // being loaded.
        waitFor(() -> fields.isCustomFieldDefined("childrenEffort", "WorkItem", project, null));

        SubterraURI document = create(project, newData("Module"));
        // The parent has no effort of its own, so its computed value comes only from its children.
        SubterraURI parent = workItem(project, document, null);
        SubterraURI first = workItem(project, document, 2);
        SubterraURI second = workItem(project, document, 3);
        IDataObject tree = copy(document);
        // The root node has no work item; its single child is the parent's node, which holds the
        // two children, so only the parent has children to sum.
        tree.setValue("rootNode", node(null, node(parent, node(first), node(second))));
        update(tree);

        IJob job = platform().lookupService(IJobSchedulerService.class).scheduleImmediately(
                new JobExecutionRequest("calculated.fields", "recalculate", Collections.singletonMap("scope", project)));
        job.join();
        assertEquals(IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType());
        // Effort 2 plus effort 3 gives 5.
        waitFor(() -> Integer.valueOf(5).equals(childrenEffort(parent)));
        // A child without children of its own gets no value at all, not zero.
        assertEquals(null, childrenEffort(first));

        IDataObject changed = copy(first);
        // With first changed from 2 to 4, the parent becomes 4 + 3 = 7, and no job is run again,
        // so the change alone triggers recomputation.
        changed.setCustomValue("effort", 4);
        update(changed);
        waitFor(() -> Integer.valueOf(7).equals(childrenEffort(parent)));
    }

    @Test
    void longValuesOfTheChildrenAreSummedMultipliedAndComparedByTheRecalculationJob() throws Exception
    {
        IContextId project = project("CalcLong");
        write("CalcLong/.cydevia/tracker/fields/fields.xml", "<fields><field id=\"effort\" type=\"integer\"/><field id=\"total\" type=\"integer\"/>"
                + "<field id=\"most\" type=\"integer\"/><field id=\"least\" type=\"integer\"/><field id=\"product\" type=\"integer\"/></fields>");
        write("CalcLong/.cydevia/tracker/fields/calculated-fields.xml", "<calculated-fields>"
                + "<calculated-field id=\"total\"><sum><childField>effort</childField></sum></calculated-field>"
                + "<calculated-field id=\"most\"><max><childField>effort</childField></max></calculated-field>"
                + "<calculated-field id=\"least\"><min><childField>effort</childField></min></calculated-field>"
                + "<calculated-field id=\"product\"><multiply><childField>effort</childField></multiply></calculated-field></calculated-fields>");
        ICustomFieldsService fields = platform().lookupService(ICustomFieldsService.class);
        waitFor(() -> fields.isCustomFieldDefined("product", "WorkItem", project, null));

        SubterraURI document = create(project, newData("Module"));
        SubterraURI parent = workItem(project, document, null);
        IDataObject tree = copy(document);
        // Efforts passed as Long values check that the aggregates also accept long input.
        tree.setValue("rootNode", node(null, node(parent, node(workItem(project, document, 2L)), node(workItem(project, document, 3L)))));
        update(tree);

        IJob job = platform().lookupService(IJobSchedulerService.class).scheduleImmediately(
                new JobExecutionRequest("calculated.fields", "recalculate", Collections.singletonMap("scope", project)));
        job.join();
        // The wait ends once any of the four values appears, and the assertion then expects all
        // four to be set.
        waitFor(() -> customValues(parent, "total", "most", "least", "product").stream().anyMatch(Objects::nonNull));
        // From efforts 2 and 3: sum 5, max 3, min 2, product 6, each read back as a Long.
        assertEquals(Arrays.asList(5L, 3L, 2L, 6L), customValues(parent, "total", "most", "least", "product"));
    }

    /**
     * The effort is an Object so that callers can pass an Integer, a Long or null; null leaves the
     * field unset.
     */
    private static SubterraURI workItem(IContextId project, SubterraURI document, Object effort) throws Exception
    {
        IDataObject dao = newData("WorkItem");
        dao.setValue("module", document);
        if (effort != null)
        {
            dao.setCustomValue("effort", effort);
        }
        return create(project, dao);
    }

    private static Object childrenEffort(SubterraURI item) throws Exception
    {
        return customValues(item, "childrenEffort").get(0);
    }

    private static List<Object> customValues(SubterraURI item, String... keys) throws Exception
    {
        // Values are read as the system user through the data service, in the order of the keys,
        // so missing fields come back as nulls in their places.
        return asSystem(() -> Arrays.stream(keys).map(data().getInstance(item)::getCustomField).collect(Collectors.toList()));
    }

    private static IDataObject copy(SubterraURI uri) throws Exception
    {
        ILowLevelPersistence lowLevel = platform().lookupService(ILowLevelPersistence.class);
        // The stored object is cloned so that the test edits a copy, which update then writes,
        // rather than the instance the low-level persistence returned.
        return asSystem(() -> DataObjectUtils.cloneDataObject(lowLevel.readDataObject(uri)));
    }

    /** A node of a document's tree. */
    private static Map<String, Object> node(SubterraURI workItem, Object... children)
    {
        // A LinkedHashMap keeps the node's keys in insertion order.
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("workItem", workItem);
        node.put("external", false);
        // The children are placed in a modifiable list.
        node.put("children", new ArrayList<>(Arrays.asList(children)));
        return node;
    }
}
