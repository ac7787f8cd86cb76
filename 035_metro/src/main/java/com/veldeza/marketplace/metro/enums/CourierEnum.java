/*
 * Maps couriers between Metro carrier codes and VeldeZa courier codes. fromCode is the Jackson
 * creator, so Metro strings read from JSON become constants, and getCode carries @JsonValue, so
 * constants are written back as Metro codes. fromSrCode resolves a VeldeZa code to a constant, and
 * getCode on that constant then gives the Metro code. Both lookups scan values() linearly, compare
 * ignoring case and return null when nothing matches.
 */
package com.veldeza.marketplace.metro.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Mapping tra i codici corrier da veldeza e quelli disponibili su metro
 */
public enum CourierEnum {
    /**
     * Each constant holds the Metro code, a display name and the VeldeZa code; codes need not
     * be unique, so lookups return the first match in declaration order.
     */
    ABC_LOGISTIK ("abc_logistik", "ABC Logestik", "abc_logistik"),
    ADER ("ader", "Ader", "ader"),
    /**
     * Not every Metro code is snake case: this one and FRANCE_EXPRESS use hyphens, so only a
     * hyphenated string matches them, whatever its case.
     */
    AMAZON_SHIPPING("amazon-shipping", "Amazon Shipping", "AMAZON_SHIPPING"),
    AMATI_JR ("amati_jr", "Amati JR", "amati_jr"),
    AMM_SPEDITION ("amm_spedition", "Amm Spedition", "amm_spedition"),
    ANTARIA ("antaria", "Antaria", "antaria"),
    ASENDIA_GERMANY ("asendia_germany", "ASENDIA Germany", "asendia_germany"),
    BOLL_LOGISTIC ("boll_logistic", "BOLL Logistik", "boll_logistic"),
    BORDERGURU ("borderguru", "Border Guru", "borderguru"),
    BPOST("bpost", "bpost", "bpost"),
    /**
     * BRT and BRT_12_CHAR share the VeldeZa code BARTOLINI1, so fromSrCode always returns BRT.
     */
    BRT ("brt", "BRT (Bartolini 15 caratteri)", "BARTOLINI1"),
    /**
     * Its Metro code is unique, so fromCode("brt_12_char") still reaches this constant even though
     * fromSrCode cannot.
     */
    BRT_12_CHAR ("brt_12_char", "BRT (Bartolini 12 caratteri)", "BARTOLINI1"),
    BRTID("brtid", "Brtid", "brtid"),
    BRTSPED ("brtsped", "Brtsped", "brtsped"),
    BRTRIFMIT ("brtrifmit", "Brtrifmit", "brtrifmit"),

    CARGO_INTERNATIONAL("cargo_international", "Cargo International", "cargo_international"),
    CARGOLINE ("cargoline", "CargoLine", "cargoline"),
    CDEK("cdek", "CDEK", "cdek"),
    CBL("cbl", "CBL Logistica", "cbl"),
    CCHEZVOUS("cchezvous", "CchezVous", "cchezvous"),
    CHINA_EMS_EPACKET("china_ems_epacket", "China EMS ePacket", "china_ems_epacket"),
    CHINE_POST("chine_post", "China Post", "chine_post"),

    CHRONOPOST("chronopost", "Chronopost", "chronopost"),
    CIBLEX("ciblex", "CIBLEX", "ciblex"),
    CNE_EXPRESS("cne_express", "CNE Express", "cne_express"),
    COLIS_PRIVE("colis_prive", "Colis Prive", "colis_prive"),
    COMPUTER_UNIVERSE("computer_universe", "Computer Universe", "computer_universe"),
    CORREOS("correos", "CORREOS", "correos"),
    CORREOSEXPRESS("correosexpress", "Correos Express", "correosexpress"),
    CAMPOS_AND_CADILHE("campos_and_cadilhe", "Campos&Cadilhe", "campos_and_cadilhe"),


    /**
     * Both codes repeat those of CHRONOPOST, which is declared earlier, so neither lookup ever
     * returns CHRONOPOST_FR, and writing it to JSON and reading it back yields CHRONOPOST.
     */
    CHRONOPOST_FR("chronopost", "Chronopost", "chronopost"),
    /**
     * CNE_EXPRESS holds identical codes and comes first, so every lookup of "cne_express" yields
     * CNE_EXPRESS, never CNE.
     */
    CNE("cne_express", "CNE Express", "cne_express"),
    CTTE_EXPRESS("ctt_express", "CTT Express", "ctt_express"),

