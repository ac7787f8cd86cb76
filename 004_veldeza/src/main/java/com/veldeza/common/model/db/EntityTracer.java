package com.veldeza.common.model.db;

/**
 * Interface applicabile all'entità che si vuole tracciare
 * 
 * @param <T> tipo dell'entità tracciata
 */
public interface EntityTracer<T> {

    /**
     * Traccia le modifiche tra lo stato precedente e quello successivo
     * dell'entità
     *
     * @param entityBefore l'oggetto nel momento pre-persist o pre-remove
     * @param entityAfter l'oggetto nel momento pre-update o dopo un pre-persist
     */
    public void traceEntityChanges(T entityBefore, T entityAfter);

    /**
     * Restituisce in formato testuale la traccia appena generata.
     *
     * @return la traccia come stringa
     */
    public String toTrace();

    /**
     * Dice quale classe sta tracciando
     *
     * @return la classe tracciata
     */
    public Class<?> getDbClass();
}
