/*
 * Checks the prototype service and the custom field, enumeration and mapping lookups, both on the
 * started program and on a PrototypeService built here from a hand-made PrototypeConfig. The
 * started platform is fetched once in start and shared by every test. The repository tests write
 * XML files below the root with write, then poll with await until the services show the new
 * content. The helpers prototype, annotation and key assemble the PrototypeConfig parts, and ids
 * reduces fields or options to their ids so that order can be compared.
 */
package com.cydevia.platform.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.platform.TestServer;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.internal.IPrototypeInfoProvider;
import com.cydevia.platform.persistence.internal.EnumerationMapping;
import com.cydevia.platform.persistence.internal.EnumerationMappings;
import com.cydevia.platform.persistence.internal.IFactoriesProvider;
import com.cydevia.platform.persistence.internal.RevisionFactory;
import com.cydevia.platform.persistence.internal.config.PrototypeConfig;
import com.cydevia.platform.persistence.internal.config.prototypes.Annotation;
import com.cydevia.platform.persistence.internal.config.prototypes.KeyData;
import com.cydevia.platform.persistence.internal.config.prototypes.PrototypeData;
import com.cydevia.platform.persistence.internal.PrototypeService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.CustomField;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.persistence.impl.PersistenceEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Prototypes, custom fields, enumerations and enumeration mappings of the started program; the configurations
 * that the repository holds are written to its root (the global context).
 */
class PrototypesTest
{
    /**
     * Each of these must be among the started program's prototype names and have no supertype;
     * other prototypes may exist as well.
     */
    private static final List<String> SHIPPED = Arrays.asList("Revision", "User", "WorkItem", "Module", "TestRun", "Plan",
            "Baseline", "Comment", "ModuleComment", "TestRunComment", "RichPage", "WikiPage", "DocumentWorkflowSignature",
            "TestRunWorkflowSignature");

    /**
     * Static, so all tests run against one started program; files written by one test stay in its
     * repository for the tests that follow.
     */
    private static IPlatform platform;
    /**
     * The context in which written configurations are looked up; "default" is passed through as
     * given.
     */
    private static final IContextId GLOBAL = ContextId.getGlobalContextId("default");
    /**
     * Expected types come from this factory and are compared with equals, or with assertSame where
     * the same instance is required.
     */
    private static final TypeFactory TYPES = TypeFactory.getInstance();

    @BeforeAll
    static void start() throws Exception
    {
        // Runs once before any test in the class.
        platform = TestServer.platform();
    }

    @Test
    void theShippedPrototypesComeWithTheirKeysTypesAndAnnotationsAndAnUnknownOneIsReported()
    {
        IPrototypeService prototypes = platform.lookupService(IPrototypeService.class);
        assertTrue(prototypes.getPrototypeNames().containsAll(SHIPPED));
        for (String name : SHIPPED)
        {
            IPrototype prototype = prototypes.getPrototype(name);
            assertEquals(name, prototype.getName());
            // The name is the failure message, so a failing loop step shows which prototype has a
            // supertype.
            assertTrue(prototype.getSupertypes().isEmpty(), name);
        }

        IPrototype workItem = prototypes.getPrototype("WorkItem");
        assertEquals(TYPES.getPrimitiveType(String.class), workItem.getKeyType("title"));
        assertEquals("Module", ((IReferenceType) workItem.getKeyType("module")).getPrototype());
        assertEquals("type", ((IEnumType) workItem.getKeyType("type")).getEnumerationId());
        // The comments key is unwrapped twice: first the list, then its item, which is a reference
        // to Comment.
        assertEquals("Comment", ((IReferenceType) ((IListType) workItem.getKeyType("comments")).getItemType()).getPrototype());
        assertTrue(workItem.allowsCustomFields());
        // The control-field annotation of WorkItem names "type", the same key that is checked
        // above as an enum of id "type".
        assertEquals("type", workItem.getAnnotationValue(ICustomFieldsService.ANNOTATION_KEY_CONTROL_FIELD));
        assertEquals(TYPES.getPrimitiveType(Date.class), prototypes.getPrototype("Revision").getKeyType("created"));

        // a document's tree: nodes with their work item and the nodes below them
        IStructType node = (IStructType) prototypes.getPrototype("Module").getKeyType("rootNode");
        assertEquals("WorkItem", ((IReferenceType) node.getKeyType("workItem")).getPrototype());
        assertTrue(TYPES.isBoolean(node.getKeyType("external")));
        // The tree type is recursive: a node's children list holds the very same struct instance,
        // not a copy.
        assertSame(node, ((IListType) node.getKeyType("children")).getItemType());
        // A dotted path resolves step by step, and the LIST segment steps from the list into its
        // item type, so it ends at the node again.
        assertSame(node, prototypes.getPrototype("Module").getKeyType("rootNode.children.LIST"));

        // the containers the security service learns from the prototypes
        IPrototypeInfoProvider info = platform.lookupService(IPrototypeInfoProvider.class);
        assertEquals("Module", info.getContainer("ModuleComment"));
        assertEquals("WorkItem", info.getContainer("Comment"));
        // A prototype that exists but has no container gives null, whereas an unknown name throws
        // (see below).
        assertNull(info.getContainer("WorkItem"));

        // revisions are made by their own factory
        IFactoriesProvider factories = platform.lookupService(IFactoriesProvider.class);
        assertTrue(factories.getPObjectFactory(prototypes.getPrototype("Revision")) instanceof RevisionFactory);
        assertFalse(factories.getPObjectFactory(workItem) instanceof RevisionFactory);

        // Unknown names behave differently per call: getPrototype gives null and exists gives
        // false, but getContainer and getDataPrototype throw IllegalArgumentException.
        assertNull(prototypes.getPrototype("NoSuchPrototype"));
        assertFalse(info.exists("NoSuchPrototype"));
        assertThrows(IllegalArgumentException.class, () -> info.getContainer("NoSuchPrototype"));
        assertThrows(IllegalArgumentException.class, () -> prototypes.getDataPrototype("NoSuchPrototype"));
    }

