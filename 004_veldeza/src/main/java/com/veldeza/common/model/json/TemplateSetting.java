/*
 * Entity holding one HTML template string. parse reads it from a JSON node's "template" field
 * through the inherited parseString helper, and dummyValues fills in a sample page.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;

public class TemplateSetting extends ParsedEntity {

	/**
	 * Package-private, so classes in this package can read or write it directly as well as through
	 * the accessors.
	 */
	String template;

	public TemplateSetting() {
	}

	public TemplateSetting(JsonNode definition) {
		super(definition);
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	@Override
	public void parse(JsonNode n) {
		// A null node is rejected with a RuntimeException, so template is never silently left as
		// it was.
		if (null != n) {
			this.template = parseString(n, "template");
		} else
			throw new RuntimeException("Input json node can't be null");

	}

	public void dummyValues() {
		// Tokens wrapped in # marks, such as #Title#, #SKU#, #Image1# and #Description#, are kept
		// as literal text; nothing in this class replaces them.
		this.template = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"><html><head></head><body><p align=\"center\"></p><p align=\"center\">&nbsp;</p><p align=\"center\"><span style=\"font-size: 16pt; line-height: 115%; font-family: &quot;Verdana&quot;,&quot;sans-serif&quot;;\"><strong>#Title#</strong></span></p><center><img src=\"#Image1#\" alt=\"\"  > \t</center>    <p><br><big style=\"font-weight: bold;\">CODICE ARTICOLO: [#SKU#]</big></p><p><big style=\"font-weight: bold;\">DESCRIZIONE ARTICOLO</big></p><p><span style=\"font-size: 14pt; line-height: 115%; font-family: &quot;Verdana&quot;,&quot;sans-serif&quot;;\">#Description#  <o:p></o:p></span></p><p align=\"center\"></p><pre style=\"margin-bottom: 0px;\" class=\"standard1\"><font face=\"Verdana\"><pre style=\"margin-bottom: 0px;\" class=\"standard1\"><font face=\"Verdana\"><pre style=\"margin-bottom: 0px;\" class=\"standard1\"><font face=\"Verdana\"><div align=\"center\"><font color=\"#8b0000\" face=\"Verdana\"><strong></strong></font>&nbsp;</div></font></pre></font></pre></font></pre><center><p></p></center><div align=\"center\"></body></html>";
	}

}
