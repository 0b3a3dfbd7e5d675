/*
 * Maps an annotation's canonical name to the processor that handles it, with one processor each
 * built for HafTarget, HafService, HafServerMain and HafCall from the given environment and round.
 * Callers look up the processor for the annotation type they are handling.
 */
package com.huawei.haf.process.codegen;

import com.huawei.haf.annotations.HafCall;
import com.huawei.haf.annotations.HafServerMain;
import com.huawei.haf.annotations.HafService;
import com.huawei.haf.annotations.HafTarget;
import com.huawei.haf.process.MessageReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.TypeElement;

/**
 * A map from annotation type name to ElementProcessor.
 */
public final class ProcessorRegistry {

    /**
     * Values for the four registered names are always present Optionals; other keys fall back to
     * an empty Optional in findProcessor.
     */
    public final Map<String, Optional<ElementProcessor>> processors;

    public ProcessorRegistry(ProcessingEnvironment env,
                             RoundEnvironment roundEnv,
                             MessageReporter logger) {
        processors = new HashMap<>();

        // The HafTarget processor reads the round's annotated elements when it is built, so each
        // registry is tied to one round.
        processors.put(HafTarget.class.getCanonicalName(),
                       Optional.of(new HafTargetProcessor(env, roundEnv, logger)));
        processors.put(HafService.class.getCanonicalName(),
                       Optional.of(new CodecMethodGenerator(env, logger)));
        processors.put(HafServerMain.class.getCanonicalName(),
                       Optional.of(new BodyWrapGenerator(env, logger)));
        processors.put(HafCall.class.getCanonicalName(),
                       Optional.of(new HafCallGenerator(env, logger)));
    }

    /**
     * Looks up by the annotation's qualified name, so an unregistered annotation type yields an
     * empty Optional rather than null.
     */
    public Optional<ElementProcessor> findProcessor(TypeElement te) {
        CharSequence key = te.getQualifiedName();
        return processors.getOrDefault(key.toString(), Optional.empty());
    }
}
