package com.veldeza.common.dto.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Extra steps run, in order, on a DTO after the plain mapping from its source.
 */
public class MapperEnrichments<S, D> {

    private final List<BiConsumer<S, D>> enrichments = new ArrayList<>();

    /**
     * Returns this for chaining. Steps run in the order they were added.
     */
    public MapperEnrichments<S, D> add(BiConsumer<S, D> enrichment) {
        enrichments.add(enrichment);
        return this;
    }

    public void apply(S source, D destination) {
        // An exception in one step skips the later ones.
        enrichments.forEach(e -> e.accept(source, destination));
    }
}
