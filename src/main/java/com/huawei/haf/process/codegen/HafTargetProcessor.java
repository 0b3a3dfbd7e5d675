/*
 * Rewrites the compiler syntax trees of methods annotated with HafTarget so that each call
 * serializes its receiver and chosen inputs, passes them to a host offload call, and reads back
 * the result and changed variables, while the original body lives on in a renamed copy. For each
 * element, process checks that the HafTarget app values agree, resolves the target method and
 * checks eligibility. It then drives OffloadGenerator in a fixed order: copy the body, build an
 * instance entry point around the copy, add a static entry point to the shared OffloadTarget
 * class, and replace the original body with a try/catch. offloadCount is state shared by all
 * generated names; it is raised only after all four steps, so the names for one target share one
 * suffix. OffloadTarget and its compilation unit are built once in the constructor and grow across
 * calls.
 */
package com.huawei.haf.process.codegen;

import com.huawei.haf.annotations.HafSerializer;
import com.huawei.haf.annotations.HafSerializers;
import com.huawei.haf.annotations.HafTarget;
import com.huawei.haf.api.Assert;
import com.huawei.haf.api.HostJNI;
import com.huawei.haf.api.codec.Codec;
import com.huawei.haf.api.codec.ObjectInput;
import com.huawei.haf.process.GeneratedSink;
import com.huawei.haf.process.MessageReporter;
import com.huawei.haf.process.model.OffloadEligibility;
import com.huawei.haf.process.model.TargetInfo;
import com.huawei.haf.process.extractor.TargetMethodResolver;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.ListBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;

final class HafTargetProcessor extends CodeGenerator implements ElementProcessor {

    /**
     * Every element of the round annotated with HafTarget; used to check app values across all
     * targets, not only the one being processed.
     */
    private final Set<? extends Element> targetElements; // annotated with HafTarget
    /**
     * Shared class OffloadTarget in package com.huawei.haf that collects one static
     * hafDeviceOffload method per processed target.
     */
    final JCTree.JCClassDecl offloadClass;
    /**
     * Compilation unit wrapping offloadClass, handed to the sink on each successful process call.
     */
    private final JCTree.JCCompilationUnit offloadUnit;
    /**
     * Suffix for generated method names: the first processed target gets hafOffloadFunc0,
     * hafOffload0 and hafDeviceOffload0, and the second gets the same names ending in 1.
     */
    int offloadCount = 0;

    public HafTargetProcessor(ProcessingEnvironment processingEnv, RoundEnvironment roundEnv,
                              MessageReporter logger) {
        super(processingEnv, logger);

        // Captured once at construction, so the set reflects only the round environment passed
        // here.
        targetElements = roundEnv.getElementsAnnotatedWith(HafTarget.class);
        offloadClass = classDecl("OffloadTarget");
        // The class and unit are created up front even if no target is processed; they reach the
        // sink only inside process.
        offloadUnit = compilationUnit("com.huawei.haf", offloadClass);
    }

    @Override
    public final void process(Element element, GeneratedSink generated) {
        // Counts distinct non-empty app values across all targets, treating the empty string as
        // unset: apps "a", "", "a" count 1 and pass, while "a" and "b" count 2 and abort before
        // any tree is changed.
        long num = targetElements.stream()
                                 .map(d -> d.getAnnotation(HafTarget.class).app())
                                 .filter(value -> !"".equals(value))
                                 .distinct()
                                 .count();
        if (num > 1) {
            logger.e("There are different app values in multiple @HafTarget annotations");
            return;
        }

        // The single shared app value, or the empty string when every target leaves app unset.
        String app = targetElements.stream()
                                   .map(d -> d.getAnnotation(HafTarget.class).app())
                                   .filter(value -> !"".equals(value))
                                   .findFirst()
                                   .orElse("");

        // The reserved name is checked only against the shared value found above.
        if (app.equals("daemon")) {
            logger.e("app value in @HafTarget should not be daemon which is reserved");
            return;
        }

        // The assertion below requires the resolver to yield a result before get is called.
        Optional<TargetInfo> targetInfo = new TargetMethodResolver(app, element, trees).resolve();

        Assert.isExpression(targetInfo.isPresent());

        // An ineligible target returns with no change to the trees, the sink or offloadCount.
        if (!new OffloadEligibility(logger, targetInfo.get()).isEligible()) {
            return;
        }

        // The generated helpers are appended to the class that declares the target method, so that
        // enclosing element's tree must be a class declaration.
        JCTree tree = trees.getTree(targetInfo.get().element.getEnclosingElement());
        Assert.isExpression(tree instanceof JCTree.JCClassDecl);
        JCTree.JCClassDecl declaringClass = (JCTree.JCClassDecl) tree;

        // Order matters: createOffloadMethod calls the copy made by createOffloadFunc,
        // addDeviceOffload calls the method from createOffloadMethod by name, and wrapWithTryCatch
        // replaces the original body, so it must come after the copy.
        OffloadGenerator g = new OffloadGenerator(declaringClass, targetInfo.get());
        JCTree.JCMethodDecl func = g.createOffloadFunc();
        JCTree.JCMethodDecl method = g.createOffloadMethod(func);
        g.addDeviceOffload(offloadClass, method);
        g.wrapWithTryCatch();

        // Registers the element and the shared OffloadTarget unit under the class's simple name.
        generated.addProcessedElement(element);
        generated.addGeneratedUnit(offloadUnit, getOffloadClass(this).getSimpleName()
                                                      .toString());
        // Raised last so every name generated above for this target uses the same suffix.
        offloadCount++;
    }

