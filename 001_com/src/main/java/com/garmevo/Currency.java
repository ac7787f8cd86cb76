package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Currency.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="Currency">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Aed"/>
 *     &lt;enumeration value="Afn"/>
 *     &lt;enumeration value="All"/>
 *     &lt;enumeration value="Amd"/>
 *     &lt;enumeration value="Ang"/>
 *     &lt;enumeration value="Aoa"/>
 *     &lt;enumeration value="Ars"/>
 *     &lt;enumeration value="Aud"/>
 *     &lt;enumeration value="Awg"/>
 *     &lt;enumeration value="Azn"/>
 *     &lt;enumeration value="Bam"/>
 *     &lt;enumeration value="Bbd"/>
 *     &lt;enumeration value="Bdt"/>
 *     &lt;enumeration value="Bgn"/>
 *     &lt;enumeration value="Bhd"/>
 *     &lt;enumeration value="Bif"/>
 *     &lt;enumeration value="Bmd"/>
 *     &lt;enumeration value="Bnd"/>
 *     &lt;enumeration value="Bob"/>
 *     &lt;enumeration value="Bov"/>
 *     &lt;enumeration value="Brl"/>
 *     &lt;enumeration value="Bsd"/>
 *     &lt;enumeration value="Btn"/>
 *     &lt;enumeration value="Bwp"/>
 *     &lt;enumeration value="Byr"/>
 *     &lt;enumeration value="Bzd"/>
 *     &lt;enumeration value="Cad"/>
 *     &lt;enumeration value="Cdf"/>
 *     &lt;enumeration value="Che"/>
 *     &lt;enumeration value="Chf"/>
 *     &lt;enumeration value="Chw"/>
 *     &lt;enumeration value="Clf"/>
 *     &lt;enumeration value="Clp"/>
 *     &lt;enumeration value="Cny"/>
 *     &lt;enumeration value="Cop"/>
 *     &lt;enumeration value="Cou"/>
 *     &lt;enumeration value="Crc"/>
 *     &lt;enumeration value="Cuc"/>
 *     &lt;enumeration value="Cup"/>
 *     &lt;enumeration value="Cve"/>
 *     &lt;enumeration value="Czk"/>
 *     &lt;enumeration value="Djf"/>
 *     &lt;enumeration value="Dkk"/>
 *     &lt;enumeration value="Dop"/>
 *     &lt;enumeration value="Dzd"/>
 *     &lt;enumeration value="Egp"/>
 *     &lt;enumeration value="Ern"/>
 *     &lt;enumeration value="Etb"/>
 *     &lt;enumeration value="Eur"/>
 *     &lt;enumeration value="Fjd"/>
 *     &lt;enumeration value="Fkp"/>
 *     &lt;enumeration value="Gbp"/>
 *     &lt;enumeration value="Gel"/>
 *     &lt;enumeration value="Ghs"/>
 *     &lt;enumeration value="Gip"/>
 *     &lt;enumeration value="Gmd"/>
 *     &lt;enumeration value="Gnf"/>
 *     &lt;enumeration value="Gtq"/>
 *     &lt;enumeration value="Gyd"/>
 *     &lt;enumeration value="Hkd"/>
 *     &lt;enumeration value="Hnl"/>
 *     &lt;enumeration value="Hrk"/>
 *     &lt;enumeration value="Htg"/>
 *     &lt;enumeration value="Huf"/>
 *     &lt;enumeration value="Idr"/>
 *     &lt;enumeration value="Ils"/>
 *     &lt;enumeration value="Inr"/>
 *     &lt;enumeration value="Iqd"/>
 *     &lt;enumeration value="Irr"/>
 *     &lt;enumeration value="Isk"/>
 *     &lt;enumeration value="Jmd"/>
 *     &lt;enumeration value="Jod"/>
 *     &lt;enumeration value="Jpy"/>
 *     &lt;enumeration value="Kes"/>
 *     &lt;enumeration value="Kgs"/>
 *     &lt;enumeration value="Khr"/>
 *     &lt;enumeration value="Kmf"/>
 *     &lt;enumeration value="Kpw"/>
 *     &lt;enumeration value="Krw"/>
 *     &lt;enumeration value="Kwd"/>
 *     &lt;enumeration value="Kyd"/>
 *     &lt;enumeration value="Kzt"/>
 *     &lt;enumeration value="Lak"/>
 *     &lt;enumeration value="Lbp"/>
 *     &lt;enumeration value="Lkr"/>
 *     &lt;enumeration value="Lrd"/>
 *     &lt;enumeration value="Lsl"/>
 *     &lt;enumeration value="Ltl"/>
 *     &lt;enumeration value="Lyd"/>
 *     &lt;enumeration value="Mad"/>
 *     &lt;enumeration value="Mdl"/>
 *     &lt;enumeration value="Mga"/>
 *     &lt;enumeration value="Mkd"/>
 *     &lt;enumeration value="Mmk"/>
 *     &lt;enumeration value="Mnt"/>
 *     &lt;enumeration value="Mop"/>
 *     &lt;enumeration value="Mro"/>
 *     &lt;enumeration value="Mur"/>
 *     &lt;enumeration value="Mvr"/>
 *     &lt;enumeration value="Mwk"/>
 *     &lt;enumeration value="Mxn"/>
 *     &lt;enumeration value="Mxv"/>
 *     &lt;enumeration value="Myr"/>
 *     &lt;enumeration value="Mzn"/>
 *     &lt;enumeration value="Nad"/>
 *     &lt;enumeration value="Ngn"/>
 *     &lt;enumeration value="Nio"/>
 *     &lt;enumeration value="Nok"/>
 *     &lt;enumeration value="Npr"/>
 *     &lt;enumeration value="Nzd"/>
 *     &lt;enumeration value="Omr"/>
 *     &lt;enumeration value="Pab"/>
 *     &lt;enumeration value="Pen"/>
 *     &lt;enumeration value="Pgk"/>
 *     &lt;enumeration value="Php"/>
 *     &lt;enumeration value="Pkr"/>
 *     &lt;enumeration value="Pln"/>
 *     &lt;enumeration value="Pyg"/>
 *     &lt;enumeration value="Qar"/>
 *     &lt;enumeration value="Ron"/>
 *     &lt;enumeration value="Rsd"/>
 *     &lt;enumeration value="Rub"/>
 *     &lt;enumeration value="Rwf"/>
 *     &lt;enumeration value="Sar"/>
 *     &lt;enumeration value="Sbd"/>
 *     &lt;enumeration value="Scr"/>
 *     &lt;enumeration value="Sdg"/>
 *     &lt;enumeration value="Sek"/>
 *     &lt;enumeration value="Sgd"/>
 *     &lt;enumeration value="Shp"/>
 *     &lt;enumeration value="Sll"/>
 *     &lt;enumeration value="Sos"/>
 *     &lt;enumeration value="Srd"/>
 *     &lt;enumeration value="Ssp"/>
 *     &lt;enumeration value="Std"/>
 *     &lt;enumeration value="Svc"/>
 *     &lt;enumeration value="Syp"/>
 *     &lt;enumeration value="Szl"/>
 *     &lt;enumeration value="Thb"/>
 *     &lt;enumeration value="Tjs"/>
 *     &lt;enumeration value="Tmt"/>
 *     &lt;enumeration value="Tnd"/>
 *     &lt;enumeration value="Top"/>
 *     &lt;enumeration value="Try"/>
 *     &lt;enumeration value="Ttd"/>
 *     &lt;enumeration value="Twd"/>
 *     &lt;enumeration value="Tzs"/>
 *     &lt;enumeration value="Uah"/>
 *     &lt;enumeration value="Ugx"/>
 *     &lt;enumeration value="Usd"/>
 *     &lt;enumeration value="Usn"/>
 *     &lt;enumeration value="Uyi"/>
 *     &lt;enumeration value="Uyu"/>
 *     &lt;enumeration value="Uzs"/>
 *     &lt;enumeration value="Vef"/>
 *     &lt;enumeration value="Vnd"/>
 *     &lt;enumeration value="Vuv"/>
 *     &lt;enumeration value="Wst"/>
 *     &lt;enumeration value="Xaf"/>
 *     &lt;enumeration value="Xag"/>
 *     &lt;enumeration value="Xau"/>
 *     &lt;enumeration value="Xba"/>
 *     &lt;enumeration value="Xbb"/>
 *     &lt;enumeration value="Xbc"/>
 *     &lt;enumeration value="Xbd"/>
 *     &lt;enumeration value="Xcd"/>
 *     &lt;enumeration value="Xdr"/>
 *     &lt;enumeration value="Xof"/>
 *     &lt;enumeration value="Xpd"/>
 *     &lt;enumeration value="Xpf"/>
 *     &lt;enumeration value="Xpt"/>
 *     &lt;enumeration value="Xsu"/>
 *     &lt;enumeration value="Xts"/>
 *     &lt;enumeration value="Xua"/>
 *     &lt;enumeration value="Xxx"/>
 *     &lt;enumeration value="Yer"/>
 *     &lt;enumeration value="Zar"/>
 *     &lt;enumeration value="Zmw"/>
 *     &lt;enumeration value="Zwl"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "Currency", namespace = "http://schemas.datacontract.org/2004/07/Cdiscount.Framework.Core.Communication.Messages")
