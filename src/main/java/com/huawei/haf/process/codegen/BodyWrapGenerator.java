/*
 * Rewrites a method in place so its original statements sit between a server-start try statement
 * and an await-termination try statement, then strips the HAF annotations and records the element
 * with the sink.
 */
package com.huawei.haf.process.codegen;

import com.huawei.haf.api.Assert;
import com.huawei.haf.process.GeneratedSink;
import com.huawei.haf.process.MessageReporter;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Element;

/**
 * Wraps the annotated method's body with the server start and await-termination statements.
 */
final class BodyWrapGenerator extends CodeGenerator implements ElementProcessor {
    public BodyWrapGenerator(ProcessingEnvironment processingEnv, MessageReporter logger) {
        super(processingEnv, logger);
    }

    @Override
    public final void process(Element annotatedElement, GeneratedSink sink) {
        JCTree methodTree = trees.getTree(annotatedElement);
        Assert.isExpression(methodTree instanceof JCMethodDecl);
        JCMethodDecl method = (JCMethodDecl) methodTree;
        // The javac List is immutable, so prepend and append return new lists and the result must
        // be assigned back; the start statement lands first and the await statement last.
        method.body.stats = method.body.stats
                .prepend(startServerTry())
                .append(awaitTerminationTry());
        removeHafAnnotations(method);
        sink.addProcessedElement(annotatedElement);
    }
}
