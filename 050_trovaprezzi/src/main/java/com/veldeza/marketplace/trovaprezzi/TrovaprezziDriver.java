package com.veldeza.marketplace.trovaprezzi;

import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.comparator.ComparatorDriver;
import com.veldeza.marketplace.comparator.ComparatorFileConfg;

/**
 * Trovaprezzi feed: the base comparator row (21 columns, SKU in column 4), fields separated by "|"
 * and every record closed by "<endrecord>".
 */
public class TrovaprezziDriver extends ComparatorDriver {

    public TrovaprezziDriver(CredentialBundle credentialBundle) throws Exception {
        // The SKU index is zero-based: 4 is Codice, the fifth header. The separators and header
        // must match the file byte for byte, as the test expects.
        super(credentialBundle, new ComparatorFileConfg.Builder()
                .withFeedLineSep("<endrecord>")
                .withFeedFieldSep("|")
                .withSkuColIdx(4)
                .withFeedHeadersLine("Nome|Marca|Descrizione|Prezzo|Codice|Link|Disponibilita|Categorie|Immagine|Spese di spedizione"
                        + "|Codice produttore|EAN|Immagine2|Immagine3|Immagine4|Immagine5|Immagine6|Immagine7|Immagine8|Immagine9|ISBN")
                .build());
    }
}