@XmlEnum
public enum Currency {

    /**
     * Each constant's XML form is the capitalised code, with only the first letter upper-case, as
     * in "Eur" for EUR; unmarshalling matches this exact spelling, so "EUR" or "eur" are not
     * recognised.
     */
    @XmlEnumValue("Aed")
    AED("Aed"),
    @XmlEnumValue("Afn")
    AFN("Afn"),
    @XmlEnumValue("All")
    ALL("All"),
    @XmlEnumValue("Amd")
    AMD("Amd"),
    @XmlEnumValue("Ang")
    ANG("Ang"),
    @XmlEnumValue("Aoa")
    AOA("Aoa"),
    @XmlEnumValue("Ars")
    ARS("Ars"),
    @XmlEnumValue("Aud")
    AUD("Aud"),
    @XmlEnumValue("Awg")
    AWG("Awg"),
    @XmlEnumValue("Azn")
    AZN("Azn"),
    @XmlEnumValue("Bam")
    BAM("Bam"),
    @XmlEnumValue("Bbd")
    BBD("Bbd"),
    @XmlEnumValue("Bdt")
    BDT("Bdt"),
    @XmlEnumValue("Bgn")
    BGN("Bgn"),
    @XmlEnumValue("Bhd")
    BHD("Bhd"),
    @XmlEnumValue("Bif")
    BIF("Bif"),
    @XmlEnumValue("Bmd")
    BMD("Bmd"),
    @XmlEnumValue("Bnd")
    BND("Bnd"),
    @XmlEnumValue("Bob")
    BOB("Bob"),
    @XmlEnumValue("Bov")
    BOV("Bov"),
    @XmlEnumValue("Brl")
    BRL("Brl"),
    @XmlEnumValue("Bsd")
    BSD("Bsd"),
    @XmlEnumValue("Btn")
    BTN("Btn"),
    @XmlEnumValue("Bwp")
    BWP("Bwp"),
    @XmlEnumValue("Byr")
    BYR("Byr"),
    @XmlEnumValue("Bzd")
    BZD("Bzd"),
    @XmlEnumValue("Cad")
    CAD("Cad"),
    @XmlEnumValue("Cdf")
    CDF("Cdf"),
    @XmlEnumValue("Che")
    CHE("Che"),
    @XmlEnumValue("Chf")
    CHF("Chf"),
    @XmlEnumValue("Chw")
    CHW("Chw"),
    @XmlEnumValue("Clf")
    CLF("Clf"),
    @XmlEnumValue("Clp")
    CLP("Clp"),
    @XmlEnumValue("Cny")
    CNY("Cny"),
    @XmlEnumValue("Cop")
    COP("Cop"),
    @XmlEnumValue("Cou")
    COU("Cou"),
    @XmlEnumValue("Crc")
    CRC("Crc"),
    @XmlEnumValue("Cuc")
    CUC("Cuc"),
    @XmlEnumValue("Cup")
    CUP("Cup"),
    @XmlEnumValue("Cve")
    CVE("Cve"),
    @XmlEnumValue("Czk")
    CZK("Czk"),
    @XmlEnumValue("Djf")
    DJF("Djf"),
    @XmlEnumValue("Dkk")
    DKK("Dkk"),
    @XmlEnumValue("Dop")
    DOP("Dop"),
    @XmlEnumValue("Dzd")
    DZD("Dzd"),
    @XmlEnumValue("Egp")
    EGP("Egp"),
    @XmlEnumValue("Ern")
    ERN("Ern"),
    @XmlEnumValue("Etb")
    ETB("Etb"),
    @XmlEnumValue("Eur")
    EUR("Eur"),
    @XmlEnumValue("Fjd")
    FJD("Fjd"),
    @XmlEnumValue("Fkp")
    FKP("Fkp"),
    @XmlEnumValue("Gbp")
    GBP("Gbp"),
    @XmlEnumValue("Gel")
    GEL("Gel"),
    @XmlEnumValue("Ghs")
    GHS("Ghs"),
    @XmlEnumValue("Gip")
    GIP("Gip"),
    @XmlEnumValue("Gmd")
    GMD("Gmd"),
    @XmlEnumValue("Gnf")
    GNF("Gnf"),
    @XmlEnumValue("Gtq")
    GTQ("Gtq"),
    @XmlEnumValue("Gyd")
    GYD("Gyd"),
    @XmlEnumValue("Hkd")
    HKD("Hkd"),
    @XmlEnumValue("Hnl")
    HNL("Hnl"),
    @XmlEnumValue("Hrk")
    HRK("Hrk"),
    @XmlEnumValue("Htg")
    HTG("Htg"),
    @XmlEnumValue("Huf")
    HUF("Huf"),
    @XmlEnumValue("Idr")
    IDR("Idr"),
    @XmlEnumValue("Ils")
    ILS("Ils"),
    @XmlEnumValue("Inr")
    INR("Inr"),
    @XmlEnumValue("Iqd")
    IQD("Iqd"),
    @XmlEnumValue("Irr")
    IRR("Irr"),
    @XmlEnumValue("Isk")
    ISK("Isk"),
    @XmlEnumValue("Jmd")
    JMD("Jmd"),
    @XmlEnumValue("Jod")
    JOD("Jod"),
    @XmlEnumValue("Jpy")
    JPY("Jpy"),
    @XmlEnumValue("Kes")
    KES("Kes"),
    @XmlEnumValue("Kgs")
    KGS("Kgs"),
    @XmlEnumValue("Khr")
    KHR("Khr"),
    @XmlEnumValue("Kmf")
    KMF("Kmf"),
    @XmlEnumValue("Kpw")
    KPW("Kpw"),
    @XmlEnumValue("Krw")
    KRW("Krw"),
    @XmlEnumValue("Kwd")
    KWD("Kwd"),
    @XmlEnumValue("Kyd")
    KYD("Kyd"),
    @XmlEnumValue("Kzt")
    KZT("Kzt"),
    @XmlEnumValue("Lak")
    LAK("Lak"),
    @XmlEnumValue("Lbp")
    LBP("Lbp"),
    @XmlEnumValue("Lkr")
    LKR("Lkr"),
    @XmlEnumValue("Lrd")
    LRD("Lrd"),
    @XmlEnumValue("Lsl")
    LSL("Lsl"),
    @XmlEnumValue("Ltl")
    LTL("Ltl"),
    @XmlEnumValue("Lyd")
    LYD("Lyd"),
    @XmlEnumValue("Mad")
    MAD("Mad"),
    @XmlEnumValue("Mdl")
    MDL("Mdl"),
    @XmlEnumValue("Mga")
    MGA("Mga"),
    @XmlEnumValue("Mkd")
    MKD("Mkd"),
    @XmlEnumValue("Mmk")
    MMK("Mmk"),
    @XmlEnumValue("Mnt")
    MNT("Mnt"),
    @XmlEnumValue("Mop")
    MOP("Mop"),
    @XmlEnumValue("Mro")
    MRO("Mro"),
    @XmlEnumValue("Mur")
    MUR("Mur"),
    @XmlEnumValue("Mvr")
    MVR("Mvr"),
    @XmlEnumValue("Mwk")
    MWK("Mwk"),
    @XmlEnumValue("Mxn")
    MXN("Mxn"),
    @XmlEnumValue("Mxv")
    MXV("Mxv"),
    @XmlEnumValue("Myr")
    MYR("Myr"),
    @XmlEnumValue("Mzn")
    MZN("Mzn"),
    @XmlEnumValue("Nad")
    NAD("Nad"),
    @XmlEnumValue("Ngn")
    NGN("Ngn"),
    @XmlEnumValue("Nio")
    NIO("Nio"),
    @XmlEnumValue("Nok")
    NOK("Nok"),
    @XmlEnumValue("Npr")
    NPR("Npr"),
    @XmlEnumValue("Nzd")
    NZD("Nzd"),
    @XmlEnumValue("Omr")
    OMR("Omr"),
    @XmlEnumValue("Pab")
    PAB("Pab"),
    @XmlEnumValue("Pen")
    PEN("Pen"),
    @XmlEnumValue("Pgk")
    PGK("Pgk"),
    @XmlEnumValue("Php")
    PHP("Php"),
    @XmlEnumValue("Pkr")
    PKR("Pkr"),
    @XmlEnumValue("Pln")
    PLN("Pln"),
    @XmlEnumValue("Pyg")
    PYG("Pyg"),
    @XmlEnumValue("Qar")
    QAR("Qar"),
    @XmlEnumValue("Ron")
    RON("Ron"),
    @XmlEnumValue("Rsd")
    RSD("Rsd"),
    @XmlEnumValue("Rub")
    RUB("Rub"),
    @XmlEnumValue("Rwf")
    RWF("Rwf"),
    @XmlEnumValue("Sar")
    SAR("Sar"),
    @XmlEnumValue("Sbd")
    SBD("Sbd"),
    @XmlEnumValue("Scr")
    SCR("Scr"),
    @XmlEnumValue("Sdg")
    SDG("Sdg"),
    @XmlEnumValue("Sek")
    SEK("Sek"),
    @XmlEnumValue("Sgd")
    SGD("Sgd"),
    @XmlEnumValue("Shp")
    SHP("Shp"),
    @XmlEnumValue("Sll")
    SLL("Sll"),
    @XmlEnumValue("Sos")
    SOS("Sos"),
    @XmlEnumValue("Srd")
    SRD("Srd"),
    @XmlEnumValue("Ssp")
    SSP("Ssp"),
    @XmlEnumValue("Std")
    STD("Std"),
    @XmlEnumValue("Svc")
    SVC("Svc"),
    @XmlEnumValue("Syp")
    SYP("Syp"),
    @XmlEnumValue("Szl")
    SZL("Szl"),
    @XmlEnumValue("Thb")
    THB("Thb"),
    @XmlEnumValue("Tjs")
    TJS("Tjs"),
    @XmlEnumValue("Tmt")
    TMT("Tmt"),
    @XmlEnumValue("Tnd")
    TND("Tnd"),
    @XmlEnumValue("Top")
    TOP("Top"),
    @XmlEnumValue("Try")
    TRY("Try"),
    @XmlEnumValue("Ttd")
    TTD("Ttd"),
    @XmlEnumValue("Twd")
    TWD("Twd"),
    @XmlEnumValue("Tzs")
    TZS("Tzs"),
    @XmlEnumValue("Uah")
    UAH("Uah"),
    @XmlEnumValue("Ugx")
    UGX("Ugx"),
    @XmlEnumValue("Usd")
    USD("Usd"),
    @XmlEnumValue("Usn")
    USN("Usn"),
    @XmlEnumValue("Uyi")
    UYI("Uyi"),
    @XmlEnumValue("Uyu")
    UYU("Uyu"),
    @XmlEnumValue("Uzs")
    UZS("Uzs"),
    @XmlEnumValue("Vef")
    VEF("Vef"),
    @XmlEnumValue("Vnd")
    VND("Vnd"),
    @XmlEnumValue("Vuv")
    VUV("Vuv"),
    @XmlEnumValue("Wst")
    WST("Wst"),
    @XmlEnumValue("Xaf")
    XAF("Xaf"),
    @XmlEnumValue("Xag")
    XAG("Xag"),
    @XmlEnumValue("Xau")
    XAU("Xau"),
    @XmlEnumValue("Xba")
    XBA("Xba"),
    @XmlEnumValue("Xbb")
    XBB("Xbb"),
    @XmlEnumValue("Xbc")
    XBC("Xbc"),
    @XmlEnumValue("Xbd")
    XBD("Xbd"),
    @XmlEnumValue("Xcd")
    XCD("Xcd"),
    @XmlEnumValue("Xdr")
    XDR("Xdr"),
    @XmlEnumValue("Xof")
    XOF("Xof"),
    @XmlEnumValue("Xpd")
    XPD("Xpd"),
    @XmlEnumValue("Xpf")
    XPF("Xpf"),
    @XmlEnumValue("Xpt")
    XPT("Xpt"),
    @XmlEnumValue("Xsu")
    XSU("Xsu"),
    @XmlEnumValue("Xts")
    XTS("Xts"),
    @XmlEnumValue("Xua")
    XUA("Xua"),
    @XmlEnumValue("Xxx")
    XXX("Xxx"),
    @XmlEnumValue("Yer")
    YER("Yer"),
    @XmlEnumValue("Zar")
    ZAR("Zar"),
    @XmlEnumValue("Zmw")
    ZMW("Zmw"),
    /**
     * The constant list has to stay in step with the schema enumeration above; a code the service
     * sends that is missing here cannot be mapped to a constant.
     */
    @XmlEnumValue("Zwl")
    ZWL("Zwl");
    /**
     * Holds the exact schema spelling used on the wire, which differs in case from the constant
     * name.
     */
    private final String value;

    Currency(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive, so fromValue("Eur") returns EUR while
     * fromValue("EUR") throws.
     */
    public static Currency fromValue(String v) {
        // A linear scan over every constant on each call; with this many codes a lookup costs one
        // comparison per constant until it finds a match.
        for (Currency c: Currency.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // An unknown code fails with the input as the message; a null argument also ends here,
        // since equals(null) is false for every constant.
        throw new IllegalArgumentException(v);
    }

}
