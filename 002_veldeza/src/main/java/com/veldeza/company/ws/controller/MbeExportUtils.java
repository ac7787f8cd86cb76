/*
 * Maps a country's ISO2 code and an optional postcode to an MBE sottozona id string for export.
 * mapCapValueToSottozona is the entry point. It checks the raw arguments, upper-cases the country
 * code and looks up a function in mapSottozona, which the static initializer fills and nothing
 * else in the class writes to. Most entries return a fixed id and ignore the postcode. IT, ES, PT,
 * GB and RU route to the build*Cap methods, which parse or prefix-match the postcode; the GB one
 * also consults three sets of outward codes. Bad or missing input yields an empty string or the
 * country's fallback id rather than an exception.
 */
package com.veldeza.company.ws.controller;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MbeExportUtils {
	private static final Logger logger = LoggerFactory.getLogger(MbeExportUtils.class);
	/**
	 * Sottozona ids returned by the postcode-dependent builders. Each such country has a fallback
	 * (a RESTO constant, or UK_ENGLAND for GB) that is returned when no narrower range or prefix
	 * matches.
	 */
	private static final String IT_SICILIA_SARDEGNA_CALABRIA = "124";
	private static final String IT_RESTO = "125";
	private static final String SPANISH_RESTO = "213";
	private static final String SPANISH_CEUTA = "43";
	private static final String SPANISH_MELILLA = "156";
	private static final String SPANISH_CANARIE = "108";
	private static final String PORTUGAL_RESTO = "189";
	private static final String PORTUGAL_MADEIRA = "145";
	private static final String PORTUGAL_AZZORE = "16";
	private static final String UK_SCOTLAND = "203";
	private static final String UK_WALLES = "73";
	private static final String UK_NORTHERNIRELAND = "104";
	private static final String UK_ENGLAND = "101";
	private static final String RU_RESTO = "197";
	private static final String RU_MOSCOW = "196";
	// Country ISO2 code -> function producing the MBE sottozona id from the optional postcode
	private static Map<String, Function<Optional<String>, String>> mapSottozona = new HashMap<>();
	static {
		// Fixed-id entries ignore their argument, so an empty Optional and any postcode give the
		// same id. A repeated key would make the later put replace the earlier one without
		// warning.
		mapSottozona.put("SM", i -> {
			return "202";
		});
		mapSottozona.put("VA", i -> {
			return "265";
		});
		// Only these five countries look at the postcode. They receive the Optional built in
		// mapCapValueToSottozona, which is empty when the postcode was null or not a String.
		mapSottozona.put("IT", MbeExportUtils::buildItalianCap);
		mapSottozona.put("ES", MbeExportUtils::buildSpanishCap);
		mapSottozona.put("PT", MbeExportUtils::buildPortugalCap);
		mapSottozona.put("GB", MbeExportUtils::buildUnitedKingdocCap);
		mapSottozona.put("RU", MbeExportUtils::buildRussianCap);
		// From here on each entry is a constant id. The lookup upper-cases the requested code, so
		// keys must stay uppercase here to be reachable at all.
		mapSottozona.put("AF", i -> {
			return "1";
		});
		mapSottozona.put("AL", i -> {
			return "2";
		});
		mapSottozona.put("DZ", i -> {
			return "3";
		});
		mapSottozona.put("AD", i -> {
			return "4";
		});
		mapSottozona.put("AO", i -> {
			return "5";
		});
		mapSottozona.put("AI", i -> {
			return "6";
		});
		mapSottozona.put("AG", i -> {
			return "7";
		});
		mapSottozona.put("AN", i -> {
			return "8";
		});
		mapSottozona.put("SA", i -> {
			return "9";
		});
		mapSottozona.put("AR", i -> {
			return "10";
		});
		mapSottozona.put("AM", i -> {
			return "11";
		});
		mapSottozona.put("AW", i -> {
			return "12";
		});
		mapSottozona.put("AU", i -> {
			return "13";
		});
		mapSottozona.put("AT", i -> {
			return "14";
		});
		mapSottozona.put("AZ", i -> {
			return "15";
		});
		mapSottozona.put("BS", i -> {
			return "17";
		});
		mapSottozona.put("BH", i -> {
			return "18";
		});
		mapSottozona.put("BD", i -> {
			return "19";
		});
		mapSottozona.put("BB", i -> {
			return "20";
		});
		mapSottozona.put("BE", i -> {
			return "22";
		});
		mapSottozona.put("BZ", i -> {
			return "23";
		});
		mapSottozona.put("BJ", i -> {
			return "24";
		});
		mapSottozona.put("BM", i -> {
			return "25";
		});
		mapSottozona.put("BY", i -> {
			return "26";
		});
		mapSottozona.put("BO", i -> {
			return "27";
		});
		mapSottozona.put("BA", i -> {
			return "29";
		});
		mapSottozona.put("BW", i -> {
			return "30";
		});
		mapSottozona.put("BR", i -> {
			return "31";
		});
		mapSottozona.put("BN", i -> {
			return "32";
		});
		mapSottozona.put("BG", i -> {
			return "33";
		});
		mapSottozona.put("BF", i -> {
			return "34";
		});
		mapSottozona.put("BI", i -> {
			return "35";
		});
		mapSottozona.put("BT", i -> {
			return "36";
		});
		mapSottozona.put("KH", i -> {
			return "37";
		});
		mapSottozona.put("CM", i -> {
			return "38";
		});
		mapSottozona.put("CZ", i -> {
			return "41";
		});
		mapSottozona.put("CF", i -> {
			return "42";
		});
		mapSottozona.put("TD", i -> {
			return "44";
		});
		mapSottozona.put("CL", i -> {
			return "45";
		});
		mapSottozona.put("CN", i -> {
			return "46";
		});
		mapSottozona.put("CY", i -> {
			return "47";
		});
		mapSottozona.put("CO", i -> {
			return "48";
		});
		mapSottozona.put("CG", i -> {
			return "49";
		});
		mapSottozona.put("CD", i -> {
			return "50";
		});
		mapSottozona.put("KR", i -> {
			return "51";
		});
		mapSottozona.put("CI", i -> {
			return "52";
		});
		mapSottozona.put("CR", i -> {
			return "53";
		});
		mapSottozona.put("HR", i -> {
			return "54";
		});
		mapSottozona.put("CU", i -> {
			return "55";
		});
		mapSottozona.put("CW", i -> {
			return "56";
		});
		mapSottozona.put("DK", i -> {
			return "57";
		});
		mapSottozona.put("DM", i -> {
			return "58";
		});
		mapSottozona.put("DO", i -> {
			return "59";
		});
		mapSottozona.put("EC", i -> {
			return "60";
		});
		mapSottozona.put("EG", i -> {
			return "61";
		});
		mapSottozona.put("SV", i -> {
			return "62";
		});
		mapSottozona.put("AE", i -> {
			return "63";
		});
		mapSottozona.put("ER", i -> {
			return "64";
		});
		mapSottozona.put("EE", i -> {
			return "65";
		});
		mapSottozona.put("ET", i -> {
			return "66";
		});
		mapSottozona.put("FJ", i -> {
			return "67";
		});
		mapSottozona.put("PH", i -> {
			return "68";
		});
		mapSottozona.put("FI", i -> {
			return "69";
		});
		mapSottozona.put("GA", i -> {
			return "72";
		});
		mapSottozona.put("GM", i -> {
			return "74";
		});
		mapSottozona.put("GE", i -> {
			return "76";
		});
		mapSottozona.put("GH", i -> {
			return "79";
		});
		mapSottozona.put("JM", i -> {
			return "80";
		});
		mapSottozona.put("JP", i -> {
			return "81";
		});
		mapSottozona.put("GI", i -> {
			return "82";
		});
		mapSottozona.put("DJ", i -> {
			return "83";
		});
		mapSottozona.put("JO", i -> {
			return "84";
		});
		mapSottozona.put("GR", i -> {
			return "85";
		});
		mapSottozona.put("GD", i -> {
			return "86";
		});
		mapSottozona.put("GL", i -> {
			return "87";
		});
		mapSottozona.put("GU", i -> {
			return "89";
		});
		mapSottozona.put("GT", i -> {
			return "90";
		});
		mapSottozona.put("GN", i -> {
			return "91";
		});
		mapSottozona.put("GW", i -> {
			return "92";
		});
		mapSottozona.put("GQ", i -> {
			return "93";
		});
		mapSottozona.put("GY", i -> {
			return "94";
		});
		mapSottozona.put("GF", i -> {
			return "95";
		});
		mapSottozona.put("HT", i -> {
			return "96";
		});
		mapSottozona.put("HN", i -> {
			return "97";
		});
		mapSottozona.put("HK", i -> {
			return "98";
		});
		mapSottozona.put("IN", i -> {
			return "99";
		});
		mapSottozona.put("ID", i -> {
			return "100";
		});
		mapSottozona.put("IR", i -> {
			return "102";
		});
		mapSottozona.put("IQ", i -> {
			return "103";
		});
		mapSottozona.put("IE", i -> {
			return "105";
		});
		mapSottozona.put("IS", i -> {
			return "106";
		});
		mapSottozona.put("CV", i -> {
			return "109";
		});
		mapSottozona.put("KY", i -> {
			return "110";
		});
		mapSottozona.put("KM", i -> {
			return "111";
		});
		mapSottozona.put("CK", i -> {
			return "112";
		});
		mapSottozona.put("GG", i -> {
			return "113";
		});
		mapSottozona.put("JE", i -> {
			return "114";
		});
		mapSottozona.put("FO", i -> {
			return "115";
		});
		mapSottozona.put("MH", i -> {
			return "117";
		});
		mapSottozona.put("SB", i -> {
			return "118";
		});
		mapSottozona.put("TC", i -> {
			return "119";
		});
		mapSottozona.put("VG", i -> {
			return "120";
		});
		mapSottozona.put("WF", i -> {
			return "122";
		});
		mapSottozona.put("IL", i -> {
			return "123";
		});
		mapSottozona.put("KZ", i -> {
			return "126";
		});
		mapSottozona.put("KE", i -> {
			return "127";
		});
		mapSottozona.put("KI", i -> {
			return "128";
		});
		mapSottozona.put("YK", i -> {
			return "129";
		});
		mapSottozona.put("KW", i -> {
			return "131";
		});
		mapSottozona.put("KG", i -> {
			return "132";
		});
		mapSottozona.put("LA", i -> {
			return "133";
		});
		mapSottozona.put("LS", i -> {
			return "134";
		});
		mapSottozona.put("LV", i -> {
			return "135";
		});
		mapSottozona.put("LB", i -> {
			return "136";
		});
		mapSottozona.put("LR", i -> {
			return "137";
		});
		mapSottozona.put("LY", i -> {
			return "138";
		});
		mapSottozona.put("LI", i -> {
			return "139";
		});
		mapSottozona.put("LT", i -> {
			return "140";
		});
		mapSottozona.put("LU", i -> {
			return "141";
		});
		mapSottozona.put("MO", i -> {
			return "142";
		});
		mapSottozona.put("MK", i -> {
			return "143";
		});
		mapSottozona.put("MG", i -> {
			return "144";
		});
		mapSottozona.put("MW", i -> {
			return "146";
		});
		mapSottozona.put("MV", i -> {
			return "147";
		});
		mapSottozona.put("MY", i -> {
			return "148";
		});
		mapSottozona.put("ML", i -> {
			return "149";
		});
		mapSottozona.put("MT", i -> {
			return "150";
		});
		mapSottozona.put("MA", i -> {
			return "151";
		});
		mapSottozona.put("MQ", i -> {
			return "152";
		});
		mapSottozona.put("MR", i -> {
			return "153";
		});
		mapSottozona.put("MU", i -> {
			return "154";
		});
		mapSottozona.put("YT", i -> {
			return "155";
		});
		mapSottozona.put("MX", i -> {
			return "157";
		});
		mapSottozona.put("FM", i -> {
			return "158";
		});
		mapSottozona.put("MD", i -> {
			return "159";
		});
		mapSottozona.put("MC", i -> {
			return "160";
		});
		mapSottozona.put("MN", i -> {
			return "161";
		});
		mapSottozona.put("ME", i -> {
			return "162";
		});
		mapSottozona.put("MS", i -> {
			return "163";
		});
		mapSottozona.put("MZ", i -> {
			return "164";
		});
		mapSottozona.put("MM", i -> {
			return "165";
		});
		mapSottozona.put("NA", i -> {
			return "166";
		});
		mapSottozona.put("NR", i -> {
			return "167";
		});
		mapSottozona.put("NP", i -> {
			return "168";
		});
		mapSottozona.put("NI", i -> {
			return "170";
		});
		mapSottozona.put("NE", i -> {
			return "171";
		});
		mapSottozona.put("NG", i -> {
			return "172";
		});
		mapSottozona.put("NU", i -> {
			return "173";
		});
		mapSottozona.put("NO", i -> {
			return "174";
		});
		mapSottozona.put("NC", i -> {
			return "175";
		});
		mapSottozona.put("NZ", i -> {
			return "176";
		});
		mapSottozona.put("NL", i -> {
			return "177";
		});
		mapSottozona.put("OM", i -> {
			return "178";
		});
		mapSottozona.put("PK", i -> {
			return "179";
		});
		mapSottozona.put("PW", i -> {
			return "180";
		});
		mapSottozona.put("PA", i -> {
			return "182";
		});
		mapSottozona.put("PG", i -> {
			return "183";
		});
		mapSottozona.put("PY", i -> {
			return "184";
		});
		mapSottozona.put("PE", i -> {
			return "185";
		});
		mapSottozona.put("PL", i -> {
			return "187";
		});
		mapSottozona.put("PR", i -> {
			return "190";
		});
		mapSottozona.put("QA", i -> {
			return "191";
		});
		mapSottozona.put("RE", i -> {
			return "192";
		});
		mapSottozona.put("RO", i -> {
			return "193";
		});
		mapSottozona.put("RW", i -> {
			return "195";
		});
		mapSottozona.put("AS", i -> {
			return "200";
		});
		mapSottozona.put("WS", i -> {
			return "201";
		});
		mapSottozona.put("SN", i -> {
			return "204";
		});
		mapSottozona.put("RS", i -> {
			return "205";
		});
		mapSottozona.put("SC", i -> {
			return "206";
		});
		mapSottozona.put("SL", i -> {
			return "207";
		});
		mapSottozona.put("SG", i -> {
			return "208";
		});
		mapSottozona.put("SY", i -> {
			return "209";
		});
		mapSottozona.put("SK", i -> {
			return "210";
		});
		mapSottozona.put("SI", i -> {
			return "211";
		});
		mapSottozona.put("SO", i -> {
			return "212";
		});
		mapSottozona.put("LK", i -> {
			return "214";
		});
		mapSottozona.put("LC", i -> {
			return "220";
		});
		mapSottozona.put("SX", i -> {
			return "221";
		});
		mapSottozona.put("ZA", i -> {
			return "228";
		});
		mapSottozona.put("SD", i -> {
			return "229";
		});
		mapSottozona.put("SR", i -> {
			return "230";
		});
		mapSottozona.put("SE", i -> {
			return "231";
		});
		mapSottozona.put("CH", i -> {
			return "232";
		});
		mapSottozona.put("SZ", i -> {
			return "233";
		});
		mapSottozona.put("TH", i -> {
			return "235";
		});
		mapSottozona.put("TW", i -> {
			return "236";
		});
		mapSottozona.put("TJ", i -> {
			return "237";
		});
		mapSottozona.put("TZ", i -> {
			return "238";
		});
		mapSottozona.put("TL", i -> {
			return "239";
		});
		mapSottozona.put("TG", i -> {
			return "241";
		});
		mapSottozona.put("TO", i -> {
			return "242";
		});
		mapSottozona.put("TT", i -> {
			return "244";
		});
		mapSottozona.put("TN", i -> {
			return "246";
		});
		mapSottozona.put("TR", i -> {
			return "247";
		});
		mapSottozona.put("TM", i -> {
			return "248";
		});
		mapSottozona.put("TV", i -> {
			return "249";
		});
		mapSottozona.put("UA", i -> {
			return "250";
		});
		mapSottozona.put("UG", i -> {
			return "251";
		});
		mapSottozona.put("HU", i -> {
			return "252";
		});
		mapSottozona.put("UY", i -> {
			return "253";
		});
		mapSottozona.put("UZ", i -> {
			return "254";
		});
		mapSottozona.put("VU", i -> {
			return "255";
		});
		mapSottozona.put("VE", i -> {
			return "256";
		});
		mapSottozona.put("VN", i -> {
			return "257";
		});
		mapSottozona.put("YE", i -> {
			return "261";
		});
		mapSottozona.put("ZM", i -> {
			return "262";
		});
		mapSottozona.put("ZW", i -> {
			return "263";
		});
		mapSottozona.put("SS", i -> {
			return "264";
		});
	}
	/**
	 * Outward codes that route to UK_SCOTLAND. They are compared exactly against the part before
	 * the space, or as a prefix of the whole value when the postcode does not split into exactly
	 * two parts.
	 */
	private static final Set<String> scotlandCodes = Sets.newHashSet("AB99", "PA69", "EH91", "EH95", "EH99", "KY99", "G34",
			"G58", "G9", "G90", "IV99", "PH49", "PH50", "G70", "AB14", "G79");
	/**
	 * Checked after scotlandCodes, so a value that prefix-matches codes in both sets resolves to
	 * UK_SCOTLAND.
	 */
	private static final Set<String> wallesCodes = Sets.newHashSet("NP13", "NP12", "CF99", "NP26", "CF24", "CF23", "CF15",
			"CF14", "CF11", "CF10", "CF95", "NP16", "CF91", "CF30", "SA80", "NP25", "SA99", "NP24", "NP11", "NP18",
			"NP22", "NP15");
	/**
	 * Checked last of the three sets. Anything matching none of them becomes UK_ENGLAND, including
	 * lowercase postcodes, because no case folding is done before comparing.
	 */
	private static final Set<String> northernIreland = Sets.newHashSet("BT41", "BT61", "BT54", "BT39", "BT44", "BT43",
			"BT42", "BT53", "BT24", "BT32", "BT19", "BT20", "BT5", "BT4", "BT11", "BT6", "BT7", "BT8", "BT9", "BT3",
			"BT17", "BT2", "BT16", "BT15", "BT14", "BT13", "BT10", "BT12", "BT57", "BT38", "BT81", "BT31", "BT52",
			"BT51", "BT80", "BT62", "BT63", "BT64", "BT65", "BT66", "BT67", "BT29", "BT21", "BT30", "BT71", "BT70",
			"BT94", "BT93", "BT92", "BT75", "BT26", "BT40", "BT49", "BT27", "BT28", "BT48", "BT46", "BT45", "BT33",
			"BT35", "BT34", "BT37", "BT36", "BT22", "BT23", "BT78", "BT79", "BT56", "BT55", "BT82");

	/**
	 * Unlike the other builders, an absent postcode yields an empty string here rather than a
	 * regional id. The value is treated as "outward inward" only when splitting on a single space
	 * gives exactly two parts; otherwise the whole value is prefix-matched against the sets.
	 */
	private static String buildUnitedKingdocCap(Optional<String> capValue) {
		if (!capValue.isPresent()) {
			return "";
		}
		// Example: "EH99 1SP" splits into ["EH99", "1SP"], and EH99 is in scotlandCodes, giving
		// UK_SCOTLAND. A double space, as in "EH99  1SP", gives three parts and takes the prefix
		// branch instead.
		String ukCap[] = capValue.get().toString().split(" ");
		// Without the "outward inward" form, match the outward code as a prefix
		if (ukCap.length != 2) {
			// Example: "EH991SP" is a single token that starts with "EH99", so it gives
			// UK_SCOTLAND. A short code such as "G9" matches any value beginning with those two
			// characters.
			if (scotlandCodes.stream().anyMatch(c -> capValue.get().startsWith(c))) {
				return UK_SCOTLAND;
			}
			if (wallesCodes.stream().anyMatch(c -> capValue.get().startsWith(c))) {
				return UK_WALLES;
			}
			if (northernIreland.stream().anyMatch(c -> capValue.get().startsWith(c))) {
				return UK_NORTHERNIRELAND;
			}
			return UK_ENGLAND;
		}
		// Exact lookup of the outward part, in the same priority order as the prefix branch. "SW1A
		// 1AA" matches no set and falls through to UK_ENGLAND.
		if (scotlandCodes.contains(ukCap[0])) {
			return UK_SCOTLAND;
		}
		if (wallesCodes.contains(ukCap[0])) {
			return UK_WALLES;
		}
		if (northernIreland.contains(ukCap[0])) {
			return UK_NORTHERNIRELAND;
		}
		return UK_ENGLAND;
	}

	/**
	 * Parses the whole postcode as an int. Surrounding spaces or any non-digit character make it
	 * log and fall back to RU_RESTO.
	 */
	private static String buildRussianCap(Optional<String> russianCap) {
		if (!russianCap.isPresent()) {
			return RU_RESTO;
		}
		int cap = 0;
		try {
			cap = Integer.parseInt(russianCap.get());
		} catch (NumberFormatException nfe) {
			logger.error("Unable to transform russian cap to a number [" + russianCap.get() + "]", nfe);
			return RU_RESTO;
		}
		// Inclusive bounds. "125009" parses to 125009, which lies inside 101000..129000 and gives
		// RU_MOSCOW; "190000" gives RU_RESTO.
		if (cap >= 101000 && cap <= 129000) {
			return RU_MOSCOW;
		} else {
			return RU_RESTO;
		}
	}

	/**
	 * An absent or non-numeric postcode gives IT_RESTO. The non-numeric case is logged first,
	 * which includes an empty string.
	 */
	private static String buildItalianCap(Optional<String> italianCap) {
		if (!italianCap.isPresent()) {
			return IT_RESTO;
		}
		int cap = 0;
		try {
			// parseInt keeps no leading zeros, so "07100" becomes 7100 and is compared against the
			// 7010..9170 range below.
			cap = Integer.parseInt(italianCap.get());
		} catch (NumberFormatException nfe) {
			logger.error("Unable to transform italian cap to a number [" + italianCap.get() + "]", nfe);
			return IT_RESTO;
		}
		// Three inclusive ranges all map to IT_SICILIA_SARDEGNA_CALABRIA. For example, "90121"
		// falls in 90010..98168. Values between the ranges, such as 89901..90009, and negatives
		// such as "-1" reach IT_RESTO.
		if (cap >= 87010 && cap <= 89900) {
			return IT_SICILIA_SARDEGNA_CALABRIA;
		}
		if (cap >= 90010 && cap <= 98168) {
			return IT_SICILIA_SARDEGNA_CALABRIA;
		}
		if (cap >= 7010 && cap <= 9170) {
			return IT_SICILIA_SARDEGNA_CALABRIA;
		}
		return IT_RESTO;
	}

	/**
	 * Accepts either a dashed "NNNN-NNN" form or an undashed value. Only the part before the dash,
	 * or else the first four characters, becomes the number compared against the island ranges.
	 */
	private static String buildPortugalCap(Optional<String> portugalCap) {
		if (!portugalCap.isPresent()) {
			return PORTUGAL_RESTO;
		}
		String cap[] = portugalCap.get().toString().split("-");
		int num = 0;
		// Anything other than exactly one dash takes the first four characters. "9500123" gives
		// 9500, and "9020-123-4" gives 9020. A value shorter than four characters throws
		// StringIndexOutOfBoundsException, which is caught here.
		if (cap.length != 2) {
			try {
				num = Integer.parseInt(portugalCap.get().substring(0, 4));
			} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
				logger.error("Unable to transform portugal cap to a number [" + portugalCap.get() + "]", nfe);
				return PORTUGAL_RESTO;
			}
		} else {
			try {
				// With one dash, "9020-123" gives 9020. The part before the dash is not
				// length-checked, so "12-345" gives 12 and PORTUGAL_RESTO.
				num = Integer.parseInt(cap[0]);
			} catch (NumberFormatException nfe) {
				logger.error("Unable to transform splitted portugal cap to a number [" + portugalCap.get() + "]", nfe);
				return PORTUGAL_RESTO;
			}
		}
		// Inclusive ranges: 9000..9400 gives PORTUGAL_MADEIRA and 9500..9999 gives
		// PORTUGAL_AZZORE. The gap 9401..9499 falls to PORTUGAL_RESTO.
		if (num >= 9000 && num <= 9400) {
			return PORTUGAL_MADEIRA;
		}
		if (num >= 9500 && num <= 9999) {
			return PORTUGAL_AZZORE;
		} else {
			return PORTUGAL_RESTO;
		}
	}

	/**
	 * A pure string-prefix test with no numeric validation, so any present value, even an empty
	 * string or letters, yields an id. Ceuta and Melilla are tested first; "35001" and "38001"
	 * both give SPANISH_CANARIE.
	 */
	private static String buildSpanishCap(Optional<String> spanishCap) {
		if (!spanishCap.isPresent()) {
			return SPANISH_RESTO;
		}
		String cap = spanishCap.get().toString();
		if (cap.startsWith("51")) {
			return SPANISH_CEUTA;
		}
		if (cap.startsWith("52")) {
			return SPANISH_MELILLA;
		}
		if (cap.startsWith("35")) {
			return SPANISH_CANARIE;
		}
		if (cap.startsWith("38")) {
			return SPANISH_CANARIE;
		} else {
			return SPANISH_RESTO;
		}
	}

	/**
	 * Arguments are typed as Object, so non-String input is handled here. A missing or non-String
	 * country gives an empty string. A missing or non-String postcode becomes an empty Optional,
	 * which each builder maps to its own default. The result is always a String, even though it is
	 * declared as Object.
	 */
	public static Object mapCapValueToSottozona(Object countryIso2Object, Object capValueObject) {
		if (countryIso2Object == null || !String.class.isAssignableFrom(countryIso2Object.getClass())) {
			logger.error("Unable to generate MBE sottozonaId for [" + countryIso2Object + "][" + capValueObject + "]");
			return "";
		}
		String countryIso2 = String.class.cast(countryIso2Object);
		Optional<String> capValue;
		// An empty-string postcode still counts as present. The builders therefore see it, and IT
		// and RU log a parse error before returning their fallback.
		if (capValueObject == null || !String.class.isAssignableFrom(capValueObject.getClass())) {
			capValue = Optional.empty();
		} else {
			capValue = Optional.of(String.class.cast(capValueObject));
		}
		// Upper-casing lets "it" and "It" find the IT entry. toUpperCase without arguments uses
		// the JVM default locale.
		Function<Optional<String>, String> f = mapSottozona.get(countryIso2.toUpperCase());
		// A code with no entry returns an empty string, the same value as a bad country argument.
		// Only the log message tells the two cases apart.
		if (f == null) {
			logger.error("Missing mapping for [" + countryIso2 + "][" + capValueObject + "]");
			return "";
		}
		return f.apply(capValue);
	}
}
