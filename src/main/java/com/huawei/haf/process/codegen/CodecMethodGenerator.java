/*
 * Adds to the enclosing class a public static bridge that takes and returns byte arrays for an
 * annotated method. process builds the bridge, appends it to the class and strips the annotations;
 * buildTryCatchStatement wraps the normal path from buildEncodeBody in a catch-all handler from
 * buildErrorCatchBlock. Both paths write a leading boolean to the output, false on success and
 * true on failure, so whoever reads the returned bytes can tell a result from an error message.
 */
package com.huawei.haf.process.codegen;

import com.huawei.haf.api.Assert;
import com.huawei.haf.api.HafUtils;
import com.huawei.haf.process.GeneratedSink;
import com.huawei.haf.process.MessageReporter;
import com.huawei.haf.process.extractor.SerializerCollector;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCBlock;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Element;

/**
 * Generates a static method that decodes the arguments from bytes, calls the annotated
 * method and encodes its result, or the caught exception, back into bytes.
 */
final class CodecMethodGenerator extends CodeGenerator implements ElementProcessor {

    public CodecMethodGenerator(ProcessingEnvironment processingEnv, MessageReporter logger) {
        super(processingEnv, logger);
    }

    @Override
    public final void process(Element annotatedElement, GeneratedSink sink) {
        JCTree methodTree = trees.getTree(annotatedElement);
        Assert.isExpression(methodTree instanceof JCMethodDecl);
        JCMethodDecl method = (JCMethodDecl) methodTree;
        ListBuffer<JCStatement> innerStats = new ListBuffer<>();
        // The codec local is declared outside the try so both the try body and the catch block can
        // build their output from it.
        innerStats.append(codecVar("codec"));
        // The bridge is named hafGenerated followed by capitalize of the method name, the same
        // name HafCallGenerator passes to the remote client; it takes hafBytes only when the
        // method has parameters, and it gets a copy of the thrown clause rather than sharing its
        // nodes.
        innerStats.append(buildTryCatchStatement(annotatedElement, method));
        //public static byte[] hafGeneratedName(byte[] hafBytes) {
        JCMethodDecl encodeMethod = treeMaker.MethodDef(
                treeMaker.Modifiers(Flags.PUBLIC | Flags.STATIC),
                names.fromString("hafGenerated".concat(capitalize(method.name.toString()))),
                treeMaker.TypeArray(treeMaker.TypeIdent(TypeTag.BYTE)), // byte[]
                List.nil(),
                method.params.size() > 0
                        ? List.of(
                        treeMaker.VarDef(treeMaker.Modifiers(Flags.PARAMETER),
                                names.fromString("hafBytes"),
                                treeMaker.TypeArray(treeMaker.TypeIdent(TypeTag.BYTE)),
                                null)
                )
                        : List.nil(),
                treeCopier.copy(method.thrown),
                treeMaker.Block(0, innerStats.toList()),
                null
        );
        JCTree classTree = trees.getTree(annotatedElement.getEnclosingElement());
        Assert.isExpression(classTree instanceof JCClassDecl);
        JCClassDecl classDecl = (JCClassDecl) classTree;
        // The class member list is immutable too; appending returns a new list that must be stored
        // back in defs.
        classDecl.defs = classDecl.defs.append(encodeMethod);
        removeHafAnnotations(method);
        sink.addProcessedElement(annotatedElement);
    }

    private JCStatement buildTryCatchStatement(Element annotatedElement, JCMethodDecl method) {
        JCVariableDecl catchException = exceptionVar(Exception.class, "e");
        JCBlock tryBlock = buildEncodeBody(annotatedElement, method);
        JCBlock catchBlock = buildErrorCatchBlock();
        return treeMaker.Try(tryBlock, List.of(treeMaker.Catch(catchException, catchBlock)), null);
    }

    private JCBlock buildEncodeBody(Element annotatedElement, JCMethodDecl method) {
        ListBuffer<JCStatement> stats = new ListBuffer<>();
        // Adapter registrations are emitted before the input stream is created and before any
        // argument is read.
        new SerializerCollector(annotatedElement)
                .collectSerializers().forEach(e -> stats.append(registerAdapter("codec", e)));
        if (method.params.size() > 0) {
            stats.append(objectInputVar("input", "codec", "hafBytes"));
        }
        // Arguments are read in declaration order into locals named like the parameters, so the
        // caller must write them in the same order; for add(int a, int b) the bridge reads a, then
        // b, then builds the delegate call stored in res.
        method.params.forEach(p -> stats.append(
                readObjectVar(p.name.toString(), "input", p.vartype)
        ));
        stats.append(delegateCall(method, "res", ""));
        stats.append(objectOutputVar("output", "codec"));
        // The false flag marks success; a void method writes only the flag, a non-void one writes
        // the flag and then res.
        stats.append(invokeStatement("output", "writeObject", List.of(treeMaker.Literal(Boolean.FALSE))));
        if (!returnsVoid(method)) {
            stats.append(writeObjectStmt("output", "res"));
        }
        stats.append(treeMaker.Return(invokeMethod("output", "flushToBytes", List.nil())));
        return treeMaker.Block(0, stats.toList());
    }

    private JCBlock buildErrorCatchBlock() {
        ListBuffer<JCStatement> stats = new ListBuffer<>();
        stats.append(objectOutputVar("output", "codec"));
        stats.append(invokeStatement("output", "writeObject", List.of(treeMaker.Literal(Boolean.TRUE))));
        // After the true flag the payload is the value printException returns for the caught
        // exception, not the exception object itself.
        stats.append(treeMaker.Exec(
                invokeMethod("output", "writeObject",
                        List.of(
                                invokeStaticMethod(HafUtils.class, "printException", List.of(ident("e")))
                        ))));
        stats.append(treeMaker.Return(invokeMethod("output", "flushToBytes", List.nil())));
        return treeMaker.Block(0, stats.toList());
    }
}
