package com.huawei.haf.process;

import javax.annotation.processing.Messager;
import javax.lang.model.element.Element;
import javax.tools.Diagnostic;

/**
 * Reports the processor's errors through javac's Messager, so they fail the compilation.
 */
public final class MessageReporter {
    private final Messager messager;

    public MessageReporter(Messager messager) {
        this.messager = messager;
    }

    /**
     * No element, so javac shows the error without a source position.
     */
    public void e(String message) {
        messager.printMessage(Diagnostic.Kind.ERROR, message);
    }

    /**
     * Points the error at the element, so javac shows its file and line.
     */
    public void error(Element element, String message) {
        messager.printMessage(Diagnostic.Kind.ERROR, message, element);
    }
}
