/*
 * Builds javac syntax-tree fragments for generated code. It makes identifiers, qualified names,
 * method calls, local variable declarations, try/catch statements and whole compilation units, all
 * created through one TreeMaker taken from the javac context. The helpers build on each other:
 * higher-level ones such as registerAdapter, objectInputVar or hostOffloadVar are made from ident,
 * invokeMethod, invokeStaticMethod and classType. Many generated statements refer to local
 * variables by name only. The names passed in, and the fixed names "canonicalName", "to", "device"
 * and "from", must therefore match declarations emitted elsewhere in the same generated block. It
 * also reads class-literal values from annotations and strips the framework's own annotations from
 * method declarations.
 */
package com.huawei.haf.process.codegen;

import com.huawei.haf.annotations.HafCall;
import com.huawei.haf.annotations.HafSerializer;
import com.huawei.haf.annotations.HafSerializers;
import com.huawei.haf.annotations.HafServerMain;
import com.huawei.haf.annotations.HafService;
import com.huawei.haf.annotations.HafTarget;
import com.huawei.haf.api.Assert;
import com.huawei.haf.api.HafException;
import com.huawei.haf.api.HafServer;
import com.huawei.haf.api.HafUtils;
import com.huawei.haf.api.HostJNI;
import com.huawei.haf.api.codec.Codec;
import com.huawei.haf.api.codec.CodecFactory;
import com.huawei.haf.api.codec.ObjectInput;
import com.huawei.haf.api.codec.ObjectOutput;
import com.huawei.haf.process.MessageReporter;
import com.huawei.haf.process.model.SerializerEntry;
import com.huawei.haf.process.model.TargetInfo;
import com.sun.source.tree.Tree;
import com.sun.tools.javac.api.JavacTrees;
import com.sun.tools.javac.code.Attribute;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeCopier;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;
import com.sun.tools.javac.util.Names;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

/**
 * 代码生成基类，提供构建语法树的通用方法。
 */
class CodeGenerator {
    /**
     * Shared javac tree factory; every node built here takes its current pos, which causeOf
     * offsets from.
     */
    protected final TreeMaker treeMaker;
    protected final Types types;
    protected final Elements elements;
    protected final JavacTrees trees;
    protected final Names names;
    protected final TreeCopier<JCTree> treeCopier;
    protected final MessageReporter logger;

    /**
     * Canonical names of the six framework annotations that removeHafAnnotations strips; they are
     * compared with each annotation type's toString, which for these top-level types gives the
     * same dotted name.
     */
    java.util.List<String> excludedAnnotations;

    public CodeGenerator(ProcessingEnvironment env, MessageReporter logger) {
        // The cast below needs javac's own processing environment, because only it exposes the
        // Context from which TreeMaker and Names are obtained.
        Assert.isExpression(env instanceof JavacProcessingEnvironment);
        final JavacProcessingEnvironment javacEnv = (JavacProcessingEnvironment) env;
        final Context context = javacEnv.getContext();
        treeMaker = TreeMaker.instance(context);
        types = env.getTypeUtils();
        elements = env.getElementUtils();
        trees = JavacTrees.instance(env);
        names = Names.instance(context);
        treeCopier = new TreeCopier<>(treeMaker);
        this.logger = logger;
        this.excludedAnnotations = new ArrayList<>();
        this.excludedAnnotations.add(HafCall.class.getCanonicalName());
        this.excludedAnnotations.add(HafSerializer.class.getCanonicalName());
        this.excludedAnnotations.add(HafSerializers.class.getCanonicalName());
        this.excludedAnnotations.add(HafServerMain.class.getCanonicalName());
        this.excludedAnnotations.add(HafService.class.getCanonicalName());
        this.excludedAnnotations.add(HafTarget.class.getCanonicalName());
    }

    /**
     * 带"."的全限定名
     *
     * @return 将Name中的"."转化为多层Select
     */
    protected final JCTree.JCExpression parseQualifiedName(String name) {
        // Splits on literal dots and nests a Select for each further segment, so "java.util.List"
        // becomes Select(Select(Ident(java), util), List); a name without dots yields a single
        // Ident.
        final String[] names = name.split("\\.");
        JCTree.JCExpression result = treeMaker.Ident(this.names.fromString(names[0]));
        for (int i = 1; i < names.length; i++) {
            result = treeMaker.Select(result, this.names.fromString(names[i]));
        }
        return result;
    }

    protected final JCTree.JCIdent ident(String v) {
        return treeMaker.Ident(names.fromString(v));
    }