    DACHSER("dachser", "DACHSER", "dachser"),
    /**
     * Upper-case VeldeZa codes such as DBSCHENKER still match lower-case input, because fromSrCode
     * ignores case.
     */
    DB_SCHENKER("db_schenker", "DB Schenker", "DBSCHENKER"),
    DEUTSCHE_POST("deutsche_post", "Deutsche Post", "deutsche_post"),
    /**
     * DHL and DHL_2_MH share the VeldeZa code DHL, so fromSrCode returns DHL for both.
     */
    DHL ("dhl", "DHL Paket", "DHL"),
    /**
     * fromCode("dhl_2_mh") returns this constant; only the lookup by VeldeZa code collapses it
     * onto DHL.
     */
    DHL_2_MH("dhl_2_mh", "DHL 2-Mann-Handling", "DHL"),
    DHL_EXPRESS("dhl_express", "DHL Express", "dhl_express"),
    DHL_FREIGHT("dhl_freight", "DHL Freight", "dhl_freight"),
    DHL_PARCEL("dhl_parcel", "DHL Parcel", "dhl_parcel"),
    DER_COURIER("der_courier", "Der Courier", "der_courier"),
    DIRK_BATTEFELD_SPEDITION("dirk_battefeld_spedition_and_logistik", "Dirk Battefeld Spedition & Logistik", "dirk_battefeld_spedition_and_logistik"),
    DROPP_DELIVERY("dropp_delivery", "Dropp Delivery", "dropp_delivery"),
    DPD ("dpd", "DPD", "dpd"),
    /**
     * The constant name and the Metro code differ here (DTLS versus "dtl"), as with EDIS, EMMONS
     * and USPS; lookups compare only the codes, never the constant name.
     */
    DTLS ("dtl", "DTL", "dtl"),
    DTL_DEUTSCHE_TEXTIL_LOGISTIK ("dtl_deutsche_textil_logistik", "DTL - Deutsche Textil Logistik", "dtl_deutsche_textil_logistik"),
    DUEMLER ("duemler", "Duemler", "duemler"),
    DYNALOGIC ("dynalogic", "Dynalogic", "dynalogic"),

    /**
     * fromCode("edis") returns null; only "eurodis" resolves to this constant.
     */
    EDIS ("eurodis", "EURODIS", "eurodis"),

    EMMONS ("emons", "Emons", "emons"),
    ENERGO_LOGISTIC("energo_logistic", "Energo Logistic", "energo_logistic"),
    ENVIALIA ("envialia", "ENVIALIA", "envialia"),
    EPARCEL ("eparcel", "eParcel", "eparcel"),

    FEDEX ("fedex", "FedEx", "FEDEX"),
    /**
     * The Metro code and the VeldeZa code differ, so fromCode("fercam_logistics_and_transport")
     * and fromSrCode("FERCAM") both land here.
     */
    FERCAM ("fercam_logistics_and_transport", "FERCAM Logistics & Transport", "FERCAM"),
    FRANCE_EXPRESS("france-express", "France Express", "france-express"),
    FREIGHT_HAULER_LOGISTICS ("freight_hauler_logistics", "Freight Hauler Logistics", "freight_hauler_logistics"),

    GEL ("gel", "GEL", "gel"),
    GEL_EXPRESS_LOGISTIK("gel_express_logistik", "GEL EXPRESS LOGISTIK", "gel_express_logistik"),
    GEIS_GROUP("geis_group", "Geis Group", "geis_group"),
    GEIS_LOGISTICS("geis_logistics", "Geis Logistics", "geis_logistics"),
    GEODIS ("geodis", "Geodis", "geodis"),
    GDSK ("gdsk", "GDSK", "gdsk"),
    GLS("gls", "GLS", "GLS"),
    GO_EXPRESS_AND_LOGISTICS("go_express_and_logistics", "GO! Express & Logistics", "go_express_and_logistics"),
    GRIESHABER("griseshaber", "Grieshaber", "griseshaber"),
    GUTTLER_LOGISTIK("guttler_logistik", "Güttler Logistik", "guttler_logistik"),