    @Test
    void aPrototypeInheritsTheKeysAndAnnotationsOfItsSupertypeAndBrokenInheritanceIsDropped()
    {
        // This test builds its own PrototypeService from a PrototypeConfig and does not use the
        // started platform.
        Map<String, PrototypeData> configured = new HashMap<>();
        prototype(configured, "Base");
        prototype(configured, "Item", "Base");
        // LoopA and LoopB are each other's supertype, and Orphan names a supertype that is never
        // defined; the test expects all three to be dropped while Base and Item remain.
        prototype(configured, "LoopA", "LoopB");
        prototype(configured, "LoopB", "LoopA");
        prototype(configured, "Orphan", "Missing");
        PrototypeConfig config = new PrototypeConfig();
        config.setPrototypes(configured);
        config.setAnnotations(Arrays.asList(annotation("Base", "a", "1"), annotation("Item", "a", "2")));
        // Item declares "size" twice, first as Integer and then as String; the assertion further
        // down expects the first declaration to win.
        config.setKeys(Arrays.asList(key("Base", "name", TYPES.getPrimitiveType(String.class), true),
                key("Item", "size", TYPES.getPrimitiveType(Integer.class), false),
                key("Item", "size", TYPES.getPrimitiveType(String.class), false)));

        PrototypeService prototypes = new PrototypeService(new PersistenceEngine(), config);
        // Only the two valid prototypes are listed, Base before Item.
        assertEquals(Arrays.asList("Base", "Item"), new ArrayList<>(prototypes.getSortedPrototypeNames()));
        IPrototype item = prototypes.getPrototype("Item");
        IPrototype base = prototypes.getPrototype("Base");
        // The supertype list holds the same object that getPrototype("Base") returns.
        assertEquals(Arrays.asList(base), new ArrayList<>(item.getSupertypes()));
        assertEquals(TYPES.getPrimitiveType(String.class), item.getKeyType("name"));
        assertTrue(item.isKeyRequired("name"));
        // An inherited key reports the supertype as its defining prototype.
        assertSame(base, item.getPrototypeDefiningKey("name"));
        assertEquals(TYPES.getPrimitiveType(Integer.class), item.getKeyType("size"));
        // The order is the prototype's own keys, then inherited ones: size and then name, with
        // size listed once despite being declared twice.
        assertEquals(Arrays.asList("size", "name"), new ArrayList<>(item.getKeyNames()));
        // Annotation values run the other way: the supertype's "1" comes before Item's own "2".
        assertEquals(Arrays.asList("1", "2"), new ArrayList<>(item.getAnnotationValues("a")));
        assertNull(prototypes.getPrototype("LoopA"));
        assertNull(prototypes.getPrototype("Orphan"));
    }

    @Test
    void aPrototypeWhoseTwoSupertypesShareAnAncestorIsKept()
    {
        // A diamond: Bottom reaches Base through both Left and Right, and meeting Base twice must
        // not be taken for a loop, so all four are kept.
        Map<String, PrototypeData> configured = new HashMap<>();
        prototype(configured, "Base");
        prototype(configured, "Left", "Base");
        prototype(configured, "Right", "Base");
        prototype(configured, "Bottom", "Left", "Right");
        PrototypeConfig config = new PrototypeConfig();
        config.setPrototypes(configured);

        PrototypeService prototypes = new PrototypeService(new PersistenceEngine(), config);
        // Compared as sets because this test does not fix the order.
        assertEquals(new HashSet<>(Arrays.asList("Base", "Left", "Right", "Bottom")), new HashSet<>(prototypes.getSortedPrototypeNames()));
    }