    protected final JCTree.JCExpression classType(Class<?> type) {
        // Looks the class up by canonical name in the compilation's element table, so it must be
        // on the compile classpath; QualIdent then emits a symbol-bound qualified reference that
        // needs no import in the generated unit.
        TypeElement element = elements.getTypeElement(type.getCanonicalName());

        Assert.isExpression(
                element instanceof Symbol,
                "can't transfer " + type.getCanonicalName() + " to Symbol."
        );

        return treeMaker.QualIdent((Symbol) element);
    }

    protected final JCTree.JCVariableDecl parameterDecl(Class<?> type, String name) {
        return treeMaker.VarDef(
                treeMaker.Modifiers(Flags.PARAMETER),
                names.fromString(name),
                classType(type),
                null
        );
    }

    /**
     * VARARGS on an array-typed parameter declares it in the form Type... name.
     */
    protected final JCTree.JCVariableDecl varargsParameterDecl(Class<?> type, String name) {
        return treeMaker.VarDef(
                treeMaker.Modifiers(Flags.PARAMETER | Flags.VARARGS),
                names.fromString(name),
                treeMaker.TypeArray(classType(type)),
                null
        );
    }

    protected final JCTree.JCExpression exceptionType(Class<? extends Exception> exceptionType) {
        return classType(exceptionType);
    }

    /**
     * 生成获取this所在类的代码位置路径的表达式
     *
     * @return this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath()
     */
    protected final JCTree.JCExpression thisClassLocation() {
        String[] names = new String[]{
                "getClass",
                "getProtectionDomain",
                "getCodeSource",
                "getLocation",
                "getPath",
        };
        return callChain("this", names);
    }

    /**
     * Starts from an identifier and wraps each name as a no-argument call on the previous result,
     * so main "a" with {"b", "c"} yields a.b().c().
     */
    private JCTree.JCExpression callChain(String main, String[] names) {
        JCTree.JCExpression expression = ident(main);
        for (String name : names) {
            expression = treeMaker.Apply(
                    List.nil(),
                    treeMaker.Select(expression, this.names.fromString(name)),
                    List.nil()
            );
        }
        return expression;
    }

    /**
     * @param name       variable name
     * @param methodName method name
     * @param args       parameter List
     * @return invoke code
     */
    protected final JCTree.JCMethodInvocation invokeMethod(
            String name,
            String methodName,
            List<JCTree.JCExpression> args
    ) {
        return treeMaker.Apply(
                List.nil(),
                treeMaker.Select(treeMaker.Ident(names.fromString(name)),
                        names.fromString(methodName)),
                args
        );
    }

    /**
     * exceptionName.getCause(), placed one position after the other generated nodes: javac caches
     * the type of a method call argument by its position, so beside exceptionName.getMessage() at
     * the same position it would be typed String.
     */
    protected final JCTree.JCExpression causeOf(String exceptionName) {
        return (JCTree.JCExpression) invokeMethod(exceptionName, "getCause", List.nil()).setPos(treeMaker.pos + 1);
    }

    protected final JCTree.JCStatement invokeStatement(
            String name,
            String methodName,
            List<JCTree.JCExpression> args
    ) {
        return treeMaker.Exec(invokeMethod(name, methodName, args));
    }

    protected final JCTree.JCExpression invokeStaticMethod(
            Class<?> clazz,
            String methodName,
            List<JCTree.JCExpression> args
    ) {
        return treeMaker.Apply(
                List.nil(),
                treeMaker.Select(classType(clazz), names.fromString(methodName)),
                args
        );
    }

    private JCTree.JCStatement invokeStaticStatement(
            Class<?> clazz,
            String methodName,
            List<JCTree.JCExpression> args
    ) {
        return treeMaker.Exec(invokeStaticMethod(clazz, methodName, args));
    }

    /**
     * @param decl 方法声明
     * @return parameter list
     */
    private List<JCTree.JCExpression> paramArgs(JCTree.JCMethodDecl decl) {
        final ListBuffer<JCTree.JCExpression> args = new ListBuffer<>();
        // One identifier per declared parameter in declaration order, so the generated call
        // forwards every argument under its own name; locals with those names must be in scope
        // where the call is placed.
        decl.params.forEach(it -> args.add(treeMaker.Ident(it.name)));
        return args.toList();
    }

