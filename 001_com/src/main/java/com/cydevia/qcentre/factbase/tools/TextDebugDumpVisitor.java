/*
 * Prints a fact base tree to standard output, indenting each level by three spaces according to
 * the shared indent counter. Each visit prints the element and its properties, then raises the
 * counter around super.visit so anything visited there prints one level deeper, and returns true.
 */
package com.cydevia.qcentre.factbase.tools;

import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IFactElement;
import com.cydevia.qcentre.factbase.IStructureElement;
import com.cydevia.qcentre.factbase.impl.FactBaseVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextDebugDumpVisitor extends FactBaseVisitor {
    int indent = 0;

    private void indent() {
        for (int i = 0; i < indent; i++) {
            System.out.print("   ");
        }
    }

    @Override
    public boolean visit(IFactBase factbase) {
        System.out.println("FactBase:" + factbase.getArtifactId() + " " + factbase.getTag());
        indent++;
        super.visit(factbase);
        indent--;
        return true;
    }

    @Override
    public boolean visit(IStructureElement element) {
        indent();
        System.out.println(element);
        if (element.hasProperties()) {
            indent();
            System.out.println(" properties:" + Arrays.asList(element.getProperties()));
        }
        indent++;
        super.visit(element);
        indent--;
        return true;
    }

    @Override
    public boolean visit(IFactElement element) {
        indent();
        System.out.println(element);
        if (element.getLinkedElementIds().length > 1) {
            indent();
            // Arrays.asList is fixed-size, so the ids are copied into an ArrayList before the
            // first id is removed. The first linked id is left out of the listing.
            List links = new ArrayList(Arrays.asList(element.getLinkedElementIds()));
            links.remove(0);
            System.out.println("         links:" + links);
        }
        if (element.hasProperties()) {
            indent();
            System.out.println("         properties:" + Arrays.asList(element.getProperties()));
        }
        indent++;
        super.visit(element);
        indent--;
        return true;
    }
}
