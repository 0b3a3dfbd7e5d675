/*
 * Checks a @HafTarget's annotation values against the method and its class, one check after
 * another. The first failure reports an error on the method and returns false; passing every check
 * returns true.
 */
package com.huawei.haf.process.model;

import com.huawei.haf.api.HafUtils;
import com.huawei.haf.process.MessageReporter;
import com.sun.tools.javac.tree.JCTree;

/**
 * Rejects a @HafTarget whose generated code could not compile, with an error on the element.
 */
public final class OffloadEligibility {
    private final MessageReporter logger;
    private final TargetInfo targetInfo;

    public OffloadEligibility(MessageReporter logger, TargetInfo targetInfo) {
        this.logger = logger;
        this.targetInfo = targetInfo;
    }

    public boolean isEligible() {
        String target = targetInfo.offloadInfo.annotation.target();
        if (!HafUtils.isNumericIp(target) && !isFieldOf(target, String.class.getCanonicalName())) {
            return reject("target in @HafTarget should be a numeric value or a String variable in the class");
        }
        String timeout = targetInfo.offloadInfo.annotation.timeout();
        // A numeric timeout must be at most 7200, so "9000" fails; any other text must name an int
        // field, so "waitSeconds" passes and a String field "ip" fails.
        if (HafUtils.isNumericTimeout(timeout) ? !HafUtils.isNumericTimeoutLimit(timeout) : !isFieldOf(timeout, "int")) {
            return reject("timeout in @HafTarget should be a numeric value of [0, 7200] or a int variable in the class");
        }
        // Names in to() and from() are checked alike, and the first that is neither a parameter
        // nor a field is reported.
        for (String[] names : new String[][]{targetInfo.offloadInfo.annotation.to(), targetInfo.offloadInfo.annotation.from()}) {
            for (String name : names) {
                if (targetInfo.findVariable(name) == null) {
                    return reject(name + " in to() or from() of @HafTarget should be a parameter or a variable in the class");
                }
            }
        }
        return true;
    }

    private boolean isFieldOf(String name, String type) {
        JCTree.JCVariableDecl field = targetInfo.fields.get(name);
        // Compares the type's printed form, so "int" does not match an Integer field and
        // "java.lang.String" must match exactly.
        return field != null && field.sym.type.toString().equals(type);
    }

    private boolean reject(String message) {
        // Reports on the element, which fails the compilation, and returns false so isEligible can
        // return the result directly.
        logger.error(targetInfo.element, message);
        return false;
    }
}