    /**
     * Builds the generated methods for one resolved target; as an inner class it reads the
     * enclosing processor's offloadCount and the tree helpers from CodeGenerator.
     */
    final class OffloadGenerator {

        private final TargetInfo target;
        private final JCTree.JCClassDecl classDecl;

        public OffloadGenerator(JCTree.JCClassDecl classDecl,
                                TargetInfo target) {
            this.classDecl = classDecl;
            this.target = target;
        }

        /**
         * Runs the same four steps as process, in the same order.
         */
        private void generateOffload() {
            JCTree.JCMethodDecl func = createOffloadFunc();
            JCTree.JCMethodDecl method = createOffloadMethod(func);

            addDeviceOffload(getOffloadClass(HafTargetProcessor.this), method);
            wrapWithTryCatch();
        }

        /**
         * Copies the target method into the declaring class as 'hafOffloadFunc&lt;n&gt;'.
         */
        final JCTree.JCMethodDecl createOffloadFunc() {
            // The names are stripped from the original declaration first; Override is then added
            // so the renamed copy also loses it, because a renamed method no longer overrides
            // anything.
            List<String> annotationNames = new ArrayList<>();
            annotationNames.add(HafTarget.class.getCanonicalName());
            annotationNames.add(HafSerializer.class.getCanonicalName());
            annotationNames.add(HafSerializers.class.getCanonicalName());
            filterAnnotations(target.methodDecl, annotationNames);

            Assert.isExpression(target.element instanceof Symbol.MethodSymbol);
            // The signature comes from the target's symbol and the body is a tree copy, so later
            // changes to the original body do not reach the copy.
            JCTree.JCMethodDecl func = treeMaker.MethodDef(
                (Symbol.MethodSymbol) target.element,
                treeCopier.copy(target.methodDecl.body));
            annotationNames.add(Override.class.getCanonicalName());
            filterAnnotations(func, annotationNames);

            func.name = names.fromString("hafOffloadFunc" + offloadCount);
            classDecl.defs = classDecl.defs.append(func);

            return func;
        }

        /**
         * Builds public hafOffload(Codec codec, ObjectInput input) returning byte[]: it reads each
         * to() name from input, calls the copy on this, writes the return value if there is one
         * and then each from() name to a new output, and returns the flushed bytes.
         */
        final JCTree.JCMethodDecl createOffloadMethod(JCTree.JCMethodDecl func) {
            ListBuffer<JCTree.JCStatement> statements = new ListBuffer<>();

            // Reads follow the order of to(), which matches the order in which buildTryBody writes
            // them after the receiver.
            addParameterSetup(statements);

            boolean hasReturn = !returnsVoid(func);
            final String returnVar = "returnValue";
            statements.append(delegateCall(func, returnVar, "this"));

            final String output = "output";
            statements.append(objectOutputVar(output, "codec"));

            // The result is written before the from() variables, the order in which buildTryBody
            // reads them back.
            if (hasReturn) {
                statements.append(writeObjectStmt(output, returnVar));
            }

            // Each from() name is written after the call, so the caller receives its post-call
            // value.
            for (String mutVar : target.offloadInfo.annotation.from()) {
                statements.append(writeObjectStmt(output, mutVar));
            }

            statements.append(treeMaker.Return(invokeMethod(output, "flushToBytes", com.sun.tools.javac.util.List.nil())));

            JCTree.JCBlock body = treeMaker.Block(0, statements.toList());
            com.sun.tools.javac.util.List<JCTree.JCVariableDecl> params = com.sun.tools.javac.util.List.of(
                parameterDecl(Codec.class, "codec"),
                parameterDecl(ObjectInput.class, "input"));
            com.sun.tools.javac.util.List<JCTree.JCExpression> exceptions =
                com.sun.tools.javac.util.List.of(exceptionType(Exception.class));
            // The throws clause is Exception, so codec read and write failures propagate to the
            // caller.
            JCTree.JCMethodDecl method = treeMaker.MethodDef(
                treeMaker.Modifiers(Flags.PUBLIC),
                names.fromString("hafOffload" + offloadCount),
                treeMaker.TypeArray(treeMaker.TypeIdent(TypeTag.BYTE)),
                com.sun.tools.javac.util.List.nil(),
                params,
                exceptions,
                body,
                null);

            classDecl.defs = classDecl.defs.append(method);
            return method;
        }

