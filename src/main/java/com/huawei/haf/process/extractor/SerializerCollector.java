/*
 * Reads the serializer pairs attached to an element, both from single HafSerializer annotations
 * and from the array held by a HafSerializers container, in annotation order. An annotation
 * becomes a SerializerEntry of the two type names only when its clazz and serializer members are
 * both class literals. Incomplete annotations are dropped without a message. Only javac's
 * Attribute.Compound mirrors are read, so the code depends on running inside javac.
 */
package com.huawei.haf.process.extractor;

import com.huawei.haf.annotations.HafSerializer;
import com.huawei.haf.annotations.HafSerializers;
import com.sun.tools.javac.code.Attribute;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;

import com.huawei.haf.process.model.SerializerEntry;

/**
 * 获取{@link HafSerializer}的标注信息.
 */
public final class SerializerCollector implements Extractor {

    private final Element element;

    public SerializerCollector(Element element) {
        this.element = element;
    }

    public final List<SerializerEntry> collectSerializers() {
        List<SerializerEntry> serializers = new ArrayList<>();
        for (AnnotationMirror mirror : this.element.getAnnotationMirrors()) {
            // Mirrors that are not javac compounds are skipped, because the raw member pairs read
            // below exist only there.
            if (!(mirror instanceof Attribute.Compound)) {
                continue;
            }
            Attribute.Compound compound = (Attribute.Compound) mirror;
            String annotationName = compound.getAnnotationType().toString();
            if (annotationName.equals(HafSerializer.class.getName())) {
                parseSerializer(compound).ifPresent(serializers::add);
            }
            if (annotationName.equals(HafSerializers.class.getName())) {
                // Takes the container's first written member as its array and skips the container
                // if that is not an array; @HafSerializers({@HafSerializer(...),
                // @HafSerializer(...)}) with two complete entries yields two SerializerEntry
                // objects.
                Attribute value = compound.getValue().values.get(0).snd;
                if (!(value instanceof Attribute.Array)) {
                    continue;
                }
                ((Attribute.Array) value).getValue().stream()
                        .filter(it -> it instanceof Attribute.Compound)
                        .map(it -> (Attribute.Compound) it)
                        .map(this::parseSerializer)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .forEach(serializers::add);
            }
        }
        return serializers;
    }

    private Optional<SerializerEntry> parseSerializer(Attribute.Compound compound) {
        String c = null;
        String s = null;
        for (final Pair<Symbol.MethodSymbol, Attribute> value : compound.values) {
            // compound.values holds only members written in the annotation, so a defaulted clazz
            // or serializer leaves its variable null and the annotation yields no entry.
            if ("clazz".equals(value.fst.name.toString()) && value.snd instanceof Attribute.Class) {
                c = ((Attribute.Class) value.snd).classType.toString();
            }
            if ("serializer".equals(value.fst.name.toString()) && value.snd instanceof Attribute.Class) {
                s = ((Attribute.Class) value.snd).classType.toString();
            }
        }

        if (c != null && s != null) {
            return Optional.of(new SerializerEntry(c, s));
        }
        return Optional.empty();
    }

    @Override
    public final Object collect() {
        return collectSerializers();
    }
}
