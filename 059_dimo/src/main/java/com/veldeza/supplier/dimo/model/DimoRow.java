/*
 * Base for fixed-width records. Each subclass supplies an ordered map of field name to width. read
 * slices a line into consecutive DimoField values, and toRow writes them back in the same order.
 * Fields are reached by reflection on the subclass, so every map key must match a declared
 * DimoField name, or the lookup fails and is rethrown as a RuntimeException.
 */
package com.veldeza.supplier.dimo.model;

import com.google.common.base.Strings;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;

public abstract class DimoRow {

    /**
     * Keeps a slice exactly as read, spaces included, so writing it back preserves the padding,
     * while the accessors trim.
     */
    static class DimoField {

        private String value;

        DimoField(String value) {
            if (value == null) {
                this.value = "";
            } else {
                this.value = value;
            }
        }

        public String getRawValue() {
            return value;
        }

        public String toString() {
            return value.trim();
        }

        /**
         * Treats the digits as cents: "00000012345" becomes 123.45 and a blank slice becomes 0.00.
         * Text that does not parse throws NumberFormatException.
         */
        public BigDecimal toBigDecimal() {
            if (value.trim().isEmpty()) {
                return BigDecimal.valueOf(0, 2);
            }

            // Surrounding padding is trimmed before parsing.
            return new BigDecimal(value.trim()).movePointLeft(2).setScale(2);
        }

        public Integer toIntegerOrZero() {
            if (value.isEmpty()) {
                return 0;
            }

            try {
                // Padding is trimmed; non-numeric values fall back to 0.
                return Integer.valueOf(value.trim());
            } catch (NumberFormatException nfe) {
                return 0;
            }
        }

    }

    protected abstract LinkedHashMap<String, Integer> getConfig();

    public String toRow() {
        StringBuilder sb = new StringBuilder();
        toRow(sb);
        return sb.toString();
    }
    
    public void toRow(StringBuilder sb) {
        // The cast selects the Appendable overload. Without it this call would resolve to the same
        // method and recurse forever.
        toRow(Appendable.class.cast(sb));
    }

    public void toRow(Appendable sb) {
        int i = 0;
        for (Map.Entry<String, Integer> e : getConfig().entrySet()) {
            String k = e.getKey();
            Integer range = e.getValue();
            try {
                DimoField dimoField = DimoField.class.cast(FieldUtils.getField(getClass(), k, true).get(this));
                // ++i reaches the map size only on the final entry, which write then emits without
                // padding.
                write(sb, dimoField, range, ++i == getConfig().size());
            } catch (Exception ex) {
                throw new RuntimeException("Exception during property read of " + k, ex);
            }
        }

    }

    protected void read(String row) {
        int start = 0;
        for (Map.Entry<String, Integer> e : getConfig().entrySet()) {
            String k = e.getKey();
            Integer range = e.getValue();
            try {
                int beginIndex = start;
                // Each slice ends at start plus width or at the row end, whichever comes first, so
                // row "ABCDEF" with widths 4 and 4 gives "ABCD" and then "EF".
                int endIndex = Math.min(row.length(), start + range);
                start = endIndex;
                Field f = FieldUtils.getField(getClass(), k, true);
                // A field that begins at or past the row end gets an empty value, so after read
                // every configured field is set and the getters never see null.
                if (beginIndex >= row.length()) {
                    f.set(this, new DimoField(""));
                } else {
                    String value = row.substring(beginIndex, endIndex);
                    f.set(this, new DimoField(value));
                }
            } catch (Exception ex) {
                throw new RuntimeException("Exception during property write of " + k + " for row " + row, ex);
            }
        }
    }

    private void write(Appendable sb, DimoField v, Integer range, boolean last) throws IOException {
        String s;
        // A field that was never assigned is written as spaces of its width, or as nothing if it
        // is last.
        if (v == null) {
            s = "";
        } else {
            s = v.getRawValue();
        }

        int size = range;

        // the last field is not padded, only truncated
        if (last) {
            sb.append(s.substring(0, Math.min(s.length(), size)));
        } else {
            // Pads short values with spaces and cuts long ones to the width, so "AB" at width 4
            // becomes "AB  ".
            String sPad = Strings.padEnd(s, size, ' ');
            sb.append(sPad.substring(0, Math.min(sPad.length(), size)));
        }

    }

}