        /**
         * Adds public static hafDeviceOffload(byte[] to) to clazz: it builds a codec with the
         * target's serializers, wraps the bytes in an ObjectInput, reads the receiver as the
         * declaring class, and returns what hafOffload on that receiver returns.
         */
        final void addDeviceOffload(JCTree.JCClassDecl clazz,
                                    JCTree.JCMethodDecl offload) {
            ListBuffer<JCTree.JCStatement> statements = new ListBuffer<>();

            final String codec = "codec";
            statements.append(codecVar(codec));
            // Serializers are registered the same way as in buildTryBody, so both sides can encode
            // the same types.
            target.offloadInfo.serializers.forEach(type -> statements.append(registerAdapter(codec, type)));

            String input = "input";
            String to = "to";
            statements.append(objectInputVar(input, codec, to));

            String thisVal = "thisVal";
            // The receiver is read first because buildTryBody writes this before any to() value.
            statements.append(readObjectVar(
                thisVal,
                input,
                treeMaker.QualIdent(classDecl.sym)));

            JCTree.JCMethodInvocation mi = invokeMethod(thisVal, offload.name.toString(),
                                                        com.sun.tools.javac.util.List.of(ident(codec), ident(input)));
            statements.append(treeMaker.Return(mi));

            JCTree.JCBlock body = treeMaker.Block(0, statements.toList());
            com.sun.tools.javac.util.List<JCTree.JCVariableDecl> params = com.sun.tools.javac.util.List.of(treeMaker.VarDef(
                treeMaker.Modifiers(Flags.PARAMETER),
                names.fromString(to),
                treeMaker.TypeArray(treeMaker.TypeIdent(TypeTag.BYTE)),
                null));

            com.sun.tools.javac.util.List<JCTree.JCExpression> exceptions =
                com.sun.tools.javac.util.List.of(exceptionType(Exception.class));
            JCTree.JCMethodDecl method = treeMaker.MethodDef(
                treeMaker.Modifiers(Flags.PUBLIC | Flags.STATIC),
                names.fromString("hafDeviceOffload" + offloadCount),
                treeMaker.TypeArray(treeMaker.TypeIdent(TypeTag.BYTE)),
                com.sun.tools.javac.util.List.nil(),
                params,
                exceptions,
                body,
                null);

            clazz.defs = clazz.defs.append(method);
        }

        /**
         * Each to() name is looked up first among the method's parameters, which become new
         * locals, and otherwise among fields, which are assigned, so a parameter takes precedence
         * over a field with the same name.
         */
        private void addParameterSetup(ListBuffer<JCTree.JCStatement> statements) {
            JCTree.JCVariableDecl param;

            for (String toPara : target.offloadInfo.annotation.to()) {
                if (target.parameters.containsKey(toPara)) {
                    param = target.parameters.get(toPara);
                    statements.append(readObjectVar(param.name.toString(), "input", param.vartype));
                } else {
                    param = target.fields.get(toPara);
                    // An unqualified assignment inside the instance method sets the field on the
                    // deserialized receiver.
                    statements.append(readObjectAssign(param.name.toString(), "input", param.vartype));
                }
            }
        }

        /**
         * Replaces the original body with a try block that does the offload and a catch of
         * Exception named hafException that does the fallback, then returns the changed
         * declaration.
         */
        final JCTree.JCMethodDecl wrapWithTryCatch() {
            String exType = "hafException";
            JCTree.JCVariableDecl ex = treeMaker.VarDef(treeMaker.Modifiers(0),
                                                        names.fromString(exType),
                                                        classType(Exception.class),
                                                        null);
            // The catch block is built before the body is replaced, so with runInHostIfFailed it
            // copies the original body, not the new try block.
            JCTree.JCCatch c = treeMaker.Catch(ex, buildCatchBlock(exType));
            // try code
            JCTree.JCTry tc = treeMaker.Try(buildTryBody(), com.sun.tools.javac.util.List.of(c), null);

            target.methodDecl.body = treeMaker.Block(0, com.sun.tools.javac.util.List.of(tc));
            return target.methodDecl;
        }

