/*
 * Models one 138-character order line that is either parsed from text through DimoRow.read or
 * built from typed values and written out with toRow. The typed constructor formats the dates as
 * yyMMdd, the transfer timestamp as a date plus an HHmmss time, and the quantity as zero-padded
 * digits. toRow pads every field but the last with spaces, so its output has the layout that read
 * expects. Getters return trimmed text, except the quantity, which is parsed to an integer.
 */
package com.veldeza.supplier.dimo.model;

import com.google.common.base.Strings;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;

public class DasoftRow extends DimoRow {

    private static final LinkedHashMap<String, Integer> config = new LinkedHashMap<String, Integer>();

    static {
        // The first four fields take 20 characters in all, so the article block starts at offset
        // 20.
        config.put("dataImmissione", 6);
        config.put("dataUltimoAggiornamento", 6);
        config.put("codiceCliente", 6);
        config.put("codiceAgente", 2);

        config.put("codiceArticolo", 15);
        config.put("descrizioneArticolo", 25);
        config.put("note", 60);
        config.put("quantitaOrdinata", 4);
        config.put("segno", 1);
        config.put("flagRigaStampata", 1);

        // The transfer date and time occupy offsets 126 to 138. The time is the last field, so
        // toRow truncates it but never pads it.
        config.put("dataTrasferimento", 6);
        config.put("oraTrasferimento", 6);
    }

    private DimoField dataImmissione;
    private DimoField dataUltimoAggiornamento;
    private DimoField codiceCliente;
    private DimoField codiceAgente;
    private DimoField codiceArticolo;
    private DimoField descrizioneArticolo;
    private DimoField note;
    private DimoField quantitaOrdinata;
    private DimoField segno;
    private DimoField flagRigaStampata;
    private DimoField dataTrasferimento;
    private DimoField oraTrasferimento;

    public DasoftRow(String row) {
        read(row);
    }

    public DasoftRow(LocalDate dataImmissione, LocalDate dataUltimoAggiornamento, String codiceCliente, String codiceAgente,
            String codiceArticolo, String descrizioneArticolo, String note, Integer quantitaOrdinata, String segno,
            String flagRigaStampata, LocalDateTime dataOraTrasferimento) {

        // Both patterns give six two-digit characters to match the widths in the map, so the time
        // 14:30:05 becomes "143005".
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyMMdd");
        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HHmmss");

        this.dataImmissione = new DimoField(dataImmissione.format(dateFormatter));
        this.dataUltimoAggiornamento = new DimoField(dataUltimoAggiornamento.format(dateFormatter));;
        this.codiceCliente = new DimoField(codiceCliente);
        this.codiceAgente = new DimoField(codiceAgente);
        this.codiceArticolo = new DimoField(codiceArticolo);
        this.descrizioneArticolo = new DimoField(descrizioneArticolo);
        this.note = new DimoField(note);
        // Adds leading zeros up to four digits, so 7 becomes "0007". padStart never shortens, so
        // 12345 stays five digits and toRow later keeps only "1234".
        this.quantitaOrdinata = new DimoField(Strings.padStart(quantitaOrdinata + "", 4, '0'));
        this.segno = new DimoField(segno);
        this.flagRigaStampata = new DimoField(flagRigaStampata);
        // The date and the time come from the same LocalDateTime, so both slices describe one
        // instant.
        this.dataTrasferimento = new DimoField(dataOraTrasferimento.format(dateFormatter));
        this.oraTrasferimento = new DimoField(dataOraTrasferimento.format(timeFormatter));
    }

    @Override
    protected LinkedHashMap<String, Integer> getConfig() {
        return config;
    }

    public String getDataImmissione() {
        return dataImmissione.toString();
    }

    public String getDataUltimoAggiornamento() {
        return dataUltimoAggiornamento.toString();
    }

    public String getCodiceCliente() {
        return codiceCliente.toString();
    }

    public String getCodiceAgente() {
        return codiceAgente.toString();
    }

    public String getCodiceArticolo() {
        return codiceArticolo.toString();
    }

    public String getDescrizioneArticolo() {
        return descrizioneArticolo.toString();
    }

    public String getNote() {
        return note.toString();
    }

    public Integer getQuantitaOrdinata() {
        return quantitaOrdinata.toIntegerOrZero();
    }

    public String getSegno() {
        return segno.toString();
    }

    public String getFlagRigaStampata() {
        return flagRigaStampata.toString();
    }

    public String getDataTrasferimento() {
        return dataTrasferimento.toString();
    }

    public String getOraTrasferimento() {
        return oraTrasferimento.toString();
    }

}
