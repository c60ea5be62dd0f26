/*
 * Copies elements from source fact bases into a target fact base, placing each source artifact
 * under its own structure element and prefixing copied ids and labels with that element's id.
 * aggregete walks the given elements and hands each to aggregate, which recreates missing
 * ancestors first and reuses any element already present under the prefixed id.
 * ensureEntityElement, importEntity and importEntityChildren instead place a source fact base
 * under an "entity" element below a given parent. getScope derives a scope path from properties or
 * from that entity element.
 */
package com.cydevia.qcentre.factbase.tools;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IStructureElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentre.internal.factbase.AbstractBaseElement;

public class SimpleFactBaseAggregator {
    public final static String SCOPE_PROPERTY = "scope";
    public final static String ENTITY_EL_TYPE = "entity";

    public static void aggregete(IBaseElement[] elements, IFactBase to) {
        IStructureElement rootRepoToElement = to.getRootElement();
        for (IBaseElement element : elements) {
            String baId = element.getFactBase().getArtifactId();
            // The lookup uses the bare artifact id across the whole target fact base. A newly
            // created element takes the tag of the first element seen for that artifact.
            IStructureElement buildArtifactElement = (IStructureElement) to.findElement(baId);
            if (buildArtifactElement == null) {
                buildArtifactElement = FactBaseFactory.getInstance().createStructureElement(baId, "aggregator", "buildArtifact",
                        element.getFactBase().getTag(), rootRepoToElement);
            }
            aggregate(element, buildArtifactElement);
        }
        // Derived values are recomputed once, after all elements are copied.
        to.updateDerivedValues();
    }

    private static IBaseElement aggregate(IBaseElement baseElement, IBaseElement top) {
        // With top "core" and source element "pkg", the copy is looked up as "core/pkg". Finding
        // it returns early, which avoids duplicates and ends the recursion through parents.
        String prefix = new StringBuilder().append(top.getId()).append("/").toString();
        String id = new StringBuilder().append(prefix).append(baseElement.getId()).toString();
        IBaseElement aggregated = top.getFactBase().findElement(id);
        if (aggregated != null) {
            return aggregated;
        }
        if (baseElement.getType().equals(IFactBase.ROOT_ELEMENT_TYPE)) {
            // only the root's children are processed, the root itself is
            // represented by top
            for (IBaseElement element : baseElement.getChildren()) {
                AbstractBaseElement cloned = (AbstractBaseElement) element.clone(top, prefix, false);
                String label = (String) cloned.getPropertyValue("label", null);
                if (label != null) {
                    // A label "Main" becomes "core/Main" for top "core".
                    cloned.setProperty("label", new StringBuilder().append(prefix).append(label).toString());
                }
            }
            return top;
        } else {
            if (baseElement.getParent().getType().equals(IFactBase.ROOT_ELEMENT_TYPE)) {
                // we can safely clone this
                AbstractBaseElement cloned = (AbstractBaseElement) baseElement.clone(top, prefix, false);
                String label = (String) cloned.getPropertyValue("label", null);
                if (label != null) {
                    cloned.setProperty("label", new StringBuilder().append(prefix).append(label).toString());
                }
                return cloned;
            } else {
                // in this case, we've got to ensure, that parent exists before
                // cloning
                IBaseElement parent = aggregate(baseElement.getParent(), top);
                AbstractBaseElement cloned = (AbstractBaseElement) baseElement.clone(parent, prefix, false);
                String label = (String) cloned.getPropertyValue("label", null);
                if (label != null) {
                    cloned.setProperty("label", new StringBuilder().append(prefix).append(label).toString());
                }
                return cloned;
            }
        }
    }

    public static IStructureElement ensureEntityElement(IBaseElement entityEl, IStructureElement to, boolean clean) {
        String entityId = entityEl.getFactBase().getArtifactId();
        // The search covers the whole fact base of to, not only its children.
        IStructureElement subEl = (IStructureElement) to.getFactBase().findElement(entityId);
        // With clean set, an existing element is disposed and rebuilt, which drops anything
        // imported into it earlier.
        if (clean) {
            if (subEl != null) {
                subEl.dispose();
                subEl = null;
            }
        }
        if (subEl == null) {
            subEl = FactBaseFactory.getInstance().createStructureElement(entityId, entityEl.getProvider(), ENTITY_EL_TYPE,
                    entityEl.getTag(), to);
        }
        // update properties
        subEl.addProperties(entityEl.getFactBase().getRootElement().getProperties());
        return subEl;
    }

    public static IStructureElement importEntity(IBaseElement entityEl, IStructureElement to) {
        return importEntity(entityEl, to, true);
    }

    public static IStructureElement importEntity(IBaseElement entityEl, IStructureElement to, boolean clean) {
        IStructureElement newEl = ensureEntityElement(entityEl, to, clean);
        // The entity element itself is copied under the new element, with ids prefixed by the new
        // element's id and '/', for example "core/".
        entityEl.clone(newEl, new StringBuilder().append(newEl.getId()).append("/").toString(), true);
        return newEl;
    }

    public static IStructureElement importEntityChildren(IBaseElement entityEl, IStructureElement to, boolean clean) {
        IStructureElement newEl = ensureEntityElement(entityEl, to, clean);
        // Only the children are copied, so the source element itself gets no copy under newEl.
        for (IBaseElement factElement : entityEl.getChildren()) {
            factElement.clone(newEl, new StringBuilder().append(newEl.getId()).append("/").toString(), true);
        }
        return newEl;
    }

    public static String getScope(IBaseElement baseElement) {
        String scope = (String) baseElement.getPropertyValue(SCOPE_PROPERTY, null);
        IStructureElement parent = baseElement.getStructuralParent();
        // Only the direct structural parent is consulted, not further ancestors.
        if (scope == null && parent != null) {
            scope = (String) parent.getPropertyValue(SCOPE_PROPERTY, null);
        }
        if (scope == null) {
            String projectId;
            // With no scope property and an "entity" parent whose id is "core", the result is
            // "project/core/". Otherwise the element's own artifact id is used.
            if (parent != null && parent.getType().equals(ENTITY_EL_TYPE)) {
                projectId = parent.getId();
            } else {
                projectId = baseElement.getFactBase().getArtifactId();
            }
            scope = new StringBuilder().append("project/").append(projectId).toString();
        }
        if (scope == null) {
            scope = "";
        } else {
            scope = new StringBuilder().append(scope).append("/").toString();
        }
        return scope;
    }
}
