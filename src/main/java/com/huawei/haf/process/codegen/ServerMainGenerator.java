/*
 * Builds a new compilation unit in package com.huawei.haf holding a ServerMain class with public
 * static void main(String[] args) throws InterruptedException, whose body is a server-start try
 * statement followed by an await-termination try statement, and hands that unit to the sink.
 */
package com.huawei.haf.process.codegen;

import com.huawei.haf.process.GeneratedSink;
import com.huawei.haf.process.MessageReporter;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Element;

/**
 * Generates the ServerMain class whose main method starts the server and awaits its termination.
 */
public final class ServerMainGenerator extends CodeGenerator implements ElementProcessor {

    public ServerMainGenerator(ProcessingEnvironment processingEnv, MessageReporter logger) {
        super(processingEnv, logger);
    }

    @Override
    public final void process(Element annotatedElement, GeneratedSink sink) {
        ListBuffer<JCStatement> stats = new ListBuffer<>();
        // append and add both put the statement at the end, so the start statement comes before
        // the await statement.
        stats.append(startServerTry());
        stats.add(awaitTerminationTry());
        JCMethodDecl main = treeMaker.MethodDef(
                treeMaker.Modifiers(Flags.PUBLIC + Flags.STATIC),
                names.fromString("main"),
                treeMaker.Type(new Type.JCVoidType()),
                List.nil(),
                List.of(
                        treeMaker.VarDef(treeMaker.Modifiers(Flags.PARAMETER),
                                names.fromString("args"), treeMaker.TypeArray(classType(String.class)), null)),
                List.of(exceptionType(InterruptedException.class)),
                treeMaker.Block(0, stats.toList()),
                null
        );

        JCClassDecl serverMain = super.classDecl("ServerMain");
        serverMain.defs = serverMain.defs.append(main);
        JCTree.JCCompilationUnit compilationUnit = compilationUnit("com.huawei.haf", serverMain);
        removeHafAnnotations(main);
        // The unit is registered under the class's simple name, ServerMain, rather than being
        // attached to an existing class as the other generators do.
        sink.addGeneratedUnit(compilationUnit, serverMain.getSimpleName().toString());
    }

}
