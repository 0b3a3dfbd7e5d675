package com.huawei.haf.process;

import com.sun.tools.javac.tree.JCTree;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.processing.Filer;
import javax.lang.model.element.Element;

/**
 * Collects what one round generated: the elements rewritten in place, and the new compilation
 * units, which are written as source files once the round's elements are processed.
 */
public final class GeneratedSink {
    private final Filer filer;
    private final MessageReporter logger;
    /**
     * In the order the processors handed them in.
     */
    private final List<Element> processedElements = new ArrayList<>();
    /**
     * Keyed by simple name, so a unit handed in once per element is written once.
     */
    private final Map<String, JCTree.JCCompilationUnit> units = new LinkedHashMap<>();

    public GeneratedSink(Filer filer, MessageReporter logger) {
        this.filer = filer;
        this.logger = logger;
    }

    public void addProcessedElement(Element element) {
        processedElements.add(element);
    }

    public List<Element> getProcessedElements() {
        return processedElements;
    }

    public void addGeneratedUnit(JCTree.JCCompilationUnit unit, String name) {
        // A repeated name replaces the unit but keeps its first position in the order.
        units.put(name, unit);
    }

    public void writeUnits() {
        units.forEach((name, unit) -> {
            // For example, package "com.huawei.haf" and name "ServerMain" give
            // "com.huawei.haf.ServerMain".
            String qualifiedName = unit.getPackageName() + "." + name;
            // Filer throws FilerException, an IOException, when the name was already created in
            // this compilation; that lands in the catch.
            try (Writer writer = filer.createSourceFile(qualifiedName).openWriter()) {
                writer.write(unit.toString());
            } catch (IOException e) {
                // A failed write is reported as an error, and the other units are still written.
                logger.e("failed to write " + qualifiedName + ": " + e.getMessage());
            }
        });
    }
}
