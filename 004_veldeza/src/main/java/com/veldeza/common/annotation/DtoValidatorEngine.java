/*
 * Validates a DTO by reflection: it reads each instance field declared on the DTO's class and
 * checks every annotation on it that has a registered validator and whose groups match the
 * context. Failures are collected as messages per field name, and validateOrThrow turns a
 * non-empty result into a DtoValidationException. The registry maps annotation types to validators
 * and starts with eight built-ins, of which only ExistsInDB uses the DAO. registerValidator and
 * unregisterValidator can change it afterwards.
 */
package com.veldeza.common.annotation;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.DtoValidationException;

import jakarta.validation.constraints.NotNull;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DtoValidatorEngine {

    /**
     * Keyed by exact annotation type. A later put for the same type replaces the earlier
     * validator, so registerValidator can override a built-in.
     */
    private final Map<Class<? extends Annotation>, FieldValidator<?>> registry = new HashMap<>();
    private final DtoValidationContext context;

    public DtoValidatorEngine(CompanyBaseDao companyBaseDao, DtoValidationContext context) {
        registry.put(NonBlank.class, new NonBlankValidator());
        registry.put(ValidLong.class, new ValidLongValidator());
        registry.put(NotNull.class, new NotNullValidator());
        registry.put(SafeHtml.class, new SafeHtmlValidator());
        registry.put(ValidUrl.class, new ValidUrlValidator());
        registry.put(ValidText.class, new ValidTextValidator());
        registry.put(ExistsInDB.class, new ExistsInDBValidator(companyBaseDao));
        registry.put(PositiveNumber.class, new PositiveNumberValidator());
        this.context = context;
    }

    public void registerValidator(Class<? extends Annotation> annotationClass, FieldValidator<?> validator) {
        registry.put(annotationClass, validator);
    }

    public void unregisterValidator(Class<? extends Annotation> annotationClass) {
        registry.remove(annotationClass);
    }

    public Map<String, List<String>> validate(Object dto) {
        Map<String, List<String>> errors = new HashMap<>();

        // getDeclaredFields returns only the fields declared on the DTO's own class, not inherited
        // ones.
        for (Field field : dto.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;

            field.setAccessible(true);
            Object value;
            try {
                value = field.get(dto);
            } catch (IllegalAccessException e) {
                continue;
            }

            for (Annotation annotation : field.getAnnotations()) {
                // The raw type lets the annotation be passed without a cast. Annotations with no
                // registered validator are ignored.
                FieldValidator validator = registry.get(annotation.annotationType());
                if (validator != null) {
                    // Example: an annotation with groups = OnUpdate.class shares no group with
                    // DtoValidationContext.creation() and is skipped. An annotation with no groups
                    // always runs.
                    Set<Class<?>> annotationGroups = extractGroups(annotation);
                    Set<Class<?>> activeGroups = context.getGroups();

                    // Validiamo se:
                    // 1. L'annotazione NON ha gruppi (annotationGroups.isEmpty()) -> Sempre valido
                    // 2. OPPURE almeno uno dei suoi gruppi è attivo nel Context ->
                    // annotationGroups.stream().anyMatch(...)
                    boolean shouldValidate = annotationGroups.isEmpty() ||
                            annotationGroups.stream().anyMatch(activeGroups::contains);

                    if (shouldValidate) {
                        boolean valid = validator.isValid(value, annotation, context);
                        if (!valid) {
                            // One list per field name, created on the first failure. Several
                            // failing annotations on one field add several messages, and the map
                            // stays empty when every check passes.
                            errors.computeIfAbsent(field.getName(), k -> new ArrayList<>())
                                    .add(validator.getMessage(annotation, value));
                        }
                    }
                }
            }
        }
        return errors;
    }

    // Validazione bloccante (Fail Fast)
    public void validateOrThrow(Object dto) {
        // Runs the same collection as validate, so the exception carries the complete per-field
        // error map, not just the first failure.
        Map<String, List<String>> errors = validate(dto);
        if (!errors.isEmpty()) {
            throw new DtoValidationException("DTO_VALIDATION", "sr_api", "Bad format", errors);
        }
    }

    /**
     * Looks up a no-argument groups() method reflectively, so any annotation type that declares
     * one can be group-restricted. Other failures, such as an invocation error or a duplicate
     * group that Set.of rejects, are wrapped in a RuntimeException.
     */
    @SuppressWarnings("unchecked")
    private Set<Class<?>> extractGroups(Annotation annotation) {
        try {
            // Cerchiamo il metodo "groups" su qualsiasi tipo di annotazione
            Method groupsMethod = annotation.annotationType().getMethod("groups");
            Class<?>[] groups = (Class<?>[]) groupsMethod.invoke(annotation);
            return Set.of(groups);
        } catch (NoSuchMethodException e) {
            // Se l'annotazione non ha il metodo groups(),
            // restituiamo un set vuoto.
            // La logica sopra gestirà questo caso validando sempre.
            return Set.of();
        } catch (Exception e) {
            throw new RuntimeException("Error extracting groups from annotation", e);
        }
    }

}