    @Test
    void customFieldsOfTheRepositoryConfigurationAreListedWithTypesAndDefaultsAndAChangeIsPickedUp() throws Exception
    {
        ICustomFieldsService fields = platform.lookupService(ICustomFieldsService.class);
        // The field order in this file is the expected list order: estimate, severity, title.
        write(".cydevia/tracker/fields/fields.xml", "<fields>"
                + "<field id=\"estimate\" type=\"float\" name=\"Estimate\" default=\"2.5\"/>"
                + "<field id=\"severity\" type=\"enum:severity\" default=\"major\"/>"
                + "<field id=\"title\" type=\"string\"/>"
                + "</fields>");
        // These fields are asked for with "task" as the last argument, and they are kept apart
        // from the fields of fields.xml.
        write(".cydevia/tracker/fields/task-fields.xml", "<fields><field id=\"effort\" type=\"integer\" default=\"3\"/></fields>");
        // With null as the last argument only the fields of fields.xml are expected.
        await(() -> ids(fields.getCustomFields("WorkItem", GLOBAL, null)).equals(Arrays.asList("estimate", "severity", "title")));

        List<ICustomField> generic = new ArrayList<>(fields.getCustomFields("WorkItem", GLOBAL, null));
        assertEquals(TYPES.getPrimitiveType(Float.class), generic.get(0).getType());
        // The text default "2.5" comes back as the Float 2.5, matching the float type.
        assertEquals(2.5f, generic.get(0).getDefaultValue());
        assertEquals("Estimate", generic.get(0).getName());
        assertEquals("severity", ((IEnumType) generic.get(1).getType()).getEnumerationId());
        // An enum default comes back as the option object, not as the text "major".
        assertEquals("major", ((IEnumOption) generic.get(1).getDefaultValue()).getId());
        // a field named like a key of the prototype is marked
        assertFalse(((CustomField) generic.get(0)).isConflicted());
        // Only title is marked, because WorkItem has a key of that name; estimate and severity
        // have none.
        assertTrue(((CustomField) generic.get(2)).isConflicted());

        List<ICustomField> task = new ArrayList<>(fields.getCustomFields("WorkItem", GLOBAL, "task"));
        assertEquals(Arrays.asList("effort"), ids(task));
        // The text default "3" of an integer field comes back as the Integer 3.
        assertEquals(3, task.get(0).getDefaultValue());
        assertTrue(fields.isCustomFieldDefined("effort", "WorkItem", GLOBAL, "task"));
        // effort is defined only for "task", so the lookup with null does not see it.
        assertFalse(fields.isCustomFieldDefined("effort", "WorkItem", GLOBAL, null));
        // Neither file defines fields for Module, so its list is empty rather than null.
        assertTrue(fields.getCustomFields("Module", GLOBAL, null).isEmpty());

        // Rewriting fields.xml replaces its whole content: severity and title must then disappear.
        write(".cydevia/tracker/fields/fields.xml", "<fields><field id=\"estimate\" type=\"float\" default=\"4\"/></fields>");
        // Float.valueOf is needed here: the default "4" of a float field is the Float 4.0, which
        // an Integer 4 would not equal.
        await(() -> Float.valueOf(4).equals(fields.getCustomField("estimate", "WorkItem", GLOBAL, null).getDefaultValue()));
        assertEquals(Arrays.asList("estimate"), ids(fields.getCustomFields("WorkItem", GLOBAL, null)));
    }

