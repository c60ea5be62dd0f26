/*
 * Builds small fact bases through FactBaseFactory and runs them through the tools around them: the
 * file repository, the Differencer with FactsDeltaProcessor, the aggregator, trend processing,
 * expression evaluation and label rendering. The metrics helper gives every test the same tree, a
 * module main holding counts loc and tests, a violation tabs linked to loc and a derived total
 * summing the counts. Tests call updateDerivedValues after editing facts and before reading total.
 */
package com.cydevia.qcentre.factbase;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentre.factbase.delta.Differencer;
import com.cydevia.qcentre.factbase.delta.FactsDeltaProcessor;
import com.cydevia.qcentre.factbase.delta.IElementDelta;
import com.cydevia.qcentre.factbase.expressions.Eval;
import com.cydevia.qcentre.factbase.impl.ExpressionBasedFactElement;
import com.cydevia.qcentre.factbase.serialization.SimpleFSFactBaseRepository;
import com.cydevia.qcentre.factbase.tools.SimpleFactBaseAggregator;
import com.cydevia.qcentre.factbase.tools.SimpleTrendFactBaseProcessor;
import com.cydevia.qcentre.factbase.tools.render.ElementRendererFactory;
import com.cydevia.qcentre.internal.factbase.delta.ElementDelta;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FactBaseTest
{
    private final FactBaseFactory factory = FactBaseFactory.getInstance();

    /**
     * A module with two counts, a violation linked to one of them and a derived sum of the counts.
     */
    private IFactBase metrics(String tag, int loc)
    {
        // Created from a name, the id core and a tag; the repository writes it into a core folder
        // with the tag in the file name.
        IFactBase factBase = factory.createFactBase("metrics", "core", tag);
        IStructureElement module = factory.createStructureElement("main", "scanner", "module", null, factBase.getRootElement());
        // The label holds angle brackets so the HTML renderer test can show they are escaped.
        module.setProperty("label", "Main <module>");
        // The url holds an ampersand, which the HTML label must escape as well.
        module.setProperty("url", "http://host/view?m=main&t=" + tag);
        factory.createValueFactElement("loc", "scanner", "count", null, module).setValue(loc);
        factory.createValueFactElement("tests", "scanner", "count", null, module).setValue(30);
        IViolationFactElement violation = factory.createViolationFactElement("tabs", "checker", "violation", null, module);
        violation.setRule("no-tabs");
        violation.setSeverity("minor");
        // The link is by id and names the sibling loc fact.
        violation.addLink("loc");
        // Evaluated on the module: keeps its children of type count and sums their values, 120 +
        // 30 = 150 for v1.
        factory.createExpressionBasedValueFactElement("total", "calc", "sum", null, module,
                "@java.lang.Math@sum(children.{? #this.type == \"count\"}.{value})");
        factBase.updateDerivedValues();
        return factBase;
    }

    private static String[] ids(IBaseElement[] elements)
    {
        // Sorting makes the comparison independent of the order in which the delta processor
        // returns elements.
        return Arrays.stream(elements).map(IBaseElement::getId).sorted().toArray(String[]::new);
    }

    @Test
    void buildsStoresLoadsDiffsAggregatesAndRendersAFactBase(@TempDir File folder) throws Exception
    {
        IFactBase v1 = metrics("v1", 120);
        assertEquals(150L, ((IValueFactElement) v1.findElement("total")).getValue());

        SimpleFSFactBaseRepository repository = new SimpleFSFactBaseRepository(folder);
        repository.storeFactBase(v1, true, false);
        // The tag becomes part of the file name and the second name is a folder.
        assertTrue(new File(folder, "core/metrics_v1.xml").isFile());
        // The loaded copy is edited from here on: loc goes from 120 to 130, tabs is removed and a
        // new count is added.
        IFactBase v2 = repository.loadFactBase("metrics", "core", "v1", false);
        ((IValueFactElement) v2.findElement("loc")).setValue(130);
        v2.findElement("tabs").dispose();
        // A new count under main, which the sum then includes.
        factory.createValueFactElement("complexity", "scanner", "count", null, v2.findElement("main")).setValue(7);
        v2.updateDerivedValues();
        // The sum now covers three counts: 130 + 30 + 7 = 167.
        assertEquals(167L, ((IValueFactElement) v2.findElement("total")).getValue());

        FactsDeltaProcessor delta = new FactsDeltaProcessor(Differencer.getInstance().findDifferences(v1, v2));
        assertArrayEquals(new String[] {"complexity"}, ids(delta.getNewFactElements()));
        assertArrayEquals(new String[] {"tabs"}, ids(delta.getRemovedFactElements()));
        // total is reported as changed because its derived value moved from 150 to 167, alongside
        // loc whose value was set.
        assertArrayEquals(new String[] {"loc", "total"}, ids(delta.getChangedFactElements()));

        IFactBase portfolio = factory.createFactBase("portfolio", "all", "v1");
        // Copies the facts into the portfolio below a node with id core, the id v1 was created
        // with, so main is found at core/main.
        SimpleFactBaseAggregator.aggregete(v1.listFacts(), portfolio);
        IBaseElement module = portfolio.findElement("core/main");
        assertEquals("core", module.getParent().getId());
        assertEquals(150L, ((IValueFactElement) portfolio.findElement("core/total")).getValue());

        // The content label of a value fact is its value as plain text.
        assertEquals("120", ElementRendererFactory.getPlainTextContentLabel(portfolio.findElement("core/loc")));
        // The header label puts the parent's path in front of the label property.
        assertEquals("core/Main <module>", ElementRendererFactory.getPlainTextHeaderLabel(module));
        // The HTML label links to the url property with a _top target and escapes both the
        // ampersand of the url and the angle brackets of the label.
        assertEquals("<a href='http://host/view?m=main&amp;t=v1' target='_top'> core/Main &lt;module&gt;</a>",
                ElementRendererFactory.getHTMLTextContentLabel(module));
    }

    @Test
    void storingAndLoadingKeepsEveryKindOfElement(@TempDir File folder) throws Exception
    {
        // This fact base's tag gives the file core/metrics.xml asserted below.
        IFactBase original = metrics("", 120);
        IBaseElement module = original.findElement("main");
        module.setProperty("owner", "team");
        // A property can carry properties of its own; the nested one must survive the round trip.
        module.getProperty("owner").setProperty("mail", "t@example.org");
        // This fact carries its own tag, older, which loading must keep.
        factory.createValueFactElement("names", "scanner", "list", "older", module).setValue(Arrays.asList("a", "b"));
        factory.createValueFactElement("ratio", "scanner", "ratio", null, module).setValue(new BigDecimal("0.25"));
        // An empty list and an empty map must load back as empty collections, not as null.
        factory.createValueFactElement("none", "scanner", "list", null, module).setValue(new ArrayList<String>());
        factory.createValueFactElement("extras", "scanner", "map", null, module).setValue(new HashMap<String, String>());
        IFactBase history = factory.createFactBase("trend", "core", "");
        // Records the original's facts of type count into the history fact base.
        SimpleTrendFactBaseProcessor.updateTrend(original, new String[] {"count"}, -1, history);
        // Adds v2's count facts, so loc's trend gains a second entry, 125.
        SimpleTrendFactBaseProcessor.updateTrend(metrics("v2", 125).listFactsOfType("count"), history);

        SimpleFSFactBaseRepository repository = new SimpleFSFactBaseRepository(folder);
        repository.storeFactBase(original, true, false);
        repository.storeFactBase(history, false, false);
        assertTrue(new File(folder, "core/metrics.xml").isFile());
        IFactBase loaded = repository.loadFactBase("metrics", "core", null, false);

        ExpressionBasedFactElement total = (ExpressionBasedFactElement) loaded.findElement("total");
        assertEquals("@java.lang.Math@sum(children.{? #this.type == \"count\"}.{value})", total.getExpression());
        // Both the expression text and its value 150 survive storing and loading.
        assertEquals(150L, total.getValue());
        assertArrayEquals(new String[] {"loc"}, loaded.findElement("tabs").getLinkedElementIds());
        IViolationFactElement tabs = (IViolationFactElement) loaded.findElement("tabs");
        assertEquals("no-tabs", tabs.getRule());
        assertEquals("minor", tabs.getSeverity());
        IBaseElement loadedModule = loaded.findElement("main");
        assertEquals("team", loadedModule.getPropertyValue("owner"));
        assertEquals("t@example.org", loadedModule.getProperty("owner").getProperty("mail").getValue());
        assertEquals(Arrays.asList("a", "b"), ((IValueFactElement) loaded.findElement("names")).getValue());
        assertEquals("older", loaded.findElement("names").getTag());
        assertEquals(new BigDecimal("0.25"), ((IValueFactElement) loaded.findElement("ratio")).getValue());
        assertEquals(new ArrayList<String>(), ((IValueFactElement) loaded.findElement("none")).getValue());
        assertEquals(new HashMap<String, String>(), ((IValueFactElement) loaded.findElement("extras")).getValue());
        // The count was set from an int and comes back as Integer 120, so the stored form keeps
        // the number's type.
        assertEquals(Integer.valueOf(120), ((IValueFactElement) loaded.findElement("loc")).getValue());
        // The Differencer returns null only when it finds no difference, so every other element
        // round-trips too.
        assertNull(Differencer.getInstance().findDifferences(original, loaded));

        ITrendValueFactElement trend = (ITrendValueFactElement) repository.loadFactBase("trend", "core", "", false).findElement("loc");
        Map<String, Object> expected = new LinkedHashMap<String, Object>();
        expected.put("", 120);
        expected.put("v2", 125);
        // Trend values map each source fact base's tag to the value, in the order recorded: the
        // original's 120, then 125 from v2.
        assertEquals(expected, trend.getTrendValues());
        // The trend fact sits below a module with the same id as in the source.
        assertEquals("main", trend.getParent().getId());
    }

    @Test
    void storedTagsBelongToTheirOwnFactBase(@TempDir File folder) throws Exception
    {
        SimpleFSFactBaseRepository repository = new SimpleFSFactBaseRepository(folder);
        repository.storeFactBase(factory.createFactBase("metrics", "core", "v1"), true, true);
        repository.storeFactBase(factory.createFactBase("metrics", "core", "v1"), false, false);
        repository.storeFactBase(factory.createFactBase("metrics2", "core", "v9"), true, false);

        String[] tags = repository.getStoredTags("metrics", "core");
        Arrays.sort(tags);
        // The two stores of metrics leave three tags; v9 belongs to metrics2 and must not be
        // listed.
        assertArrayEquals(new String[] {"", "SNAPSHOT", "v1"}, tags);
        // With the last argument true, exists answers true even for a tag never stored.
        assertTrue(repository.exists("metrics", "core", "ignored", true));
        // An unknown name gives an empty array rather than null.
        assertEquals(0, repository.getStoredTags("other", "core").length);
    }

    @Test
    void expressionsReadFactsAndCallStaticMathMethods() throws Exception
    {
        IFactBase factBase = metrics("v1", 120);
        // ${name} reads the value of the fact with that id: 120 + 30 = 150.
        assertEquals(150, Eval.eval(factBase, "${loc} + ${tests}"));
        assertEquals(120, Eval.eval(factBase, "@java.lang.Math@max(${loc}, ${tests})"));
        assertEquals(3, Eval.eval(factBase, "@java.lang.Math@abs(-3)"));
        // Whole numbers and a fraction sum to the double 3.5.
        assertEquals(3.5, Eval.eval(factBase, "@java.lang.Math@sum({1, 2, 0.5})"));
        Exception failure = assertThrows(Exception.class, () -> Eval.eval(factBase, "${loc"));
        // The failure message includes the broken expression, so the unclosed placeholder can be
        // traced from it.
        assertTrue(failure.getMessage().contains("${loc"));
    }

    @Test
    void differencesMatchElementsByClassTypeAndId()
    {
        IFactBase left = metrics("v1", 120);
        IFactBase right = metrics("v1", 120);
        // Two fact bases built the same way give null, meaning no differences.
        assertNull(Differencer.getInstance().findDifferences(left, right));

        right.findElement("tests").dispose();
        // Same id but type ratio: elements are matched by class, type and id, so this counts as a
        // new fact plus a removed count, not a change.
        factory.createValueFactElement("tests", "scanner", "ratio", null, right.findElement("main")).setValue(30);
        // A property change alone is enough to mark loc as changed.
        right.findElement("loc").setProperty("unit", "lines");
        ((IViolationFactElement) right.findElement("tabs")).setRule("no-spaces");
        IElementDelta delta = Differencer.getInstance().findDifferences(left, right);

        assertEquals(IElementDelta.CHANGE, delta.getKind());
        FactsDeltaProcessor facts = new FactsDeltaProcessor(delta);
        assertEquals(1, facts.getNewFactElements().length);
        assertEquals("ratio", facts.getNewFactElements()[0].getType());
        assertEquals("count", facts.getRemovedFactElements()[0].getType());
        assertArrayEquals(new String[] {"loc", "tabs"}, ids(facts.getChangedFactElements()));
    }

    @Test
    void factsWhoseKindCarriesDirectionBitsAreStillSorted()
    {
        IFactBase factBase = metrics("v1", 120);
        // These kinds combine a base kind with direction or conflict bits; the processor must
        // still sort each child by its base kind.
        ElementDelta root = new ElementDelta(null, IElementDelta.CHANGE | IElementDelta.CONFLICTING, null, null, factBase.getRootElement());
        // An addition carrying the RIGHT bit must still count as a new fact.
        new ElementDelta(root, IElementDelta.ADDITION | IElementDelta.RIGHT, null, null, factBase.findElement("loc"));
        new ElementDelta(root, IElementDelta.DELETION | IElementDelta.LEFT, factBase.findElement("tests"), null, factBase.findElement("tests"));
        new ElementDelta(root, IElementDelta.CHANGE | IElementDelta.RIGHT, factBase.findElement("tabs"), factBase.findElement("tabs"), factBase.findElement("tabs"));

        FactsDeltaProcessor facts = new FactsDeltaProcessor(root);
        assertArrayEquals(new String[] {"loc"}, ids(facts.getNewFactElements()));
        assertArrayEquals(new String[] {"tests"}, ids(facts.getRemovedFactElements()));
        assertArrayEquals(new String[] {"tabs"}, ids(facts.getChangedFactElements()));
    }
}