    protected final JCTree.JCStatement delegateCall(
            JCTree.JCMethodDecl decl,
            String varName,
            String instanceName
    ) {
        // A static method is called by its bare name, an instance method through the variable
        // named instanceName.
        JCTree.JCExpression invoke = decl.getModifiers().getFlags()
                .contains(Modifier.STATIC) ?
                treeMaker.Ident(decl.name) :
                treeMaker.Select(ident(instanceName), decl.name);
        JCTree.JCMethodInvocation invokeWithParams = treeMaker.Apply(
                List.nil(),
                invoke,
                paramArgs(decl)
        );
        // A void call cannot initialise a variable, so it becomes a bare statement; otherwise the
        // result goes into varName, declared with the method's own return type tree, e.g. int
        // foo(int x) with "r" and "obj" gives int r = obj.foo(x);.
        return returnsVoid(decl) ?
                treeMaker.Exec(invokeWithParams) :
                treeMaker.VarDef(
                        treeMaker.Modifiers(0L),
                        names.fromString(varName),
                        decl.restype,
                        invokeWithParams
                );
    }

    protected final JCTree.JCStatement returnVar(String name) {
        return treeMaker.Return(ident(name));
    }

    protected final JCTree.JCStatement assign(JCTree.JCExpression lv, JCTree.JCExpression rv) {
        return treeMaker.Exec(treeMaker.Assign(lv, rv));
    }

    /**
     * Emits Codec codecName = CodecFactory.createCodec(); the adapter, output, input and flush
     * helpers later call methods on this variable by name, so it must come first.
     */
    protected final JCTree.JCStatement codecVar(String codecName) {
        return treeMaker.VarDef(
                treeMaker.Modifiers(0L),
                names.fromString(codecName),
                classType(Codec.class),
                invokeStaticMethod(CodecFactory.class, "createCodec", List.nil())
        );
    }

    protected final JCTree.JCStatement registerAdapter(
            String codecName,
            SerializerEntry serializer
    ) {
        // Emits codecName.registerAdapter(Clazz.class, new Serializer()) from the two dotted names
        // in the entry; the serializer type therefore needs an accessible no-argument constructor.
        return treeMaker.Exec(
                invokeMethod(
                        codecName,
                        "registerAdapter",
                        List.of(
                                treeMaker.Select(
                                        parseQualifiedName(serializer.clazz),
                                        names.fromString("class")
                                ),
                                treeMaker.NewClass(
                                        null,
                                        List.nil(),
                                        parseQualifiedName(serializer.serializer),
                                        List.nil(),
                                        null
                                )
                        )
                )
        );
    }

    /**
     * Emits byte[] bytesName = codecName.flushToBytes(); on the codec variable declared by
     * codecVar.
     */
    protected final JCTree.JCStatement flushBytesVar(String codecName, String bytesName) {
        return treeMaker.VarDef(
                treeMaker.Modifiers(0L),
                names.fromString(bytesName),
                treeMaker.TypeArray(
                        treeMaker.TypeIdent(TypeTag.BYTE)
                ),
                invokeMethod(codecName, "flushToBytes", List.nil())
        );
    }

    private JCTree.JCStatement allocateDirectVar(String bufferName, JCTree.JCExpression length) {
        return treeMaker.VarDef(
                treeMaker.Modifiers(0L),
                names.fromString(bufferName),
                classType(ByteBuffer.class),
                invokeStaticMethod(ByteBuffer.class, "allocateDirect", List.of(length))
        );
    }

    /**
     * Sizes the direct buffer to bytesName.length, so the byte array must already be declared, for
     * example by flushBytesVar.
     */
    protected final JCTree.JCStatement allocateDirectLengthVar(
            String bufferName,
            String bytesName
    ) {
        return allocateDirectVar(
                bufferName,
                treeMaker.Select(ident(bytesName), names.fromString("length"))
        );
    }

    protected final JCTree.JCStatement objectOutputVar(
            String outputName,
            String codecName
    ) {
        return treeMaker.VarDef(
                treeMaker.Modifiers(0L),
                names.fromString(outputName),
                classType(ObjectOutput.class),
                invokeMethod(codecName, "getObjectOutput", List.nil())
        );
    }

    protected final JCTree.JCStatement objectInputVar(
            String inputName,
            String codecName,
            String bufferName
    ) {
        return treeMaker.VarDef(
                treeMaker.Modifiers(0L),
                names.fromString(inputName),
                classType(ObjectInput.class),
                invokeMethod(codecName, "getObjectInput", List.of(ident(bufferName)))
        );
    }

