/*
 * Lists hazard statement codes as enum constants, grouped as physical, health and environmental H
 * codes and then EUH codes, each carrying its code text as its value. For the H constants the
 * constant name equals that text, so Jackson's default mapping by name already reads and writes
 * the code. The EUH constants need explicit JSON names because their text contains a space.
 */
package com.veldeza.common.gpsr;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Hazardous warning statements
 */

public enum HazmatStatement {
    /*physical hazards*/
    H200("H200"),
    H201("H201"),
    H202("H202"),
    H203("H203"),
    H204("H204"),
    H205("H205"),
    H220("H220"),
    H221("H221"),
    H222("H222"),
    H223("H223"),
    H224("H224"),
    H225("H225"),
    H226("H226"),
    H228("H228"),
    H240("H240"),
    H241("H241"),
    H242("H242"),
    H250("H250"),
    H251("H251"),
    H252("H252"),
    H260("H260"),
    H261("H261"),
    H270("H270"),
    H271("H271"),
    H272("H272"),
    H280("H280"),
    H281("H281"),
    H290("H290"),
    /*Health hazards*/
    H300("H300"),
    H301("H301"),
    H302("H302"),
    H304("H304"),
    H310("H310"),
    H311("H311"),
    H312("H312"),
    H314("H314"),
    H315("H315"),
    H317("H317"),
    H318("H318"),
    H319("H319"),
    H330("H330"),
    H331("H331"),
    H332("H332"),
    H334("H334"),
    H335("H335"),
    H336("H336"),
    H340("H340"),
    H341("H341"),
    H350("H350"),
    H351("H351"),
    H360("H360"),
    H361("H361"),
    H362("H362"),
    H370("H370"),
    H371("H371"),
    H372("H372"),
    H373("H373"),
    /*Environmental hazards*/
    H400("H400"),
    H410("H410"),
    H411("H411"),
    H412("H412"),
    H413("H413"),
    /* hazardous warning statements */
    @JsonProperty("EUH 201") EUH_201("EUH 201"),
    @JsonProperty("EUH 201A") EUH_201A("EUH 201A"),
    @JsonProperty("EUH 202") EUH_202("EUH 202"),
    @JsonProperty("EUH 203") EUH_203("EUH 203"),
    @JsonProperty("EUH 204") EUH_204("EUH 204"),
    @JsonProperty("EUH 205") EUH_205("EUH 205"),
    @JsonProperty("EUH 206") EUH_206("EUH 206"),
    @JsonProperty("EUH 207") EUH_207("EUH 207"),
    @JsonProperty("EUH 209") EUH_209("EUH 209"),
    @JsonProperty("EUH 209A") EUH_209A("EUH 209A"),
    @JsonProperty("EUH 210") EUH_210("EUH 210"),
    @JsonProperty("EUH 401") EUH_401("EUH 401");


    /**
     * Code text as written in JSON and shown to users, set once by the constructor.
     */
    private String value;

    HazmatStatement(String value) {
        this.value = value;
    }

    /**
     * Returns the code with its original spacing, for example "EUH 209A" for EUH_209A, where
     * name() would give the underscore form.
     */
    public String getValue() {
        return value;
    }

}
