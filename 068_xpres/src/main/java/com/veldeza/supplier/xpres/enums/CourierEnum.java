/*
 * Fixed catalogue of couriers, each with a code, a display name and an srCode that is an empty
 * string for most entries. Jackson writes a courier as its code through getCode and reads one back
 * through fromCode, so the code is the JSON form. fromName finds a courier by its display name
 * instead. Both lookups scan values() in declaration order, ignore case and return null when
 * nothing matches, so callers must handle a null courier.
 */
package com.veldeza.supplier.xpres.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum CourierEnum {

  /**
   * Arguments are code, display name and srCode, in that order; an empty third argument means the
   * courier has no srCode.
   */
  FOUR_PX("FOURPX", "4PX", ""),
  AG_LOGISTICA("AG-LOGISTICA", "AG Logistica", ""),
  AIR_EXPRESS("AIR-EXPRESS-IT", "Air Express", ""),
  /**
   * AMAZON_SHIPPING and AMAZON are separate couriers, with codes AMAZON-SHIPPING and AMAZON and
   * srCodes AMAZON_SHIPPING and AMAZON_PRIME.
   */
  AMAZON_SHIPPING("AMAZON-SHIPPING", "Amazon Shipping", "AMAZON_SHIPPING"),
  ALIEXPRESS("ALIEXPRESS", "Aliexpress", ""),
  ALPI_WORLD("ALPI", "Alpi World", ""),
  AMATI_JR("AMATI-JR", "Amati JR", ""),
  AN_POST("AN-POST", "An Post", ""),
  APP2DELIVERY("APP2DELIVERY", "App2delivery", ""),
  ARAMEX("ARAMEX", "Aramex", ""),
  ARCO_SPEDIZIONI("ARCO", "Arco Spedizioni", ""),
  ASENDIA_EUROPE("ASENDIA", "Asendia Europe", ""),
  ASENDIA_GERMANY("ASENDIA-DE", "ASENDIA Germany", ""),
  ASENDIA_USA("ASENDIA-USA", "ASENDIA USA", ""),
  ASM("ASM", "ASM", ""),
  AUSTRALIA_POST("AUSTRALIA-POST", "Australia Post", ""),
  AUSTRIAN_POST("AUSTRIAN-POST", "Austrian Post", ""),
  BT_SERVICE("BETSERVICE", "B&T Service", ""),
  BELPOCHTA("BELPOCHTA", "Belpochta", ""),
  BIZ_COURIER("BIZ-COURIER", "Biz Courier", ""),
  BPOST("BPOST", "BPost", ""),
  BRAZIL_CORREIOS("BRAZIL-CORREIOS", "Brazil Correios", ""),
  /**
   * Code and srCode can differ entirely: this courier has code BRT, while getSrCode returns
   * BARTOLINI1.
   */
  BRT("BRT", "BRT", "BARTOLINI1"),
  BULGARIAN_POSTS("BULGARIAN-POSTS", "Bulgarian Posts", ""),
  CBL_LOGISTICA("CBL-LOGISTICA", "CBL Logistica", ""),
  CELERITAS("CELERITAS", "Celeritas", ""),
  /**
   * Several constant names use accented letters such as Č and Š, which Java allows in identifiers,
   * so the source has to be compiled with the encoding it is stored in.
   */
  ČESKA_POŠTA("CZECH-POST", "Česká pošta", ""),
  CEVA_LOGISTICS("CEVA-LOGISTICS", "Ceva Logistics", "CEVA_LOGISTICS"),
  CHINA_EMS("CHINA-EMS", "China EMS", ""),
  CHINA_POST("CHINA-POST", "China Post", ""),
  CHRONOPOST_FRANCE("CHRONOPOST-FR", "Chronopost France", ""),
  CNE_EXPRESS("CNE-EXPRESS", "CNE Express", ""),
  COLDLINE("COLDLINE", "Coldline", ""),
  COLIS_PRIVÉ("COLIS-PRIVE", "Colis Privé", ""),
  COLISSIMO("COLISSIMO", "Colissimo", ""),
  CORREOS("CORREOS", "Correos", ""),
  CORREOS_EXPRESS("CORREOS-EXPRESS", "Correos Express", ""),
  COURIER_EXPRES("COURIER-EXPRESS-IT", "Courier expres", ""),
  /**
   * Code PTI maps to POSTE_ITALIANE and code CRONO-PTI to this constant, so the two share no code.
   */
  CRONO_POSTE("CRONO-PTI", "Crono Poste", "POSTE_ITALIANE_CRONO"),
  CRONO_REVERSE("CRONO-REVERSE", "Crono Reverse", ""),
  CTS_GROUP("CTS_GROUP", "CTS GROUP", ""),
  CTT("CTT", "CTT", ""),
  CYPRUS_POST("CYPRUS-POST", "Cyprus Post", ""),
  DAC("DAC-IT", "D.A.C", ""),
  DB_SCHENKER("DBSCHENKER", "DB Schenker", "DBSCHENKER"),
  DEUTSCHE_POST("DEUTSCHE-POST", "Deutsche Post", ""),
  DEUTSCHE_POST_DHL("DHL-DE", "Deutsche Post DHL", ""),
  DHL_ECOMMERCE("DHL-ECOMMERCE", "DHL eCommerce", ""),
  DHL_EXPRESS("DHL", "DHL Express", "DHL"),
  DHL_FREIGHT("DHL-FREIGHT", "DHL Freight", "DHL_FREIGHT"),
  DHL_PAKET("DHL-PAKET", "DHL Paket", "DHL_PACKET"),
  DHL_PARCEL_NL("DHLPARCEL-NL", "DHL Parcel NL", ""),
  DHL_PARCEL_SPAIN("DHLPARCEL-ES", "DHL Parcel Spain", ""),
  DMM_NETWORK("DMM", "DMM Network", "DMM"),
  DPD("DPD", "DPD", ""),
  DPD_FRANCE("DPD-FR", "DPD France", ""),
  DPD_UK("DPD-UK", "DPD UK", ""),
  DSV("DSV", "DSV", ""),
  ELTA_HELLENIC_POST("ELTA-HELLENIC-POST", "ELTA Hellenic Post", ""),  
  EMIRATES_POST("EMIRATES-POST", "Emirates Post", ""),
  ENERGO_LOGISTIC("ENERGO-LOGISTIC", "Energo Logistic", "ENERGO_LOGISTIC"),
  ENVIALIA("ENVIALIA", "Envialia", ""),
  FAST_WORLD_LOGISTIC("FAST-WL", "FAST WORLD LOGISTIC", ""),
  FEDEX("FEDEX", "FedEx", "FEDEX"),
  FERCAM_LOGISTICS("FERCAM", "FERCAM Logistics", "FERCAM"),
  FERMOPOINT("FERMOPOINT", "Fermopoint", ""),
  FINESSO("FINESSO", "Finesso", ""),
  GLOBAL_TRASPORTI("GLOBALTR", "Global Trasporti", ""),
  /**
   * Code GLS-ITA belongs to this constant while the bare code GLS belongs to GLS_EUROPE, so
   * fromCode("gls") returns GLS_EUROPE.
   */
  GLS("GLS-ITA", "GLS", "GLS"),
  GLS_EUROPE("GLS", "GLS Europe", ""),
  GLS_FRANCE("GLS-FR", "GLS France", ""),
  GLS_SPAIN("GLS-SPAIN", "GLS Spain", ""),
  GO_EXPRESS_LOGISTICS("GO-EXPRESS", "GO! Express & Logistics", ""),
  HERMES_GERMANY("HERMES-DE", "Hermes Germany", ""),
  HERMES_ITALY("HERMES-IT", "Hermes Italy", ""),
  HERMES_UK("HERMES", "Hermes UK", ""),
  HONG_KONG_POST("HONG-KONG-POST", "Hong Kong Post", ""),
  HR_PARCEL("HRP", "HR Parcel", ""),
  HRVATSKA_POŠTA("HRVATSKA-POSTA", "Hrvatska pošta", ""),
  INSTALLO("INSTALLO", "Installo", ""),
  INTEGRA2("INTEGRA2", "Integra2", ""),
  JERSEY_POST("JERSEY-POST", "Jersey Post", ""),
  KOREA_POST("KOREA-POST", "Korea Post", ""),
  LA_POSTE("LA-POSTE", "La Poste", ""),
  LATVIJAS_PASTS("LATVIJAS-PASTS", "Latvijas Pasts", ""),
  LICCARDI_TRASPORTI("LICCARDI", "Liccardi Trasporti", "LICCARDI"),
  LIETUVOS_PASTAS("LIETUVOS-PASTAS", "Lietuvos Pastas", ""),
  LUXEMBOURG_POST("LUXEMBOURG-POST", "Luxembourg Post", ""),
  MAGYAR_POSTA("MAGYAR-POSTA", "Magyar Posta", ""),
  MAIL_BOXES_ETC_ITALIA("MBE-IT", "Mail Boxes Etc. Italia", ""),
  MALTA_POST("MALTA-POST", "Malta Post", ""),
  /**
   * Unlike most srCode values this one is mixed case, and getSrCode returns it exactly as written,
   * Milkman, with no case change.
   */
  MILKMAN("MILKMAN", "Milkman", "Milkman"),
  MONDIAL_RELAY("MONDIALRELAY", "Mondial Relay", ""),
  MRW("MRW-ES", "MRW", ""),
  NACEX("NACEX-ES", "Nacex", ""),
  NEXIVE("NEXIVE", "Nexive", "NEXIVE_REG"),
  NOPAR_SOLUTIONS("NOPAR", "Nopar Solutions", ""),
  OMNIVA("OMNIVA", "Omniva", ""),
  ONE_EXPRESS("ONEXP", "One Express", ""),
  ONTRAC("ONTRAC", "OnTrac", ""),
  PACKETA("PACKETA", "Packeta", ""),
  PALLETWAYS("PALLETW", "Palletways", ""),
  PALLEX("PALLEX", "Pallex", ""),
  PARCEL_FORCE("PARCEL-FORCE", "Parcel Force", ""),
  POCZTA_POLSKA("POCZTA-POLSKA", "Poczta Polska", ""),
  POS_MALAYSIA("POS-MALAYSIA", "Pos Malaysia", ""),
  POȘTA_ROMÂNĂ("POSTA-ROMANA", "Poșta Română", ""),
  POŠTA_SLOVENIJE("SLOVENIA-POST", "Pošta Slovenije", ""),
  POSTE_ITALIANE("PTI", "Poste Italiane", "POSTE_ITALIANE"),
  POSTEN_NORGE("POSTEN-NORGE", "Posten Norge", ""),
  POSTI("POSTI", "Posti", ""),
  POSTNL_INTERNATIONAL("POSTNL-INT", "PostNL International", ""),
  POSTNL_INTERNATIONAL_3S("POSTNL-3S", "PostNL International 3S", ""),
  POSTNORD_DENMARK("POSTNORD-DENMARK", "PostNord Denmark", ""),
  POSTNORD_SWEDEN("POSTNORD-SWEDEN", "PostNord Sweden", ""),
  QHD("QHD", "QHD", ""),
  RAMONEDA("RDA", "Ramoneda", ""),
  REDUR("REDUR", "Redur", ""),
  ROYAL_MAIL("ROYAL-MAIL", "Royal Mail", ""),
  RPOST("RPOST", "RPost", ""),
  RUSSIAN_POST("RUSSIAN-POST", "Russian Post", ""),
  SF_EXPRESS("SF-EXPRESS", "S.F. Express", ""),
  SAILPOST("SAILPOST", "Sailpost", "SAILPOST"),
  SAN_MARINO_MAIL("SMM-IT", "San Marino Mail", ""),
  SDA("SDA", "SDA", "SDA"),
  SDA_RACCOMANDATA("SDA-RACCOMANDATA", "SDA Raccomandata", ""),
  SENDABOX("SENDABOX", "Sendabox", ""),
  SENDING_TRANSPORTE_URGENTE("SENDING", "Sending Transporte Urgente", ""),
  SEUR("SEUR", "Seur", ""),
  SGT_CORRIERE_ESPRESSO("SGT", "SGT Corriere Espresso", ""),
  SINOTRANS("SINOTRANS", "Sinotrans", ""),
  SKYNET_ITALY("SKYNET-ITA", "SkyNet Italy", ""),
  SKYNET_WORLDWIDE_EXPRESS("SKYNET", "SkyNet Worldwide Express", ""),
  SOUTH_AFRICAN_POST("SOUTH-AFRICAN-POST", "South African Post", ""),
  SPEDIAMO_IT("SPEDIAMO", "Spediamo.it", "SPEDIAMO.IT"),
  SPRING_GDS("SPRING-GDS", "Spring GDS", ""),
  STEF("STEF-IT", "STEF", ""),
  SUSA("SUSA", "Susa", ""),
  SWISS_POST("SWISS-POST", "Swiss Post", ""),
  TWS_EXPRESS_COURIER("TWS", "T.W.S. Express Courier", ""),
  TECNOTRANS("TECNO-TRANS", "Tecnotrans", ""),
  TEMPO_ONE("TEMPO-ONE", "Tempo One", ""),
  TIPSA("TIPSA", "TIPSA", ""),
  TNT("TNT", "TNT", ""),
  TNT_CLICK("TNT-CLICK", "TNT Click", ""),
  TNT_ESPAÑA("TNT-ES", "TNT España", ""),
  /**
   * TNT_ITALIA, not the TNT constant, carries srCode TNT; the TNT constant itself has an empty
   * srCode.
   */
  TNT_ITALIA("TNT-ITA", "TNT Italia", "TNT"),
  TNT_UK("TNT-UK", "TNT UK", ""),
  TOLL_GROUP("TOLL", "Toll Group", ""),
  TOURLINE_EXPRESS("TOURLINE-EXPRESS", "Tourline Express", ""),
  TRAKPAK("TRAKPAK", "Trakpak", ""),
  UPS("UPS", "UPS", ""),
  USPS("USPS", "USPS", ""),
  YAMATO_TRANSPORT("YAMATO", "Yamato Transport", ""),
  YANWEN("YANWEN", "Yanwen", ""),
  YDH("YDH", "Ydh", ""),
  YODEL_DOMESTIC("YODEL", "Yodel Domestic", ""),
  YUN_EXPRESS("YUNEXPRESS", "Yun Express", ""),
  ZELERIS("ZELERIS-ES", "Zeleris", ""),
  ZÜST_AMBROSETTI("ZUST", "Züst Ambrosetti", "Zust"),
  /**
   * values() returns constants in declaration order, so if two constants ever shared a code or
   * name, the earlier one would win in both lookups.
   */
  AMAZON("AMAZON", "Amazon", "AMAZON_PRIME");
  
  /**
   * code is the identifier used in JSON, name is the display label, and srCode is a second code
   * stored verbatim that is empty for most couriers.
   */
  private String code;
  private String name;
  private String srCode;

  private CourierEnum(String code, String name, String srCode) {
    this.code = code; 
    this.name = name;      
    this.srCode = srCode;      
  }

  public String getName() {
    return this.name;
  }

  /**
   * Compares the argument with each display name, ignoring case, so fromName("dhl express")
   * returns DHL_EXPRESS; a null or unknown argument returns null because equalsIgnoreCase(null) is
   * false.
   */
  public static CourierEnum fromName(String c) {
    for (CourierEnum e : CourierEnum.values()) {
      if(e.name.equalsIgnoreCase(c))
        return e;
    }
    return null;
  }    
  
  /**
   * Jackson uses this to turn a JSON string into a courier; matching ignores case, so "dhl-paket"
   * yields DHL_PAKET, and an unknown code makes this method return null without throwing.
   */
  @JsonCreator
  public static CourierEnum fromCode(String code) {
    for (CourierEnum e : CourierEnum.values()) {
      if(e.code.equalsIgnoreCase(code)) {
        return e;
      }
    }
    return null;
  }

  /**
   * Makes Jackson serialise a courier as its code, so DHL_PAKET becomes "DHL-PAKET", the same form
   * fromCode accepts.
   */
  @JsonValue
  public String getCode() {
    return this.code;
  }
  
  /**
   * Returns the third constructor argument verbatim, so couriers without one, such as UPS, give an
   * empty string and never null.
   */
  public String getSrCode(){
    return srCode;
  }
}
