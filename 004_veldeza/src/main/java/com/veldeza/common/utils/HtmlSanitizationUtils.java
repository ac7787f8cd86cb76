/*
 * Checks user-supplied HTML against a jsoup Safelist and strips disallowed markup. isHtmlSafe
 * first rejects a fixed set of tags found by regex. It then turns whitespace entities into spaces,
 * cleans the text, and accepts it only when the original and cleaned versions re-serialise to
 * identical body HTML, meaning cleaning removed nothing. validateOrThrow turns a failed check into
 * an IllegalArgumentException, listing the element names that cleaning dropped, as found by
 * getInvalidTags.
 */
package com.veldeza.common.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.safety.Safelist;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public class HtmlSanitizationUtils {

    /**
     * Extends jsoup's relaxed preset; the ":all" entry allows style and class on every permitted
     * tag, and http and https are added as accepted protocols for img src and a href.
     */
    private static final Safelist SAFE_HTML_WHITELIST = Safelist.relaxed()
        // Tag comuni
        .addTags("img", "h1", "h2", "h3", "h4", "h5", "h6",
                 "table", "thead", "tbody", "tfoot", "tr", "td", "th",
                 "div", "span", "p", "strong", "em", "br", "ul", "ol", "li")

        // Attributi comuni
        .addAttributes("img", "src", "alt", "title", "style")
        .addAttributes("a", "href", "title", "style", "class")
        .addAttributes("div", "style", "class")
        .addAttributes("span", "style", "class")
        .addAttributes("table", "style", "border", "cellpadding", "cellspacing")
        .addAttributes("td", "style")
        .addAttributes("th", "style")
        .addAttributes("p", "style")
        .addAttributes(":all", "style", "class") // globale per style/class

        // Protocolli ammessi
        .addProtocols("img", "src", "http", "https")
        .addProtocols("a", "href", "http", "https");
    /**
     * Matches any opening or closing tag with these names, case-insensitively and with optional
     * whitespace after "<" or "/", so "< /SCRIPT >" also matches.
     */
    private static final Pattern DANGEROUS_TAGS = Pattern.compile("(?i)<\\s*/?\\s*(script|svg|math|iframe|object|embed)[^>]*>");
    /**
     * Matches the three hex character references and &nbsp; in any letter case.
     */
    private static final Pattern WHITESPACE_ENTITIES = Pattern.compile("&#x(0d|0a|09);|&nbsp;", Pattern.CASE_INSENSITIVE);

    /**
     * The returned string is jsoup's serialised body content holding only the allowed tags,
     * attributes and protocols.
     */
    public static String sanitize(String html) {
        return Jsoup.clean(html, SAFE_HTML_WHITELIST);
    }

    /**
     * Null or blank input counts as safe, so optional fields pass without parsing.
     */
    public static boolean isHtmlSafe(String rawHtml) {
        if (rawHtml == null || rawHtml.trim().isEmpty()) {
            return true;
        }

        // Rifiuta l'HTML se contiene tag pericolosi
        if (DANGEROUS_TAGS.matcher(rawHtml).find()) {
            // Rejected at once; the regex catches these tags even where cleaning alone might leave
            // text that compares equal.
            return false;
        }

        // Sostituisce con uno spazio le entità di whitespace (&#xd;, &#xa;, &#x9;, &nbsp;)
        String normalized = WHITESPACE_ENTITIES.matcher(rawHtml).replaceAll(" ");

        // Applica Jsoup cleaning
        String sanitized = sanitize(normalized);

        // Confronta la struttura originale con quella ripulita
        return areHtmlStructuresEquivalent(normalized, sanitized);
    }

    private static String normalizeHtml(String html) {
        return html
            .replaceAll(">\\s+<", "><")     // rimuove spazi tra tag
            .replaceAll("\\s{2,}", " ")     // comprime spazi multipli
            .replaceAll("\\n|\\r|\\t", "")  // rimuove a capo/tab
            .trim();
    }

    /**
     * Both strings are parsed and re-serialised rather than compared directly, so quoting, spacing
     * or entity differences in the raw input do not cause a mismatch. For example, "<p
     * onclick=x>a</p>" is cleaned to "<p>a</p>", the bodies differ and the result is false.
     */
    private static boolean areHtmlStructuresEquivalent(String html1, String html2) {
        Document doc1 = Jsoup.parseBodyFragment(html1);
        Document doc2 = Jsoup.parseBodyFragment(html2);
        return doc1.body().html().equals(doc2.body().html());
    }

    public static void validateOrThrow(String rawHtml, String fieldName) {
        if (!isHtmlSafe(rawHtml)) {
            // Runs on the raw, unnormalised text; the set is empty when only an attribute or
            // protocol was removed, and the message then has no tag list.
            Set<String> invalidTags = getInvalidTags(rawHtml);
            String extraInfo = invalidTags.isEmpty() ? "" : " Tag non ammessi: " + invalidTags;
            throw new IllegalArgumentException("Contenuto HTML non valido nel campo '" + fieldName + "'. Sono ammessi solo tag sicuri." + extraInfo);
        }
    }

    /**
     * Set difference of tag names before and after cleaning: "<p><script>x</script></p>" gives
     * {script}. The body element itself is in both sets and cancels out.
     */
    public static Set<String> getInvalidTags(String rawHtml) {
        Set<String> originalTags = extractTags(rawHtml);
        Set<String> sanitizedTags = extractTags(sanitize(rawHtml));
        originalTags.removeAll(sanitizedTags);
        return originalTags;
    }
    private static Set<String> extractTags(String html) {
        final Set<String> tags = new HashSet<>();
        Document doc = Jsoup.parseBodyFragment(html);
        // The traversal visits doc.body() itself as well as every descendant element, adding each
        // name once.
        NodeTraversor.traverse(new NodeVisitor() {
            @Override
            public void head(Node node, int depth) {
                if (node instanceof Element) {
                    Element el = (Element) node;
                    tags.add(el.tagName());
                }
            }

            @Override
            public void tail(Node node, int depth) {
                // no-op
            }
        }, doc.body());
        return tags;
    }
}
