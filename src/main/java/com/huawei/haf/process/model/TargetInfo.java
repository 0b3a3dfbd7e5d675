package com.huawei.haf.process.model;

import com.huawei.haf.annotations.HafTarget;
import com.sun.tools.javac.tree.JCTree;

import java.util.List;
import java.util.Map;

import javax.lang.model.element.Element;

/**
 * A @HafTarget method with what its offload code is generated from.
 */
public final class TargetInfo {
    /**
     * The method's source tree, which the generated code is written into.
     */
    public final JCTree.JCMethodDecl methodDecl;
    /**
     * The same method as javac's element, where errors are reported.
     */
    public final Element element;
    public final Meta offloadInfo;
    /**
     * Fields of the declaring class and its outer classes, by name.
     */
    public final Map<String, JCTree.JCVariableDecl> fields;
    /**
     * Parameters of the method, by name.
     */
    public final Map<String, JCTree.JCVariableDecl> parameters;

    public TargetInfo(JCTree.JCMethodDecl methodDecl, Element element, Meta offloadInfo,
                      Map<String, JCTree.JCVariableDecl> fields, Map<String, JCTree.JCVariableDecl> parameters) {
        this.methodDecl = methodDecl;
        this.element = element;
        this.offloadInfo = offloadInfo;
        this.fields = fields;
        this.parameters = parameters;
    }

    /**
     * A parameter of that name, else a field, else null.
     */
    public JCTree.JCVariableDecl findVariable(String name) {
        // A parameter hides a field of the same name; fields.get runs even when the parameter is
        // found.
        return parameters.getOrDefault(name, fields.get(name));
    }

    /**
     * The annotation's values.
     */
    public static final class Meta {
        /**
         * The app value, handed to HostJNI.hostOffloadInitConfig.
         */
        public final String initConfig;
        /**
         * target and timeout are read from it as written, either a literal or a field name.
         */
        public final HafTarget annotation;
        /**
         * Qualified name of the exception thrown when offloading fails and the host does not run it.
         */
        public final String exceptionClass;
        public final List<SerializerEntry> serializers;

        public Meta(String initConfig, HafTarget annotation, String exceptionClass, List<SerializerEntry> serializers) {
            this.initConfig = initConfig;
            this.annotation = annotation;
            this.exceptionClass = exceptionClass;
            this.serializers = serializers;
        }
    }
}
