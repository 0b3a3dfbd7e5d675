/*
 * Turns a @HafCall method into a remote-call site. process validates the annotation, prepends a
 * timeout local, a HafClient local and adapter registrations to the body, and checks that the
 * declared exception is thrown. Then, for each entry of method(), it appends a private forwarding
 * method to the enclosing class and rewrites matching calls in the body to go through it.
 * annotatedElement and currentMethod are set at the start of process and read by the helpers, so
 * those helpers only work during a process call.
 */
package com.huawei.haf.process.codegen;

import com.huawei.haf.annotations.HafCall;
import com.huawei.haf.api.Assert;
import com.huawei.haf.api.HafClient;
import com.huawei.haf.api.HafException;
import com.huawei.haf.api.HafUtils;
import com.huawei.haf.process.GeneratedSink;
import com.huawei.haf.process.MessageReporter;
import com.huawei.haf.process.extractor.FieldCollector;
import com.huawei.haf.process.extractor.SerializerCollector;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCBlock;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.tree.JCTree.JCIdent;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCMethodInvocation;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.tree.JCTree.JCThrow;
import com.sun.tools.javac.tree.JCTree.JCTry;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.type.TypeMirror;

/**
 * Rewrites a @HafCall method: declares a local HafClient and routes the listed
 * remote calls through generated private methods of the enclosing class.
 */
final class HafCallGenerator extends CodeGenerator implements ElementProcessor {
    /**
     * Never reset, so suffixes stay distinct across every element this instance processes;
     * buildCallMethod and the ClientCallRewriter both read it before the increment at the end of
     * the loop.
     */
    private int methodCounter = 0;
    private final String callMethodPrefix = "hafCallGenerated";
    private final String clientVarName = "hafGeneratedClient";
    private JCMethodDecl currentMethod;
    private Element annotatedElement;

    public HafCallGenerator(ProcessingEnvironment processingEnv, MessageReporter logger) {
        super(processingEnv, logger);
    }

    @Override
    public final void process(Element annotatedElement, GeneratedSink sink) {
        this.annotatedElement = annotatedElement;
        JCTree methodTree = trees.getTree(annotatedElement);
        Assert.isExpression(methodTree instanceof JCMethodDecl);
        currentMethod = (JCMethodDecl) methodTree;
        // validate
        if (!validateAnnotation()) {
            return;
        }
        ListBuffer<JCStatement> clientInitStats = new ListBuffer<>();
        HafCall hafCall = annotatedElement.getAnnotation(HafCall.class);
        clientInitStats.append(timeoutVar("hafTimeOut", hafCall.timeout()));
        clientInitStats.append(buildClientVarDecl(hafCall.ip(), "hafTimeOut"));
        new SerializerCollector(annotatedElement).collectSerializers().forEach(s -> clientInitStats.append(registerAdapter(clientVarName, s)));
        // prependList keeps the declaration order, so hafTimeOut is declared before the client
        // that reads it, and both precede the original statements that the rewritten calls will
        // reference.
        currentMethod.body.stats = currentMethod.body.stats.prependList(clientInitStats.toList());

        String exceptionName = annotationClassValue(annotatedElement, HafCall.class, "exception");
        // hasThrownType only sees thrown types written as simple names, so the exception must
        // appear unqualified in the throws clause.
        if (!hasThrownType(currentMethod, exceptionName)) {
            logger.error(annotatedElement, exceptionName + " must be thrown.");
            return;
        }
        JCTree classTree = trees.getTree(annotatedElement.getEnclosingElement());
        Assert.isExpression(classTree instanceof JCClassDecl);
        JCClassDecl classDecl = (JCClassDecl) classTree;
        for (String method : hafCall.method()) {
            if (!isQualifiedMethodRef(method)) {
                logger.error(annotatedElement, "method in @HafCall should be like \"A.func\" which A means class and func means method.");
                return;
            }
            // For "Worker.run" this looks for an import ending in ".Worker", such as pkg.Worker;
            // the forwarding method is then built against that class and run.
            Optional<String> fqcn = resolveImportedClass(method);
            Assert.isExpression(fqcn.isPresent(), "the class of method in @HafCall should be found in the imports.");
            String className = fqcn.get();
            String methodName = simpleName(method);
            JCMethodDecl callMethod = buildCallMethod(className, methodName, exceptionName);
            classDecl.defs = classDecl.defs.append(callMethod);
            // The rewriter gets the same prefix and counter as the method just appended, so
            // rewritten calls target it; calls whose text differs from the entry, such as a fully
            // qualified form, are left alone.
            currentMethod.accept(new ClientCallRewriter(method, callMethodPrefix + methodCounter, clientVarName));
            methodCounter++;
        }
        removeHafAnnotations(currentMethod);
        sink.addProcessedElement(annotatedElement);
    }

