package com.veldeza.common.annotation;

/** Validation group used during declarative DTO validation for create operations. */
public interface OnCreate {
}
