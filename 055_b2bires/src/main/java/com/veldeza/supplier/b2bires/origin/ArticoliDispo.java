/*
 * Immutable record of one article's stock count and price in a canale, built by
 * translateArticoliDispo from columns 0, 1 and 3 of a csv row and written by the stock-and-price
 * export as pipe-separated lines.
 */
package com.veldeza.supplier.b2bires.origin;

import java.math.BigDecimal;

public class ArticoliDispo 
{
  private final String canale;
  private final String codiceArticolo;
  private final int disponibilita;
  private final BigDecimal prezzo;
  
  public ArticoliDispo(String canale, String codiceArticolo, int disponibilita, BigDecimal prezzo) {
    this.canale = canale;
    this.codiceArticolo = codiceArticolo;
    this.disponibilita = disponibilita;
    this.prezzo = prezzo;
  }

  public String getCanale() {
    return canale;
  }

  public String getCodiceArticolo() {
    return codiceArticolo;
  }

  public int getDisponibilita() {
    return disponibilita;
  }

  public BigDecimal getPrezzo() {
    return prezzo;
  }
  
  
}
