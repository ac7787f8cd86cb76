/*
 * Lists the carriers known to the remote API, each with the code that API uses, a display name and
 * a list of alternate codes held in srCourierCodes. Jackson writes a carrier as its API code, and
 * create reads one back with a case-insensitive match that throws when nothing matches.
 * getBySrCodes goes the other way: it turns an alternate code into a carrier by exact,
 * case-sensitive list membership and returns null when nothing matches. Both lookups scan values()
 * in declaration order and return the first hit. Only AMAZON sets a shipping origin, and every
 * other constant leaves it null.
 */
package com.veldeza.courier.qapla.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

@SuppressWarnings("Duplicates")
public enum QaplaCourierEnum {

    /**
     * Most constants pass an empty list, so getBySrCodes can never return them; they are reachable
     * only through their API code.
     */
    FOUR_PX("FOURPX", "4PX", Arrays.asList()),
    AG_LOGISTICA("AG-LOGISTICA", "AG Logistica", Arrays.asList()),
    AIR_EXPRESS("AIR-EXPRESS-IT", "Air Express", Arrays.asList()),
    /**
     * The alias uses an underscore where the API code uses a hyphen, so getBySrCodes needs
     * AMAZON_SHIPPING while create needs AMAZON-SHIPPING.
     */
    AMAZON_SHIPPING("AMAZON-SHIPPING", "Amazon Shipping", Arrays.asList("AMAZON_SHIPPING")),
    ALIEXPRESS("ALIEXPRESS", "Aliexpress", Arrays.asList()),
    ALPI_WORLD("ALPI", "Alpi World", Arrays.asList()),
    AMATI_JR("AMATI-JR", "Amati JR", Arrays.asList()),
    AN_POST("AN-POST", "An Post", Arrays.asList()),
    APP2DELIVERY("APP2DELIVERY", "App2delivery", Arrays.asList()),
    ARAMEX("ARAMEX", "Aramex", Arrays.asList()),
    ARCO_SPEDIZIONI("ARCO", "Arco Spedizioni", Arrays.asList()),
    ASENDIA_EUROPE("ASENDIA", "Asendia Europe", Arrays.asList()),
    ASENDIA_GERMANY("ASENDIA-DE", "ASENDIA Germany", Arrays.asList()),
    ASENDIA_USA("ASENDIA-USA", "ASENDIA USA", Arrays.asList()),
    ASM("ASM", "ASM", Arrays.asList()),
    AUSTRALIA_POST("AUSTRALIA-POST", "Australia Post", Arrays.asList()),
    AUSTRIAN_POST("AUSTRIAN-POST", "Austrian Post", Arrays.asList()),
    BT_SERVICE("BETSERVICE", "B&T Service", Arrays.asList()),
    BELPOCHTA("BELPOCHTA", "Belpochta", Arrays.asList()),
    BIZ_COURIER("BIZ-COURIER", "Biz Courier", Arrays.asList()),
    BPOST("BPOST", "BPost", Arrays.asList()),
    BRAZIL_CORREIOS("BRAZIL-CORREIOS", "Brazil Correios", Arrays.asList()),
    /**
     * Two aliases map to one carrier, so getBySrCodes returns BRT for either BARTOLINI or
     * BARTOLINI1.
     */
    BRT("BRT", "BRT", Arrays.asList("BARTOLINI","BARTOLINI1")),
    BULGARIAN_POSTS("BULGARIAN-POSTS", "Bulgarian Posts", Arrays.asList()),
    CBL_LOGISTICA("CBL-LOGISTICA", "CBL Logistica", Arrays.asList()),
    CELERITAS("CELERITAS", "Celeritas", Arrays.asList()),
    /**
     * Accented letters are legal in Java identifiers, and neither lookup uses the constant name,
     * only the ASCII code CZECH-POST and the alias list.
     */
    ČESKA_POŠTA("CZECH-POST", "Česká pošta", Arrays.asList()),
    CEVA_LOGISTICS("CEVA-LOGISTICS", "Ceva Logistics", Arrays.asList("CEVA_LOGISTICS")),
    CHINA_EMS("CHINA-EMS", "China EMS", Arrays.asList()),
    CHINA_POST("CHINA-POST", "China Post", Arrays.asList()),
    CHRONOPOST_FRANCE("CHRONOPOST-FR", "Chronopost France", Arrays.asList()),
    CNE_EXPRESS("CNE-EXPRESS", "CNE Express", Arrays.asList()),
    COLDLINE("COLDLINE", "Coldline", Arrays.asList()),
    COLIS_PRIVÉ("COLIS-PRIVE", "Colis Privé", Arrays.asList()),
    COLISSIMO("COLISSIMO", "Colissimo", Arrays.asList()),
    CORREOS("CORREOS", "Correos", Arrays.asList()),
    CORREOS_EXPRESS("CORREOS-EXPRESS", "Correos Express", Arrays.asList()),
    COURIER_EXPRES("COURIER-EXPRESS-IT", "Courier expres", Arrays.asList()),
    /**
     * The alias need not resemble the code: POSTE_ITALIANE_CRONO resolves to CRONO_POSTE, whose
     * API code is CRONO-PTI.
     */
    CRONO_POSTE("CRONO-PTI", "Crono Poste", Arrays.asList("POSTE_ITALIANE_CRONO")),
    CRONO_REVERSE("CRONO-REVERSE", "Crono Reverse", Arrays.asList()),
    CTS_GROUP("CTS_GROUP", "CTS GROUP", Arrays.asList()),
    CTT("CTT", "CTT", Arrays.asList()),
    CYPRUS_POST("CYPRUS-POST", "Cyprus Post", Arrays.asList()),
    DAC("DAC-IT", "D.A.C", Arrays.asList()),
    DB_SCHENKER("DBSCHENKER", "DB Schenker", Arrays.asList("DB_SCHENKTER_ITALIA","DBSCHENKER")),
    DEUTSCHE_POST("DEUTSCHE-POST", "Deutsche Post", Arrays.asList()),
    DEUTSCHE_POST_DHL("DHL-DE", "Deutsche Post DHL", Arrays.asList()),
    DHL_ECOMMERCE("DHL-ECOMMERCE", "DHL eCommerce", Arrays.asList()),
    /**
     * Code and alias are both DHL, so create("dhl") and getBySrCodes("DHL") reach this constant,
     * but getBySrCodes("dhl") returns null because list lookup is case-sensitive.
     */
    DHL_EXPRESS("DHL", "DHL Express", Arrays.asList("DHL")),
    DHL_FREIGHT("DHL-FREIGHT", "DHL Freight", Arrays.asList("DHL_FREIGHT")),
    DHL_PAKET("DHL-PAKET", "DHL Paket", Arrays.asList("DHL_PACKET")),
    DHL_PARCEL_NL("DHLPARCEL-NL", "DHL Parcel NL", Arrays.asList()),
    DHL_PARCEL_SPAIN("DHLPARCEL-ES", "DHL Parcel Spain", Arrays.asList()),
    DMM_NETWORK("DMM", "DMM Network", Arrays.asList("DMM")),
    DPD("DPD", "DPD", Arrays.asList()),
    DPD_FRANCE("DPD-FR", "DPD France", Arrays.asList()),
    DPD_UK("DPD-UK", "DPD UK", Arrays.asList()),
    DSV("DSV", "DSV", Arrays.asList()),
    ELTA_HELLENIC_POST("ELTA-HELLENIC-POST", "ELTA Hellenic Post", Arrays.asList()),
    EMIRATES_POST("EMIRATES-POST", "Emirates Post", Arrays.asList()),
    ENERGO_LOGISTIC("ENERGO-LOGISTIC", "Energo Logistic", Arrays.asList("ENERGO_LOGISTIC")),
    ENVIALIA("ENVIALIA", "Envialia", Arrays.asList()),
    FAST_WORLD_LOGISTIC("FAST-WL", "FAST WORLD LOGISTIC", Arrays.asList()),
    FEDEX("FEDEX", "FedEx", Arrays.asList("FEDEX")),
    FERCAM_LOGISTICS("FERCAM", "FERCAM Logistics", Arrays.asList("FERCAM")),
    FERMOPOINT("FERMOPOINT", "Fermopoint", Arrays.asList()),
    FINESSO("FINESSO", "Finesso", Arrays.asList()),
    GLOBAL_TRASPORTI("GLOBALTR", "Global Trasporti", Arrays.asList()),
    /**
     * The alias GLS belongs to this constant, whose API code is GLS-ITA, while the API code GLS
     * belongs to GLS_EUROPE below; so create("GLS") gives GLS_EUROPE but getBySrCodes("GLS") gives
     * GLS.
     */
    GLS("GLS-ITA", "GLS", Arrays.asList("GLS")),
    GLS_EUROPE("GLS", "GLS Europe", Arrays.asList()),
    GLS_FRANCE("GLS-FR", "GLS France", Arrays.asList()),
    GLS_SPAIN("GLS-SPAIN", "GLS Spain", Arrays.asList()),
    GO_EXPRESS_LOGISTICS("GO-EXPRESS", "GO! Express & Logistics", Arrays.asList()),
    HERMES_GERMANY("HERMES-DE", "Hermes Germany", Arrays.asList()),
    HERMES_ITALY("HERMES-IT", "Hermes Italy", Arrays.asList()),
    HERMES_UK("HERMES", "Hermes UK", Arrays.asList()),
    HONG_KONG_POST("HONG-KONG-POST", "Hong Kong Post", Arrays.asList()),
    HR_PARCEL("HRP", "HR Parcel", Arrays.asList()),
    HRVATSKA_POŠTA("HRVATSKA-POSTA", "Hrvatska pošta", Arrays.asList()),
    INSTALLO("INSTALLO", "Installo", Arrays.asList()),
    INTEGRA2("INTEGRA2", "Integra2", Arrays.asList()),
    JERSEY_POST("JERSEY-POST", "Jersey Post", Arrays.asList()),
    KOREA_POST("KOREA-POST", "Korea Post", Arrays.asList()),
    LA_POSTE("LA-POSTE", "La Poste", Arrays.asList()),
    LATVIJAS_PASTS("LATVIJAS-PASTS", "Latvijas Pasts", Arrays.asList()),
    LICCARDI_TRASPORTI("LICCARDI", "Liccardi Trasporti", Arrays.asList("LICCARDI")),
    LIETUVOS_PASTAS("LIETUVOS-PASTAS", "Lietuvos Pastas", Arrays.asList()),
    LUXEMBOURG_POST("LUXEMBOURG-POST", "Luxembourg Post", Arrays.asList()),
    MAGYAR_POSTA("MAGYAR-POSTA", "Magyar Posta", Arrays.asList()),
    MAIL_BOXES_ETC_ITALIA("MBE-IT", "Mail Boxes Etc. Italia", Arrays.asList("MBE")),
    MALTA_POST("MALTA-POST", "Malta Post", Arrays.asList()),
    /**
     * The alias is mixed case and matched exactly, so getBySrCodes("Milkman") returns MILKMAN
     * while "MILKMAN" returns null.
     */
    MILKMAN("MILKMAN", "Milkman", Arrays.asList("Milkman")),
    MONDIAL_RELAY("MONDIALRELAY", "Mondial Relay", Arrays.asList()),
    MRW("MRW-ES", "MRW", Arrays.asList()),
    NACEX("NACEX-ES", "Nacex", Arrays.asList()),
    /**
     * Both NEXIVE_REG and NEXIVE_EXP resolve to this one carrier through getBySrCodes.
     */
    NEXIVE("NEXIVE", "Nexive", Arrays.asList("NEXIVE_REG", "NEXIVE_EXP")),
    NOPAR_SOLUTIONS("NOPAR", "Nopar Solutions", Arrays.asList()),
    OMNIVA("OMNIVA", "Omniva", Arrays.asList()),
    ONE_EXPRESS("ONEXP", "One Express", Arrays.asList()),
    ONTRAC("ONTRAC", "OnTrac", Arrays.asList()),
    PACKETA("PACKETA", "Packeta", Arrays.asList()),
    PALLETWAYS("PALLETW", "Palletways", Arrays.asList()),
    PALLEX("PALLEX", "Pallex", Arrays.asList()),
    PARCEL_FORCE("PARCEL-FORCE", "Parcel Force", Arrays.asList()),
    POCZTA_POLSKA("POCZTA-POLSKA", "Poczta Polska", Arrays.asList()),
    POS_MALAYSIA("POS-MALAYSIA", "Pos Malaysia", Arrays.asList()),
    POȘTA_ROMÂNĂ("POSTA-ROMANA", "Poșta Română", Arrays.asList()),
    POŠTA_SLOVENIJE("SLOVENIA-POST", "Pošta Slovenije", Arrays.asList()),
    /**
     * Aliases are compared whole, never by prefix, so POSTE_ITALIANE maps here while
     * POSTE_ITALIANE_CRONO maps to CRONO_POSTE.
     */
    POSTE_ITALIANE("PTI", "Poste Italiane", Arrays.asList("POSTE_ITALIANE")),
    POSTEN_NORGE("POSTEN-NORGE", "Posten Norge", Arrays.asList()),
    POSTI("POSTI", "Posti", Arrays.asList()),
    POSTNL_INTERNATIONAL("POSTNL-INT", "PostNL International", Arrays.asList()),
    POSTNL_INTERNATIONAL_3S("POSTNL-3S", "PostNL International 3S", Arrays.asList()),
    POSTNORD_DENMARK("POSTNORD-DENMARK", "PostNord Denmark", Arrays.asList()),
    POSTNORD_SWEDEN("POSTNORD-SWEDEN", "PostNord Sweden", Arrays.asList()),
    QHD("QHD", "QHD", Arrays.asList()),
    RAMONEDA("RDA", "Ramoneda", Arrays.asList()),
    REDUR("REDUR", "Redur", Arrays.asList()),
    ROYAL_MAIL("ROYAL-MAIL", "Royal Mail", Arrays.asList()),
    RPOST("RPOST", "RPost", Arrays.asList()),
    RUSSIAN_POST("RUSSIAN-POST", "Russian Post", Arrays.asList()),
    SF_EXPRESS("SF-EXPRESS", "S.F. Express", Arrays.asList()),
    SAILPOST("SAILPOST", "Sailpost", Arrays.asList("SAILPOST")),
    SAN_MARINO_MAIL("SMM-IT", "San Marino Mail", Arrays.asList()),
    SDA("SDA", "SDA", Arrays.asList("SDA")),
    SDA_RACCOMANDATA("SDA-RACCOMANDATA", "SDA Raccomandata", Arrays.asList()),
    SENDABOX("SENDABOX", "Sendabox", Arrays.asList()),
    SENDING_TRANSPORTE_URGENTE("SENDING", "Sending Transporte Urgente", Arrays.asList()),
    SEUR("SEUR", "Seur", Arrays.asList()),
    SGT_CORRIERE_ESPRESSO("SGT", "SGT Corriere Espresso", Arrays.asList()),
    SINOTRANS("SINOTRANS", "Sinotrans", Arrays.asList()),
    SKYNET_ITALY("SKYNET-ITA", "SkyNet Italy", Arrays.asList()),
    SKYNET_WORLDWIDE_EXPRESS("SKYNET", "SkyNet Worldwide Express", Arrays.asList()),
    SOUTH_AFRICAN_POST("SOUTH-AFRICAN-POST", "South African Post", Arrays.asList()),
    SPEDIAMO_IT("SPEDIAMO", "Spediamo.it", Arrays.asList("SPEDIAMO.IT")),
    SPRING_GDS("SPRING-GDS", "Spring GDS", Arrays.asList()),
    STEF("STEF-IT", "STEF", Arrays.asList()),
    SUSA("SUSA", "Susa", Arrays.asList()),
    SWISS_POST("SWISS-POST", "Swiss Post", Arrays.asList()),
    TWS_EXPRESS_COURIER("TWS", "T.W.S. Express Courier", Arrays.asList()),
    TECNOTRANS("TECNO-TRANS", "Tecnotrans", Arrays.asList()),
    TEMPO_ONE("TEMPO-ONE", "Tempo One", Arrays.asList()),
    TIPSA("TIPSA", "TIPSA", Arrays.asList()),
    TNT("TNT", "TNT", Arrays.asList("")),
    TNT_CLICK("TNT-CLICK", "TNT Click", Arrays.asList()),
    TNT_ESPAÑA("TNT-ES", "TNT España", Arrays.asList()),
    /**
     * The alias TNT resolves to TNT_ITALIA, whereas create("TNT") resolves to the TNT constant
     * above, whose API code is TNT.
     */
    TNT_ITALIA("TNT-ITA", "TNT Italia", Arrays.asList("TNT")),
    TNT_UK("TNT-UK", "TNT UK", Arrays.asList()),
    TOLL_GROUP("TOLL", "Toll Group", Arrays.asList()),
    TOURLINE_EXPRESS("TOURLINE-EXPRESS", "Tourline Express", Arrays.asList()),
    TRAKPAK("TRAKPAK", "Trakpak", Arrays.asList()),
    UPS("UPS", "UPS", Arrays.asList("UPS")),
    USPS("USPS", "USPS", Arrays.asList()),
    YAMATO_TRANSPORT("YAMATO", "Yamato Transport", Arrays.asList()),
    YANWEN("YANWEN", "Yanwen", Arrays.asList()),
    YDH("YDH", "Ydh", Arrays.asList()),
    YODEL_DOMESTIC("YODEL", "Yodel Domestic", Arrays.asList()),
    YUN_EXPRESS("YUNEXPRESS", "Yun Express", Arrays.asList()),
    ZELERIS("ZELERIS-ES", "Zeleris", Arrays.asList()),
    /**
     * create accepts "zust" in any case, but getBySrCodes needs exactly "Zust".
     */
    ZÜST_AMBROSETTI("ZUST", "Züst Ambrosetti", Arrays.asList("Zust")),
    /**
     * This is the only constant built with the four-argument constructor, so it is the only one
     * whose getShippingOrigin is not null; its alias AMAZON_PRIME is separate from
     * AMAZON_SHIPPING's alias.
     */
    AMAZON("AMAZON", "Amazon", Arrays.asList("AMAZON_PRIME"), "amazon"),;