        private JCTree.JCBlock buildTryBody() {
            ListBuffer<JCTree.JCStatement> list = new ListBuffer<>();
            // The class location and the annotation's initConfig go to
            // HostJNI.hostOffloadInitConfig before anything is serialized.
            list.append(treeMaker.Exec(invokeStaticMethod(
                HostJNI.class,
                "hostOffloadInitConfig",
                com.sun.tools.javac.util.List.of(thisClassLocation(), treeMaker.Literal(target.offloadInfo.initConfig)))));

            String codec = "codec";
            list.append(codecVar(codec));
            target.offloadInfo.serializers.forEach(type -> list.append(registerAdapter(codec, type)));

            String output = "output";
            list.append(objectOutputVar(output, codec));
            // Write order is this and then each to() name, the order hafDeviceOffload and
            // hafOffload read them.
            list.append(invokeStatement(output, "writeObject", com.sun.tools.javac.util.List.of(ident("this"))));

            for (String toPara : target.offloadInfo.annotation.to()) {
                list.append(invokeStatement(output, "writeObject", com.sun.tools.javac.util.List.of(ident(toPara))));
            }

            String byteNoDirect = "toByte";
            // The flushed bytes are copied into a buffer named to, sized from their length.
            list.append(flushBytesVar(output, byteNoDirect));

            String to = "to";
            list.append(allocateDirectLengthVar(to, byteNoDirect));
            list.append(invokeStatement(to, "put", com.sun.tools.javac.util.List.of(ident(byteNoDirect))));

            final String canonicalName = "canonicalName";
            // Fully qualified name of the generated class, matching the unit built in the
            // constructor.
            list.append(stringLiteralVar(canonicalName, "com.huawei.haf.OffloadTarget"));

            final String deviceId = "device";
            list.append(targetHostVar(deviceId, target));

            final String timeoutVar = "hafTimeOut";
            list.append(timeoutVar(timeoutVar, target.offloadInfo.annotation.timeout()));

            final String from = "from";
            // The offload names hafDeviceOffload with the current counter, so it targets the
            // static method added for this target; its result is read through an ObjectInput over
            // from.
            list.append(hostOffloadVar("hafDeviceOffload" + offloadCount, timeoutVar));
            list.append(objectInputVar("input", codec, from));

            // handle return value
            boolean hasReturn = !returnsVoid(target.methodDecl);
            if (hasReturn) {
                // The return value is read before the from() variables, matching the order
                // hafOffload writes them.
                list.append(readObjectVar("returnVar", "input", target.methodDecl.restype));
            }

            // read parameters and assign
            for (String para : target.offloadInfo.annotation.from()) {
                // All from() values are first read into HafBackUp locals and only assigned in a
                // second loop, so if a read fails partway no variable has changed when the catch
                // block runs.
                String bak = para + "HafBackUp";
                // findVariable supplies the declared type for each from() name.
                list.append(readObjectVar(bak, "input", target.findVariable(para).vartype));
            }
            for (String para : target.offloadInfo.annotation.from()) {
                String bak = para + "HafBackUp";
                list.append(assign(ident(para), ident(bak)));
            }

            if (hasReturn) {
                // The value read back is returned only after every from() variable has been
                // assigned.
                list.append(returnVar("returnVar"));
            }

            return treeMaker.Block(0, list.toList());
        }

        /**
         * On failure either runs a copy of the original body when runInHostIfFailed is set, or
         * throws a new instance of the configured exceptionClass built from the caught exception's
         * message and cause.
         */
        private JCTree.JCBlock buildCatchBlock(String exType) {
            JCTree.JCBlock block;

            if (target.offloadInfo.annotation.runInHostIfFailed()) {
                block = treeCopier.copy(target.methodDecl.body);
            } else {
                JCTree.JCNewClass ex = treeMaker.NewClass(null,
                                                          com.sun.tools.javac.util.List.nil(),
                                                          parseQualifiedName(target.offloadInfo.exceptionClass),
                                                          com.sun.tools.javac.util.List.of(
                                                              invokeMethod(exType, "getMessage", com.sun.tools.javac.util.List.nil()),
                                                              causeOf(exType)),
                                                          null);
                JCTree.JCThrow statement = treeMaker.Throw(ex);
                block = treeMaker.Block(0, com.sun.tools.javac.util.List.of(statement));
            }

            return block;
        }

    }

    /**
     * Same count as in process: distinct non-empty app values across all targets.
     */
    private long countDistinctApps() {
        return targetElements.stream()
                             .map(element -> element.getAnnotation(HafTarget.class)
                                                    .app())
                             .filter(value -> !"".equals(value))
                             .distinct()
                             .count();
    }

    /**
     * First non-empty app value among the targets, or the empty string.
     */
    private String findAppValue() {
        return targetElements.stream()
                             .map(element -> element.getAnnotation(HafTarget.class)
                                                    .app())
                             .filter(value -> !"".equals(value))
                             .findFirst()
                             .orElse("");
    }

    /**
     * Static accessor that reads the field from the processor passed in.
     */
    private static JCTree.JCClassDecl getOffloadClass(HafTargetProcessor p) {
        return p.offloadClass;
    }

    private static int getOffloadCount(HafTargetProcessor p) {
        return p.offloadCount;
    }
}
