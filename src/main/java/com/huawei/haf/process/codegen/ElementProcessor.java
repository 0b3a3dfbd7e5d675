package com.huawei.haf.process.codegen;

import com.huawei.haf.process.GeneratedSink;

import javax.lang.model.element.Element;

/**
 * Represents a processor to modify the AST for some Haf types.
 */
public interface ElementProcessor {

    /**
     * Process the given Haf type.
     *
     * @param element the Haf type to process
     * @param generated records the generated information
     */
    void process(Element element, GeneratedSink generated);

}
