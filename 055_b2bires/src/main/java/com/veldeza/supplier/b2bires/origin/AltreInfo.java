/*
 * Immutable holder of one article's image URL with its canale and codice articolo, built by
 * translateAltreInfo and looked up by codice articolo to fill the immagine column.
 */
package com.veldeza.supplier.b2bires.origin;

public class AltreInfo {
  private final String canale;
  private final String codiceArticolo;
  private final String urlImmagine;
  
  public AltreInfo(String canale, String codiceArticolo, String urlImmagine) {
    this.canale = canale;
    this.codiceArticolo = codiceArticolo;
    this.urlImmagine = urlImmagine;
  }

  public String getCanale() {
    return canale;
  }

  public String getCodiceArticolo() {
    return codiceArticolo;
  }

  public String getUrlImmagine() {
    return urlImmagine;
  }  
}