    HARTMANN_INTERNATIONAL("hartmann_international", "Hartmann International", "hartmann_international"),
    HEPPNER("heppner", "HEPPNER", "heppner"),
    /**
     * HELLMANN and the next constant share a display name but have distinct codes, so both are
     * reachable by lookup, while getName alone cannot tell them apart.
     */
    HELLMANN("hellman", "Hellmann Worldwide Logistics", "hellman"),
    HELLMANN_WORLDWIDE_LOGISTICS("hellman_worldwide_logistics", "Hellmann Worldwide Logistics", "hellman_worldwide_logistics"),
    HERMES ("hermes", "Hermes", "hermes"),
    HERMES_2_MH ("hermes_2_mh", "Hermes 2-Man-Handling", "hermes_2_mh"),
    HLG ("hlg", "HLG", "hlg"),
    HOME_LOGISTIC("home_logistic", "Home Logistic", "home_logistic"),
    HONOLD ("honold", "Honold", "honold"),

    ILOXX ("iloxx", "Iloxx", "iloxx"),
    IDS_LOGISTIK("ids_logistik", "IDS Logistik", "ids_logistik"),

    KOCH_INTERNATIONAL("koch_international", "Koch International", "koch_international"),
    KUHNE_NAGEL("kuhne_nagel", "Kühne + Nagel", "kuhne_nagel"),
    /**
     * A second Kuehne + Nagel entry with its own codes, so "kuhne_nagel" and "kuehne_and_nagel"
     * resolve to different constants.
     */
    KUEHNE_AND_NAGEL("kuehne_and_nagel", "Kuehne+Nagel", "kuehne_and_nagel"),

    LAPOSTE_COLISSIMO("laposte_colissimo", "La Poste & Colissimo", "laposte_colissimo"),
    LIEFERY ("liefery", "Liefery", "liefery"),
    LOGISTICA_ZAMBRANO("logistica_zambrano", "Logistica Zambrano", "logistica_zambrano"),

    MBE ("mbe", "MAIL BOXES ETC", "MBE"),
    MEYER_JUMBO("meyer_jumbo", "MEYER-JUMBO Logistics GmbH & Co. KG", "meyer_jumbo"),
    MIDWAY_LOGISTICS("midway_logistics", "Midway Logistics", "midway_logistics"),
    MONDIAL_RELAY("mondial_relay", "Mondial Relay", "mondial_relay"),
    MRW ("mrw", "MRW", "mrw"),

    /**
     * The VeldeZa code NEXIVE_REG differs from the Metro code, so fromSrCode("nexive") returns
     * null.
     */
    NEXIVE ("nexive", "Nexive", "NEXIVE_REG"),
    NOXXS_LOGISTIK("noxxs_logistik", "NOXXS Logistik", "noxxs_logistik"),
    Nacex ("nacex", "Nacex", "nacex"),

    OSTERREICHISCHE_POST("osterreichische_post", "Österreichische Post", "osterreichische_post"),

    PALLEX ("pallex", "Pallex", "pallex"),
    PALLETWAYS ("palletways", "PALLETWAYS", "palletways"),
    PARCEL_ONE("parcel_one", "Parcel.One", "parcel_one"),
    /**
     * Likewise fromSrCode("POSTE_ITALIANE") finds this constant, while "post_italiane" passed as a
     * VeldeZa code finds nothing.
     */
    POST_ITALIANE ("post_italiane", "Poste Italiane", "POSTE_ITALIANE"),
    POST_NL("post_nl", "PostNL", "post_nl"),
    POS_MALAYSIA("pos_malaysia", "Pos Malaysia", "pos_malaysia"),

    QUICKPAC("quickpac", "Quickpac", "quickpac"),

    RABEN("raben", "Raben Group", "raben"),
    REDUR("redur", "Redur", "redur"),
    REGIS_MARTELET("regis_martelet", "Régis Martelet", "regis_martelet"),
    RELAIS_COLIS("relais_colis", "RelaisColis", "relais_colis"),
    RHENUS ("rhenus", "Rhenus", "rhenus"),
    RHENUS_LOGISTICS("rhenus_logistics", "Rhenus Logistics", "rhenus_logistics"),
    ROYAL_MAIL("royal_mail", "Royal Mail", "royal_mail"),