    /**
     * This is the API code that Jackson writes and that create compares case-insensitively.
     */
    private final String code;
    private final String name;
    /**
     * getBySrCodes checks these codes with List.contains, so the match is exact and
     * case-sensitive; lists built by Arrays.asList are fixed-size.
     */
    private final List<String> srCourierCodes;
    /**
     * Stays null unless the four-argument constructor sets it.
     */
    private final String shippingOrigin;

    /**
     * Every constant except AMAZON uses this three-argument form, which leaves shippingOrigin
     * null.
     */
    QaplaCourierEnum(String code, String name, List<String> srCourierCodes) {
        this.code = code;
        this.name = name;
        this.srCourierCodes = srCourierCodes;
        this.shippingOrigin = null;
    }

    QaplaCourierEnum(String code, String name, List<String> srCourierCodes, String shippingOrigin) {
        this.code = code;
        this.name = name;
        this.srCourierCodes = srCourierCodes;
        this.shippingOrigin = shippingOrigin;
    }

    /**
     * Jackson writes a constant as this code, so GLS_EUROPE is written as "GLS" and DHL_EXPRESS as
     * "DHL".
     */
    @JsonValue
    public String getCode() {
        return code;
    }

    /**
     * Jackson calls this to read a code back, ignoring case, so "dhl-de" gives DEUTSCHE_POST_DHL.
     * An unknown code, or null, never equals any code, so the method throws NoSuchElementException
     * with the input as its message.
     */
    @JsonCreator
    public static QaplaCourierEnum create(String code) {
        for (QaplaCourierEnum e : QaplaCourierEnum.values()) {
            if (e.code.equalsIgnoreCase(code)) {
                return e;
            }
        }
        throw new NoSuchElementException(code);
    }

    /**
     * Returns the first constant in declaration order whose list contains srCode, or null if none
     * does. A null srCode also gets null, because no list holds a null element.
     */
    public static QaplaCourierEnum getBySrCodes(String srCode) {
        for (QaplaCourierEnum e : QaplaCourierEnum.values()) {
            if (e.srCourierCodes.contains(srCode)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the display-name field, not Enum.name(); for ČESKA_POŠTA this is "Česká pošta",
     * while name() would give the constant name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the stored list itself rather than a copy; because it is fixed-size, add or remove
     * throw UnsupportedOperationException, and set changes the aliases seen by every caller.
     */
    public List<String> getCourieCodes() {
        return this.srCourierCodes;
    }

    /**
     * Gives "amazon" for AMAZON and null for every other constant.
     */
    public String getShippingOrigin() {
        return shippingOrigin;
    }

}