    /**
     * Validate the @HafCall annotation:
     * - ip must be a numeric value or the name of a String variable in the class
     * - timeout must be a numeric value in [0, 7200] or the name of an int variable in the class
     */
    private boolean validateAnnotation() {
        HafCall hafCall = annotatedElement.getAnnotation(HafCall.class);

        if (!HafUtils.isNumericIp(hafCall.ip())) {
            // not numeric: must name a String variable
            String ip = hafCall.ip();
            Map<String, JCVariableDecl> fields = new FieldCollector(trees, currentMethod).collectFields();
            // The field type is compared by its string form, so only java.lang.String passes; a
            // name absent from the map FieldCollector returns fails as well.
            if (!(fields.containsKey(ip) && fields.get(ip).sym.type.toString().equals(String.class.getCanonicalName()))) {
                logger.error(annotatedElement,
                        "ip in @HafCall should be a numeric value or a variable in the class");
                return false;
            }
        }
        if (!HafUtils.isNumericTimeout(hafCall.timeout())) {
            // not numeric: must name an int variable
            String timeout = hafCall.timeout();
            Map<String, JCVariableDecl> fields = new FieldCollector(trees, currentMethod).collectFields();
            if (!(fields.containsKey(timeout) && fields.get(timeout).sym.type.toString().equals("int"))) {
                logger.error(annotatedElement,
                        "timeout in @HafCall should be a numeric value of [0, 7200] or a int variable in the class");
                return false;
            }
        } else if (!HafUtils.isNumericTimeoutLimit(hafCall.timeout())) {
            logger.error(annotatedElement,
                    "timeout in @HafCall should be a numeric value of [0, 7200] or a int variable in the class");
            return false;
        }
        return true;
    }

    /**
     * Template: <pre>{@code
     * private R hafCallGeneratedN(HafClient client, Object... args) throws E
     * {
     *     try {
     *         return client.call("pkg.Cls", "hafGeneratedFunc", args);
     *     }
     *     catch (HafException e) {
     *         throw new E(e.getMessage(), e.getCause());
     *     }
     * }
     * }</pre>
     * For a void method {@code client.callVoid(...)} is executed instead.
     */
    private JCMethodDecl buildCallMethod(String className, String methodName, String exceptionName) {
        // The class name here is the resolved import, and the return type is read from that
        // class's own declaration so the forwarding method's signature matches the remote method.
        Optional<JCExpression> methodReturnTypeExpr = findMethodReturnType(className, methodName);
        Assert.isExpression(methodReturnTypeExpr.isPresent());
        JCExpression returnTypeExpr = methodReturnTypeExpr.get();

        // The remote name passed to the client is hafGenerated plus capitalize of the method name,
        // matching the bridge CodecMethodGenerator adds to the target class; args is forwarded as
        // the varargs array.
        JCTree.JCMethodInvocation clientCall = invokeMethod(
                "client",
                returnTypeExpr.type.getTag() == TypeTag.VOID ? "callVoid" : "call",
                List.of(
                        treeMaker.Literal(className),
                        treeMaker.Literal("hafGenerated" + capitalize(methodName)),
                        ident("args")
                )
        );
        // A void call becomes a plain statement, since returning a value from a void method would
        // not compile.
        JCStatement callStatement = returnTypeExpr.type.getTag() == TypeTag.VOID
                ? treeMaker.Exec(clientCall)
                : treeMaker.Return(clientCall);
        JCTree.JCBlock tryBlock = treeMaker.Block(0, List.of(callStatement));
        // The declared exception is rebuilt from the HafException's message and the result of
        // causeOf, so that type needs a constructor taking those two arguments.
        JCThrow throwStatement = treeMaker.Throw(
                treeMaker.NewClass(
                        null, List.nil(), parseQualifiedName(exceptionName),
                        List.of(invokeMethod("e", "getMessage", List.nil()), causeOf("e")), null)
        );
        JCBlock catchBlock = treeMaker.Block(0, List.of(throwStatement));
        JCTry tryCatch = treeMaker.Try(tryBlock,
                List.of(treeMaker.Catch(exceptionVar(HafException.class, "e"), catchBlock)), null);
        JCBlock methodBody = treeMaker.Block(0, List.of(tryCatch));

        // The counter is read here before process increments it, giving names such as
        // hafCallGenerated0 and hafCallGenerated1 in loop order.
        return treeMaker.MethodDef(
                treeMaker.Modifiers(Flags.PRIVATE),
                names.fromString(callMethodPrefix + methodCounter),
                returnTypeExpr,
                List.nil(),
                List.of(
                        parameterDecl(HafClient.class, "client"),
                        varargsParameterDecl(Object.class, "args")
                ),
                List.of(parseQualifiedName(exceptionName)),
                methodBody,
                null
        );
    }