    protected final JCTree.JCStatement readObjectVar(
            String bufferName,
            String inputName,
            JCTree.JCExpression type
    ) {
        // Casts readObject's result to the given type so it can initialise a variable of that
        // type; the variable declared is the one named by bufferName.
        JCTree.JCExpression tc = treeMaker.TypeCast(
                type,
                invokeMethod(inputName, "readObject", List.nil())
        );
        return treeMaker.VarDef(
                treeMaker.Modifiers(0L),
                names.fromString(bufferName),
                type,
                tc
        );
    }

    protected final JCTree.JCStatement readObjectAssign(
            String bufferName,
            String inputName,
            JCTree.JCExpression type
    ) {
        // Same cast as readObjectVar, but assigns to a variable already in scope instead of
        // declaring one.
        JCTree.JCExpression tc = treeMaker.TypeCast(
                type,
                invokeMethod(inputName, "readObject", List.nil())
        );
        return treeMaker.Exec(
                treeMaker.Assign(ident(bufferName), tc)
        );
    }

    protected final JCTree.JCStatement writeObjectStmt(
            String outputName,
            String objectName
    ) {
        return treeMaker.Exec(
                invokeMethod(outputName, "writeObject", List.of(ident(objectName)))
        );
    }

    protected final JCTree.JCStatement stringLiteralVar(String literalName, String content) {
        return treeMaker.VarDef(
                treeMaker.Modifiers(0L),
                names.fromString(literalName),
                classType(String.class),
                treeMaker.Literal(content)
        );
    }

    protected final JCTree.JCStatement targetHostVar(
            String hostName,
            TargetInfo target
    ) {
        JCTree.JCExpression host;
        // A target that is a numeric IP becomes a string literal; any other target is emitted as
        // an identifier, so it must name a String variable or field visible where the generated
        // code is placed.
        if (HafUtils.isNumericIp(target.offloadInfo.annotation.target())) {
            host = treeMaker.Literal(target.offloadInfo.annotation.target());
        } else {
            host = ident(target.offloadInfo.annotation.target());
        }
        return treeMaker.VarDef(
                treeMaker.Modifiers(0L),
                names.fromString(hostName),
                classType(String.class),
                host
        );
    }

    protected final JCTree.JCStatement timeoutVar(String timeoutName, String timeoutExpr) {
        JCTree.JCExpression timeout;
        // A numeric expression becomes an int literal; any other text is emitted as an identifier
        // naming an int value. If Integer.valueOf still rejects the text, for instance because it
        // exceeds int range, the error is logged and 1800 is used.
        if (HafUtils.isNumericTimeout(timeoutExpr)) {
            int timeoutValue = 1800;
            try {
                timeoutValue = Integer.valueOf(timeoutExpr);
            } catch (NumberFormatException e) {
                this.logger.e("get timeout failed, use default value 1800s");
            }
            timeout = treeMaker.Literal(timeoutValue);
        } else {
            timeout = ident(timeoutExpr);
        }

        return treeMaker.VarDef(
                treeMaker.Modifiers(0L),
                names.fromString(timeoutName),
                treeMaker.TypeIdent(TypeTag.INT),
                timeout
        );
    }

    protected final JCTree.JCStatement hostOffloadVar(
            String methodName,
            String timeoutName
    ) {
        // Emits byte[] from = HostJNI.hostOffload("methodName", canonicalName, to, device,
        // timeoutName); only the method name is a literal, and the other four arguments are bare
        // identifiers that must already be locals in the generated method.
        return treeMaker.VarDef(
                treeMaker.Modifiers(0L),
                names.fromString("from"),
                treeMaker.TypeArray(treeMaker.TypeIdent(TypeTag.BYTE)),
                invokeStaticMethod(
                        HostJNI.class,
                        "hostOffload",
                        List.of(
                                treeMaker.Literal(methodName),
                                ident("canonicalName"),
                                ident("to"),
                                ident("device"),
                                ident(timeoutName)
                        )
                )
        );
    }

    protected final JCTree.JCVariableDecl exceptionVar(
            Class<? extends Exception> exceptionClass, String exceptionName) {
        // No initializer, which fits use as a catch parameter.
        return treeMaker.VarDef(
                treeMaker.Modifiers(0L),
                names.fromString(exceptionName),
                classType(exceptionClass),
                null
        );
    }

