package com.veldeza.common.annotation;

/** Validation group used during declarative DTO validation for update operations. */
public interface OnUpdate {
}
