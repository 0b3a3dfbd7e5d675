/*
 * Each round builds a fresh reporter, registry and sink, then hands every element of each
 * supported annotation to the processor that the registry finds for it. The first rewritten
 * @HafTarget element then drives ServerMainGenerator. Units are written last, so the generated
 * ServerMain is written along with the rest.
 */
package com.huawei.haf.process;

import com.huawei.haf.annotations.HafTarget;
import com.huawei.haf.process.codegen.ProcessorRegistry;
import com.huawei.haf.process.codegen.ServerMainGenerator;
import com.sun.source.util.Trees;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;

import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;

/**
 * The processor that javac loads: rewrites the methods of each Haf annotation through the
 * ProcessorRegistry, and generates com.huawei.haf.ServerMain when a round offloads a @HafTarget.
 */
@SupportedAnnotationTypes({
        "com.huawei.haf.annotations.HafTarget",
        "com.huawei.haf.annotations.HafService",
        "com.huawei.haf.annotations.HafServerMain",
        "com.huawei.haf.annotations.HafCall"})
public final class HafProcessor extends AbstractProcessor {

    @Override
    public SourceVersion getSupportedSourceVersion() {
        // The processor accepts any source level this javac knows.
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // Built per round, so processed elements and units never carry over into the next round.
        MessageReporter logger = new MessageReporter(processingEnv.getMessager());
        ProcessorRegistry registry = new ProcessorRegistry(processingEnv, roundEnv, logger);
        GeneratedSink sink = new GeneratedSink(processingEnv.getFiler(), logger);
        // The cast requires javac, whose context supplies the TreeMaker used to build new tree
        // nodes.
        TreeMaker treeMaker = TreeMaker.instance(((JavacProcessingEnvironment) processingEnv).getContext());
        Trees trees = Trees.instance(processingEnv);
        for (TypeElement annotation : annotations) {
            // Annotations with no registered processor are skipped.
            registry.findProcessor(annotation).ifPresent(processor ->
                    roundEnv.getElementsAnnotatedWith(annotation).forEach(element -> {
                        // The generated nodes take the element's position, not one javac left in another file.
                        treeMaker.at((JCTree) trees.getTree(element));
                        processor.process(element, sink);
                    }));
        }
        // Only the first @HafTarget feeds ServerMainGenerator, so a round with several targets
        // still produces one ServerMain.
        sink.getProcessedElements().stream()
                .filter(element -> element.getAnnotation(HafTarget.class) != null)
                .findFirst()
                .ifPresent(element -> new ServerMainGenerator(processingEnv, logger).process(element, sink));
        sink.writeUnits();
        // Claims the annotations, so no other processor is asked about them.
        return true;
    }
}
