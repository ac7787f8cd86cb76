/*
 * Immutable pair of resource and optional level; toString delegates to
 * SroApiScopeResourceEnum.buildScope and passes a null level through for resources without levels.
 */
package com.veldeza.common.sro_api;

import com.veldeza.common.sro_api.enums.SroApiScopeLevelEnum;
import com.veldeza.common.sro_api.enums.SroApiScopeResourceEnum;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class SroApiScope {
    private final SroApiScopeResourceEnum resource;
    private final SroApiScopeLevelEnum level;

    @Override
    public String toString() {
        return SroApiScopeResourceEnum.buildScope(resource, level);
    }
}