    /**
     * Find the return type of the named method in the given class.
     */
    private Optional<JCExpression> findMethodReturnType(String className, String methodName) {
        // Only the first enclosed element with that simple name is used, so with overloads the
        // return type is that of whichever comes first; no match gives an empty Optional, which
        // the caller asserts against.
        Element method = elements.getTypeElement(className).getEnclosedElements()
                .stream().filter(e -> e.getSimpleName().contentEquals(methodName)).findFirst().orElse(null);
        if (method != null) {
            TypeMirror methodType = method.asType();
            Assert.isExpression(methodType instanceof Type.MethodType);
            Type.MethodType methodTy = (Type.MethodType) methodType;
            // treeMaker.Type turns the resolved return type into an expression usable as the
            // forwarding method's return type tree.
            return Optional.of(treeMaker.Type(methodTy.restype));
        }
        return Optional.empty();
    }

    private JCStatement buildClientVarDecl(String addrVar, String timeoutVar) {
        // A numeric ip becomes a string literal; any other value is emitted as an identifier,
        // which validateAnnotation has already checked names a String field.
        JCExpression clientVar = HafUtils.isNumericIp(addrVar) ? treeMaker.Literal(addrVar) : ident(addrVar);
        return treeMaker.VarDef(
                treeMaker.Modifiers(0),
                names.fromString(clientVarName),
                classType(HafClient.class),
                treeMaker.NewClass(
                        null,
                        List.nil(),
                        classType(HafClient.class),
                        List.of(clientVar, ident(timeoutVar)),
                        null
                )
        );
    }

    private boolean isStringField(String addrVar) {
        Map<String, JCVariableDecl> fields = new FieldCollector(trees, currentMethod).collectFields();
        if (fields.containsKey(addrVar) && fields.get(addrVar).sym.type.toString().equals(String.class.getCanonicalName())) {
            return true;
        }
        return false;
    }

    private boolean isIntField(String timeoutVar) {
        Map<String, JCVariableDecl> fields = new FieldCollector(trees, currentMethod).collectFields();
        if (fields.containsKey(timeoutVar) && fields.get(timeoutVar).sym.type.toString().equals("int")) {
            return true;
        }
        return false;
    }

    /**
     * Only JCIdent entries are compared, using the string form of their symbol; entries written as
     * qualified names are dropped and never match.
     */
    private static boolean hasThrownType(JCMethodDecl method, String name) {
        return method.thrown.stream()
                .filter(e -> e instanceof JCIdent)
                .map(e -> ((JCIdent) e).sym.toString())
                .collect(Collectors.toSet()).contains(name);
    }

    private static boolean isQualifiedMethodRef(String s) {
        // Exactly one dot with text on both sides is accepted: "A.func" passes, while "func",
        // ".func", "A." and "p.A.func" fail.
        int idx = s.indexOf('.');
        if (idx == -1) return false;
        String typeName = s.substring(0, idx);
        String methodName = s.substring(idx + 1);
        return !typeName.isEmpty() && !methodName.isEmpty() && !methodName.contains(".");
    }

    private static String simpleName(String qualifiedName) {
        // With no dot, lastIndexOf gives -1 and the whole string is returned; "A.func" gives
        // "func".
        int idx = qualifiedName.lastIndexOf('.');
        return qualifiedName.substring(idx + 1);
    }

    private Optional<String> resolveImportedClass(String method) {
        CompilationUnitTree cu = trees.getPath(annotatedElement).getCompilationUnit();
        // A wildcard import such as pkg.* never ends with ".A", so the class must be imported by
        // its own name to be found.
        Set<String> imports = cu.getImports().stream()
                .map(it -> it.getQualifiedIdentifier().toString())
                .collect(Collectors.toSet());
        // The type name is everything before the last dot, so "A.func" yields "A".
        String typeName = method.substring(0, method.lastIndexOf('.'));
        for (String imported : imports) {
            if (imported.endsWith("." + typeName)) {
                return Optional.of(imported);
            }
        }
        return Optional.empty();
    }

    /**
     * Replaces a remote call
     * A.func(x, y)
     * --> this.hafCallGeneratedN(hafGeneratedClient, x, y)
     */
    final class ClientCallRewriter extends TreeTranslator {
        private final String methodName;
        private final String generatedName;
        private final String clientVar;

        public ClientCallRewriter(String methodName, String generatedName, String clientVar) {
            this.methodName = methodName;
            this.generatedName = generatedName;
            this.clientVar = clientVar;
        }

        @Override
        public final void visitApply(JCMethodInvocation tree) {
            // The callee is compared by its printed source form, so "A.func" matches A.func(x) but
            // not pkg.A.func(x) or a statically imported func(x).
            String name = tree.meth.toString();
            if (!name.equals(methodName)) {
                // Non-matching calls fall through to the default translation, which keeps
                // descending into their receiver and arguments.
                super.visitApply(tree);
                return;
            }
            // The callee becomes this.hafCallGeneratedN and the client identifier goes in front of
            // the original arguments, which then travel as the forwarding method's varargs.
            tree.meth = parseQualifiedName("this." + generatedName);
            tree.args = tree.args.prepend(ident(clientVar));
            // Setting result tells the translator to use this node in place of the visited one.
            this.result = tree;
        }
    }


}
