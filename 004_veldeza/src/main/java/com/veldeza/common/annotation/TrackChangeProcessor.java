package com.veldeza.common.annotation;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackChangeProcessor {

    private static final Logger logger = LoggerFactory.getLogger(TrackChangeProcessor.class);

    public static Map<String, Object[]> trackChanges(Object oldObj, Object newObj) throws IllegalAccessException {
        Map<String, Object[]> changes = new HashMap<>();
        // Fields are read using oldObj's class, so newObj must be the same class or a subclass, or
        // field.get fails and that field is only logged.
        Class<?> clazz = oldObj.getClass();

        // 1. Raccolta dei campi da tracciare (Logica Normalizzata)
        Set<String> trackedFields = new HashSet<>();

        // Caso A: Annotazione a livello di Classe (definisce la lista completa)
        TrackFields classAnnotation = clazz.getAnnotation(TrackFields.class);
        // A class-level annotation overrides every field-level one. Its entries are used as given,
        // with no field-name prefix.
        if (classAnnotation != null) {
            trackedFields.addAll(Arrays.asList(classAnnotation.fields()));
        } else {
            // Caso B: Annotazione a livello di Campo
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(TrackFields.class)) {
                    TrackFields fieldAnnotation = field.getAnnotation(TrackFields.class);
                    String[] subFields = fieldAnnotation.fields();

                    // subFields is never null here because the annotation defaults to an empty
                    // array; an empty array tracks the whole field.
                    if (subFields != null && subFields.length > 0) {
                        // Se specifichi ["typologyName"], diventa "currentTypology.typologyName"
                        // Il primo token (nome del campo) viene ignorato da resolvePath.
                        Arrays.stream(subFields).forEach(sf -> trackedFields.add(field.getName() + "." + sf));
                    } else {
                        trackedFields.add(field.getName());
                    }
                }
            }
        }

        // 2. Confronto valori
        for (String trackedField : trackedFields) {
            // Estraiamo la radice per il Reflection API, ma
            // conserviamo il path completo per Jackson
            String[] path = trackedField.split("\\.");
            // The first path token must be a field declared directly on the class; otherwise the
            // error is logged and the field is skipped.
            String fieldName = path[0];

            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);

                Object oldValue = field.get(oldObj);
                Object newValue = field.get(newObj);

                // Passiamo l'intero trackedField (es. "currentTypology.typologyName") o solo il
                // nome se è a livello classe
                Object oldFieldValue = resolvePath(oldValue, trackedField);
                Object newFieldValue = resolvePath(newValue, trackedField);

                // Confronto sicuro
                if ((oldFieldValue == null && newFieldValue != null) ||
                        (oldFieldValue != null && !compareObject(oldFieldValue, newFieldValue, field.getType()))) {
                    changes.put(trackedField, new Object[] { oldFieldValue, newFieldValue });
                }
            } catch (Exception e) {
                // Errors are logged and that field is skipped, so one bad path does not stop
                // tracking of the others.
                logger.error("Field not found: " + trackedField, e);
            }
        }
        return changes;
    }

    // Funzione per risolvere il path nei nodi
    private static Object resolvePath(Object obj, String path) throws Exception {
        if (obj == null || path.isEmpty()) {
            return null;
        }
        String[] parts = path.split("\\.");
        // A plain field name with no dots returns the whole field value.
        if (parts.length == 1)
            return obj;

        // Dotted paths resolve only inside Jackson JsonNode values; any other type gives null on
        // both sides, so it never reports a change.
        if (obj instanceof JsonNode current) {
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i];
                if (current == null)
                    return null;
                // Usiamo .get() di JsonNode (non .path) per avere null se manca.
                current = current.get(part);
            }
            return current;
        }
        return null; // Non supportiamo altri tipi
    }

    private static boolean compareObject(Object oldFieldValue, Object newFieldValue, Class<?> clazz) {
        // The declared field type decides this, so a Date field is compared by epoch millis rather
        // than by equals.
        if (clazz.equals(Date.class)) {
            return compareDate(oldFieldValue, newFieldValue);
        }
        return oldFieldValue.equals(newFieldValue);
    }

    private static boolean compareDate(Object d1, Object d2) {
        if (d1 == d2)
            return true;
        if ((d1 == null) || (d2 == null))
            return false;

        if ((d1 instanceof Date) && (d2 instanceof Date)) {
            return ((Date) d1).getTime() == ((Date) d2).getTime();
        }
        return false;
    }
}