    SF_EXPRESS("sf_express", "S.F. Express", "sf_express"),
    SFC_SERVICE ("sfc_service", "SFC Service", "sfc_service"),
    SEUR("seur", "SEUR", "seur"),
    SENDING("sending", "Sending", "sending"),
    SGTFLYER("sgtflyer", "SgtFlyer", "sgtflyer"),
    SINGAPORE_POST("singapore_post", "Singapore Post", "singapore_post"),
    SPRING("spring", "Spring", "spring"),
    STRECK_TRANSPORT("streck_transport", "Streck Transport", "streck_transport"),
    SUXESS_LOGISTIC("suxess_logistic", "SUXESS LOGISTIC", "suxess_logistic"),
    SUR_EXPRES ("sur_expres", "Sur Expres", "sur_expres"),
    SWISHIP_DE("swiship_de", "Swiship DE", "swiship_de"),
    TECNOTRANS("tecnotrans", "Tecnotrans", "tecnotrans"),
    TIP_SA("tip_sa", "TIPSA", "tip_sa"),
    TNT ("tnt", "TNT", "TNT"),
    TOMBA_EXPRESS("tomba_express", "TOMBA express", "tomba_express"),
    TSB ("tsb", "TSB", "tsb"),
    TXT("txt", "TXT", "txt"),

    UPS ("ups", "UPS", "UPS"),
    URBIFY ("urbify", "Urbify", "urbify"),
    /**
     * The Metro code spells out the full service name, so fromCode("usps") returns null.
     */
    USPS ("us_postal_service", "United States Postal Service", "us_postal_service"),

    VASP ("vasp", "VASP", "vasp"),

    WUEST("wuest", "Wuest", "wuest"),

    XPO ("xpo", "XPO Logistics", "xpo"),

    YANWEN_LOGISTICS("yanwen_logistics", "Yanwen Logistics", "yanwen_logistics"),

    ZELERIS("zeleris", "Zeleris", "zeleris"),
    ZUFALL("zufall", "ZUFALL", "zufall");

    //region Variabili di istanza

    /**
     * Codice metro del corriere
     */
    private final String code;

    /**
     * Descrizione del corriere
     */
    private final String name;

    /**
     * Codifica in uso su VeldeZa
     */
    private final String srCode;

    //endregion

    //region Costruttori

    CourierEnum(String code, String name, String srCode) {
        // The fields are final and set once per constant, so the mappings cannot change at
        // runtime.
        this.code = code;
        this.name = name;
        this.srCode = srCode;
    }

    /**
     * Creazione e ricerca del corriere a partire dal relativo codice metro
     * @param code Codice metro del corriere
     * @return Corriere
     */
    @JsonCreator
    public static CourierEnum fromCode(String code) {
        // Scans in declaration order and stops at the first case-insensitive match; for example,
        // both "DPD" and "dpd" return DPD.
        for (CourierEnum e : CourierEnum.values()) {
            // compareToIgnoreCase throws NullPointerException when code is null, so a null
            // argument fails here instead of reaching the null return.
            if (e.code.compareToIgnoreCase(code) == 0) {
                return e;
            }
        }

        // An unrecognised Metro code gives callers, including JSON reading through this creator,
        // null rather than an exception.
        return null;
    }

    /**
     * Codice metro del corriere
     * @return Codice metro del corriere
     */
    @JsonValue
    public String getCode() { return code; }

    public String getName() {
        return name;
    }

    /**
     * Returns the VeldeZa code exactly as declared, case included, for example "FEDEX" for FEDEX
     * and "dpd" for DPD.
     */
    public String getSrCode() {
        return srCode;
    }

    /**
     * Maps a VeldeZa code back to a constant, ignoring case; when codes repeat, the earliest
     * declared constant wins.
     */
    public static CourierEnum fromSrCode(String srCode) {
        // Same scan as fromCode but over srCode, so fromSrCode("bartolini1") returns BRT.
        for (CourierEnum e : CourierEnum.values()) {
            // As in fromCode, a null srCode makes compareToIgnoreCase throw rather than return
            // null.
            if (e.srCode.compareToIgnoreCase(srCode) == 0) {
                return e;
            }
        }

        // Null means the VeldeZa code has no Metro counterpart.
        return null;
    }

    //endregion
}