    private JCTree.JCStatement tryCatchCall(
            String methodName,
            Class<? extends Exception> e
    ) {
        // Builds try { HafServer.methodName(); } catch (E e) { e.printStackTrace();
        // System.exit(1); } with no finally block, so a failing call ends the process with status
        // 1.
        JCTree.JCBlock tryBlock = treeMaker.Block(
                0L,
                List.of(
                        invokeStaticStatement(HafServer.class, methodName, List.nil())
                )
        );

        JCTree.JCVariableDecl catchVar = exceptionVar(e, "e");
        JCTree.JCBlock catchBlock = treeMaker.Block(
                0L,
                List.of(
                        invokeStatement("e", "printStackTrace", List.nil()),
                        invokeStaticStatement(
                                System.class, "exit",
                                List.of(treeMaker.Literal(1))
                        )
                )
        );

        return treeMaker.Try(tryBlock, List.of(treeMaker.Catch(catchVar, catchBlock)), null);
    }

    protected final JCTree.JCStatement startServerTry() {
        return tryCatchCall("start", HafException.class);
    }

    protected final JCTree.JCStatement awaitTerminationTry() {
        return tryCatchCall("awaitTermination", InterruptedException.class);
    }

    public JCTree.JCClassDecl classDecl(String className) {
        // A public class with no type parameters, superclass, interfaces or members.
        return treeMaker.ClassDef(
                treeMaker.Modifiers(Flags.PUBLIC),
                names.fromString(className),
                List.nil(),
                null,
                List.nil(),
                List.nil()
        );
    }

    public JCTree.JCCompilationUnit compilationUnit(String packageName, JCTree.JCClassDecl classDecl) {
        // The unit holds only the package declaration and the class, with no imports, so generated
        // references must use classType's qualified identifiers or full dotted names.
        return treeMaker.TopLevel(
                List.of(treeMaker.PackageDecl(List.nil(), parseQualifiedName(packageName)), classDecl)
        );
    }

    private static boolean isStatic(JCTree.JCMethodDecl methodDecl) {
        return methodDecl.getModifiers().getFlags().contains(Modifier.STATIC);
    }

    protected static boolean returnsVoid(JCTree.JCMethodDecl methodDecl) {
        // Only a primitive return type tree can be void; class types, arrays and the boxed Void
        // all count as non-void.
        if (methodDecl.getReturnType().getKind() != Tree.Kind.PRIMITIVE_TYPE) {
            return false;
        }

        if (((JCTree.JCPrimitiveTypeTree) methodDecl.getReturnType()).getPrimitiveTypeKind()
                == TypeKind.VOID) {
            return true;
        }
        return false;
    }

    protected static String annotationClassValue(
            Element it,
            Class<?> annotationClass,
            String valueName
    ) {
        final java.util.List<? extends AnnotationMirror> mirrors = it.getAnnotationMirrors();
        for (AnnotationMirror mirror : mirrors) {
            // Compares the type's string form with the binary name from getName, which match for
            // top-level annotation classes. getElementValues holds only explicitly written
            // members, so a member left at its default, or one that is not a class literal, ends
            // in the IllegalStateException below.
            if (mirror.getAnnotationType().toString().equals(annotationClass.getName())) {
                Map<? extends ExecutableElement, ? extends AnnotationValue> values =
                        mirror.getElementValues();
                for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : values.entrySet()) {
                    if (!valueName.equals(entry.getKey().getSimpleName().toString())) {
                        continue;
                    }

                    if (entry.getValue() instanceof Attribute.Class) {
                        // Returns the class literal's type as text, e.g. "java.lang.String" for
                        // String.class.
                        return ((Attribute.Class) entry.getValue()).classType.toString();
                    }
                }
            }
        }
        throw new IllegalStateException(
                "can't find property \"" + valueName + "\" in annotations of " + it
        );
    }

    protected static void filterAnnotations(JCTree.JCMethodDecl it, java.util.List<String> blockList) {
        ListBuffer<JCTree.JCAnnotation> annotations = new ListBuffer<>();
        // Keeps each annotation whose resolved type name is not in blockList; an annotation not
        // yet attributed (type null) is always kept, since its name cannot be compared.
        it.mods.annotations.stream()
                .filter(annotation -> {
                    Type type = annotation.annotationType.type;
                    if (type != null) {
                        return !blockList.contains(type.toString());
                    } else {
                        return true;
                    }
                })
                .forEach(annotations::add);
        // Replacing mods.annotations changes the given declaration in place.
        it.mods.annotations = annotations.toList();
    }

    protected final void removeHafAnnotations(JCTree.JCMethodDecl decl) {
        filterAnnotations(decl, this.excludedAnnotations);
    }

    protected static String capitalize(String name) {
        // Uppercases only the first character with locale-neutral rules, so "name" becomes "Name";
        // an empty string fails the length assertion.
        Assert.isExpression(name.length() > 0);
        return name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
    }

}
