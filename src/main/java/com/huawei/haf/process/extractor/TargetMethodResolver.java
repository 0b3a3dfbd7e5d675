/*
 * Turns an element carrying HafTarget into a TargetInfo for a method to offload. The TargetInfo
 * holds the method's syntax tree and metadata made of the application name, the annotation, an
 * exception type name and the serializer pairs. It also holds the fields visible to the method
 * from its enclosing classes and its parameters keyed by name. Serializers and fields come from
 * SerializerCollector and FieldCollector, run on the same element and method tree. An element
 * whose source tree is not a method declaration yields an empty result.
 */
package com.huawei.haf.process.extractor;

import com.huawei.haf.annotations.HafTarget;
import com.huawei.haf.api.HafException;
import com.sun.tools.javac.api.JavacTrees;
import com.sun.tools.javac.code.Attribute;
import com.sun.tools.javac.tree.JCTree;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;

import com.huawei.haf.process.model.TargetInfo;

/**
 * 获取{@link HafTarget}标注信息
 */
public final class TargetMethodResolver implements Extractor {
    private final String appName;
    private final Element element;
    private final JavacTrees trees;

    public TargetMethodResolver(String appName, Element element, JavacTrees trees) {
        this.appName = appName;
        this.element = element;
        this.trees = trees;
    }

    public final Optional<TargetInfo> resolve() {
        // The element must carry HafTarget: without it this is null and the runInHostIfFailed call
        // below throws.
        HafTarget target = element.getAnnotation(HafTarget.class);
        if (!(trees.getTree(element) instanceof JCTree.JCMethodDecl)) {
            return Optional.empty();
        }
        JCTree.JCMethodDecl methodDecl = (JCTree.JCMethodDecl) trees.getTree(element);
        // With runInHostIfFailed set, the recorded exception is this fixed string; otherwise it is
        // the type name read from the annotation's exception member.
        String exceptionName = "java.lang.Exception.class";
        if (!target.runInHostIfFailed()) {
            exceptionName = getExceptionType();
        }

        Map<String, JCTree.JCVariableDecl> jcFormalParameters = new HashMap<>();
        // Keyed by parameter name; Java forbids duplicate parameter names in one method, so no
        // entry is overwritten.
        methodDecl.params.forEach(it -> jcFormalParameters.put(it.name.toString(), it));
        return Optional.of(new TargetInfo(
                methodDecl,
                element,
                new TargetInfo.Meta(
                        appName,
                        target,
                        exceptionName,
                        new SerializerCollector(element).collectSerializers()
                ),
                new FieldCollector(trees, methodDecl).collectFields(),
                jcFormalParameters
        ));
    }

    private String getExceptionType() {
        for (AnnotationMirror annotation : element.getAnnotationMirrors()) {
            // Compares with the binary name from getName, which matches the type's string form for
            // a top-level annotation.
            if (annotation.getAnnotationType().toString().equals(HafTarget.class.getName())) {
                Map<? extends ExecutableElement, ? extends AnnotationValue> value = annotation.getElementValues();
                for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : value.entrySet()) {
                    // getElementValues holds only explicitly written values, so an omitted
                    // exception falls through to the annotation's default, HafException.
                    if ("exception".equals(entry.getKey().getSimpleName().toString())) {
                        if (entry.getValue() instanceof Attribute.Class) {
                            return ((Attribute.Class) entry.getValue()).classType.toString();
                        }
                    }
                }
            }

        }

        // Also reached when exception is written but its value is not a class literal.
        return HafException.class.getName();
    }

    @Override
    public final Object collect() {
        return resolve();
    }
}
