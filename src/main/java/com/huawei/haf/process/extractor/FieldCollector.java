/*
 * Gathers the field declarations that one method can reach by simple name. It walks from the
 * method's enclosing class outward through each enclosing class, and when names repeat it keeps
 * the innermost declaration. The result maps each field name to its source declaration tree;
 * collect returns the same map untyped.
 */
package com.huawei.haf.process.extractor;

import com.sun.source.tree.Tree;
import com.sun.tools.javac.api.JavacTrees;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.tree.JCTree;

import java.util.HashMap;
import java.util.Map;

import javax.lang.model.element.ElementKind;

/**
 * 收集目标方法所在类及其外部类的成员属性
 */
public final class FieldCollector implements Extractor {
    private final JCTree.JCMethodDecl methodDecl;

    private final JavacTrees trees;

    public FieldCollector(JavacTrees trees, JCTree.JCMethodDecl methodDecl) {
        this.trees = trees;
        this.methodDecl = methodDecl;
    }

    public final Map<String, JCTree.JCVariableDecl> collectFields() {
        Map<String, JCTree.JCVariableDecl> members = new HashMap<>();

        Symbol currentSymbol = methodDecl.sym.owner;
        // Stops at the first owner whose kind is not CLASS, so an enum, interface, record, method
        // or the package ends the walk, and fields of classes beyond it are not collected.
        while (currentSymbol.getKind() == ElementKind.CLASS) {
            JCTree.JCClassDecl classDecl = (JCTree.JCClassDecl) trees.getTree(currentSymbol);
            // Only fields declared directly in each class body are taken; fields inherited from
            // superclasses are not.
            classDecl.getMembers()
                    .stream()
                    .filter(it -> it.getKind() == Tree.Kind.VARIABLE)
                    .forEach(it -> {
                        JCTree.JCVariableDecl member = (JCTree.JCVariableDecl) it;
                        String key = member.name.toString();
                        // 内层类的同名成员优先
                        if (!members.containsKey(key)) {
                            members.put(key, member);
                        }
                    });
            currentSymbol = currentSymbol.owner;
        }

        return members;
    }

    @Override
    public final Object collect() {
        return collectFields();
    }
}