    @Test
    void anEnumerationOfTheRepositoryGivesItsOptionsInOrderAndAMappingMapsThemToAnother() throws Exception
    {
        // Both enumerations are fetched before their files are written, and the same objects are
        // polled afterwards, so they are expected to show later changes.
        IFactoriesProvider factories = platform.lookupService(IFactoriesProvider.class);
        IEnumeration<?> severity = factories.getEnumeration(TYPES.getEnumType("severity"), GLOBAL);
        IEnumeration<?> priority = factories.getEnumeration(TYPES.getEnumType("priority"), GLOBAL);
        // Only minor and major give a sortOrder (3 and 1); major is also the default and carries
        // an extra color property.
        write(".cydevia/tracker/fields/severity-enum.xml", "<enumeration>"
                + "<option id=\"minor\" name=\"Minor\" sortOrder=\"3\"/>"
                + "<option id=\"major\" name=\"Major\" sortOrder=\"1\" default=\"true\" color=\"red\"/>"
                + "<option id=\"blocker\" name=\"Blocker\"/>"
                + "</enumeration>");
        write(".cydevia/tracker/fields/priority-enum.xml",
                "<enumeration><option id=\"low\" name=\"Low\"/><option id=\"high\" name=\"High\"/></enumeration>");
        // The second mapping, "incomplete", has no target and no items, and the test expects it
        // not to be listed.
        write(".cydevia/tracker/fields/enumeration-mappings.xml", "<mappings>"
                + "<mapping id=\"severityToPriority\" name=\"Priority by severity\" from=\"enum:severity\" to=\"priority\">"
                + "<item from=\"minor\" to=\"low\"/><item from=\"major\" to=\"high\"/><item from=\"blocker\" to=\"high\"/>"
                + "</mapping>"
                + "<mapping id=\"incomplete\" from=\"severity\"/>"
                + "</mappings>");
        // Expected order: major (sortOrder 1), minor (3), then blocker, which gives no sortOrder.
        await(() -> ids(severity.getAllOptions()).equals(Arrays.asList("major", "minor", "blocker")));

        IEnumOption major = severity.getAllOptions().get(0);
        assertEquals("Major", major.getName());
        assertEquals("red", major.getProperty("color"));
        assertSame(major, severity.getDefaultOption(null));
        // blocker, which gives no sortOrder, is expected to have sequence number 4, after minor's
        // 3.
        assertEquals(4, severity.getAllOptions().get(2).getSequenceNumber());
        // No priority option gives a sortOrder; the expected order is high, low, not the file's
        // low, high.
        await(() -> ids(priority.getAllOptions()).equals(Arrays.asList("high", "low")));
        // No option is marked as default, so there is none.
        assertNull(priority.getDefaultOption(null));

        IRepositoryConfigService configs = platform.lookupService(IRepositoryConfigService.class);
        // The mappings configuration may be missing at first, so the test polls until it is not
        // null.
        await(() -> EnumerationMappings.getConfiguration(GLOBAL, configs) != null);
        EnumerationMappings mappings = EnumerationMappings.getConfiguration(GLOBAL, configs);
        assertEquals(1, mappings.getMappings().size());
        EnumerationMapping mapping = mappings.getMapping("severityToPriority");
        // The source is written as "enum:severity" and the target as plain "priority"; both
        // resolve to enum types by id.
        assertEquals("severity", ((IEnumType) mapping.getFrom()).getEnumerationId());
        assertEquals("priority", ((IEnumType) mapping.getTo()).getEnumerationId());
        // The target enumeration is set before the filtered values are asked for, because they are
        // options of priority.
        mapping.setEnumeration(priority, null);
        // The source option may be given by its id: "major" maps to high.
        assertEquals(Arrays.asList("high"), ids(mapping.getFilteredValues("major")));
        // The source option may also be given as the option object: minor maps to low.
        assertEquals(Arrays.asList("low"), ids(mapping.getFilteredValues(severity.getAllOptions().get(1))));
        // With null no filter applies, and all priority options come back in enumeration order.
        assertEquals(Arrays.asList("high", "low"), ids(mapping.getFilteredValues(null)));
    }

    /**
     * A second call with the same name replaces the earlier entry in the map.
     */
    private static void prototype(Map<String, PrototypeData> prototypes, String name, String... supertypes)
    {
        PrototypeData data = new PrototypeData();
        data.setName(name);
        for (String supertype : supertypes)
        {
            data.addParent(supertype);
        }
        prototypes.put(name, data);
    }

    private static Annotation annotation(String prototype, String name, String value)
    {
        Annotation annotation = new Annotation();
        annotation.setPrototype(prototype);
        annotation.setName(name);
        annotation.setValue(value);
        return annotation;
    }

    private static KeyData key(String prototype, String name, IType type, boolean required)
    {
        KeyData key = new KeyData();
        key.setPrototype(prototype);
        key.setName(name);
        key.setType(type);
        key.setRequired(required);
        return key;
    }

    private static List<String> ids(Collection<?> items)
    {
        List<String> ids = new ArrayList<>();
        for (Object item : items)
        {
            // Each item must be an ICustomField or an IEnumOption; anything else fails the cast.
            ids.add(item instanceof ICustomField ? ((ICustomField) item).getId() : ((IEnumOption) item).getId());
        }
        return ids;
    }

    /** Writes the file below the repository root as the system user, in one commit. */
    private static void write(String path, String xml) throws Exception
    {
        Persisted.write(path, xml);
    }

    private static void await(Callable<Boolean> condition)
    {
        // The loop runs in its own thread and is cut off after 30 seconds. A false or null result
        // waits 100 ms and asks again, and an exception from the condition fails the test at once.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () ->
        {
            while (!Boolean.TRUE.equals(condition.call()))
            {
                Thread.sleep(100);
            }
        });
    }
}
