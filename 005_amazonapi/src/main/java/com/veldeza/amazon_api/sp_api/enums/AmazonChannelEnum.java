/*
 * Fixed table of 21 marketplaces, each holding a channel code, a service URL, the storefront site,
 * a three-letter country, the SP-API endpoint, the seller central host, the spLWAServer host, an
 * AWS region, a two-letter country code, an AWS host template and a developer id. Code finds an
 * entry by channel code through fromChannelCode or getMap and then reads its fields through
 * getters. The STS and SQS hosts are not stored but derived on every call by filling the
 * template's {aws_service} placeholder with a name from AmazonServiceEnum.
 */
package com.veldeza.amazon_api.sp_api.enums;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public enum AmazonChannelEnum {

	/**
	 * Arguments are positional in the constructor's order: the sixth is the seller central host
	 * and the seventh the spLWAServer host, and the AWS region given eighth must match the region
	 * written inside the host template two places later.
	 */
	ITALY("APJ6JRA9NG5V4",
			"https://mws-eu.amazonservices.com",
			"https://www.amazon.it",
			"ITA",
			"https://sellingpartnerapi-eu.amazon.com", 
			"https://sellercentral-europe.amazon.com"
			, "https://api.amazon.com"
			, "eu-west-1"
			,"IT"
			, "https://{aws_service}.eu-west-1.amazonaws.com"
			, "447258567346"

	),
	SPAIN("A1RKKUPIHCS9HS",
			"https://mws-eu.amazonservices.com",
			"https://www.amazon.es",
			"ESP",
			"https://sellingpartnerapi-eu.amazon.com",
			"https://sellercentral-europe.amazon.com"
			, "https://api.amazon.com"
			, "eu-west-1"
			,"ES"
			, "https://{aws_service}.eu-west-1.amazonaws.com"
			, "447258567346"

	),
	FRANCE("A13V1IB3VIYZZH",
			"https://mws-eu.amazonservices.com",
			"https://www.amazon.fr",
			"FRA",
			"https://sellingpartnerapi-eu.amazon.com",
			"https://sellercentral-europe.amazon.com"
			, "https://api.amazon.com"
			, "eu-west-1"
			,"FR"
			, "https://{aws_service}.eu-west-1.amazonaws.com"
			, "447258567346"

	),
	GERMANY("A1PA6795UKMFR9",
			"https://mws-eu.amazonservices.com",
			"https://www.amazon.de",
			"DEU",
			"https://sellingpartnerapi-eu.amazon.com",
			"https://sellercentral-europe.amazon.com"
			, "https://api.amazon.com"
			, "eu-west-1"
			,"DE"
			, "https://{aws_service}.eu-west-1.amazonaws.com"
			, "447258567346"

	),
	NETHERLANDS("A1805IZSGTT6HS",
			"https://mws-eu.amazonservices.com",
			"https://www.amazon.nl",
			"NLD",
			"https://sellingpartnerapi-eu.amazon.com",
			"https://sellercentral.amazon.nl"
			, "https://api.amazon.com"
			, "eu-west-1"
			,"NL"
			, "https://{aws_service}.eu-west-1.amazonaws.com"
			, "447258567346"

	),
	UNITED_KINGDOM("A1F83G8C2ARO7P",
			"https://mws-eu.amazonservices.com",
			"https://www.amazon.co.uk",
			"GBR",
			"https://sellingpartnerapi-eu.amazon.com",
			"https://sellercentral-europe.amazon.com"
			, "https://api.amazon.com"
			, "eu-west-1"
			,"UK"
			, "https://{aws_service}.eu-west-1.amazonaws.com"
			, "447258567346"

	),
	USA("ATVPDKIKX0DER",
			"https://mws.amazonservices.com",
			"https://www.amazon.com",
			"USA",
			"https://sellingpartnerapi-na.amazon.com",
			"https://sellercentral.amazon.com"
			, "https://api.amazon.com"
			, "us-east-1"
			,"US"
			, "https://{aws_service}.us-east-1.amazonaws.com"
			, "157818634512"

	),
	MEXICO("A1AM78C64UM0Y8",
			"https://mws.amazonservices.com.mx",
			"https://www.amazon.com.mx",
			"MEX",
			"https://sellingpartnerapi-na.amazon.com",
			"https://sellercentral.amazon.com.mx"
			, "https://api.amazon.com"
			, "us-east-1"
			,"MX"
			, "https://{aws_service}.us-east-1.amazonaws.com"
			, "157818634512"

	),
	JAPAN("A1VC38T7YXB528",
			"https://mws.amazonservices.jp",
			"https://www.amazon.jp",
			"JPN",
			"https://sellingpartnerapi-fe.amazon.com",
			"https://sellercentral.amazon.co.jp"
			, "https://api.amazon.com"
			, "us-west-2"
			,"JP"
			, "https://{aws_service}.us-west-2.amazonaws.com"
			, "855968486867"

	),
	/**
	 * Only the first four fields are filled; every later field is an empty string, so
	 * getAwsSTSServer and getAwsSQSServer also return empty strings here rather than null.
	 */
	CHINA("AAHKV2X7AFYLW",
			"https://mws.amazonservices.com.cn",
			"https://www.amazon.cn",
			"CHN"
			, "", "", "", "", ""
			, ""
			,""

	),
	CANADA("A2EUQ1WTGCTBG2",
			"https://mws.amazonservices.ca",
			"https://www.amazon.ca",
			"CAN",
			"https://sellingpartnerapi-na.amazon.com",
			"https://sellercentral.amazon.ca"
			, "https://api.amazon.com"
			, "us-east-1"
			,"CA"
			, "https://{aws_service}.us-east-1.amazonaws.com"
			, "157818634512"

	),
	INDIA("A21TJRUUN4KGV",
			"https://mws.amazonservices.in",
			"https://www.amazon.in",
			"IND",
			"https://sellingpartnerapi-eu.amazon.com",
			"https://sellercentral.amazon.in"
			, "https://api.amazon.com"
			, "eu-west-1"
			,"IN"
			, "https://{aws_service}.eu-west-1.amazonaws.com"
			, "447258567346"

	),
	UAE("A2VIGQ35RCS4UG",
			"https://mws.amazonservices.ae",
			"https://www.amazon.ae",
			"ARE",
			"https://sellingpartnerapi-eu.amazon.com",
			"https://sellercentral.amazon.ae"
			, "https://api.amazon.com"
			, "eu-west-1"
			,"AE"
			,  "https://{aws_service}.eu-west-1.amazonaws.com"
			, "447258567346"

	),
	TURKEY("A33AVAJ2PDY3EV",
			"https://mws-eu.amazonservices.com",
			"https://www.amazon.com.tr/",
			"TUR",
			"https://sellingpartnerapi-eu.amazon.com",
			"https://sellercentral.amazon.com.tr"
			, "https://api.amazon.com"
			, "eu-west-1"
			,"TR"
			, "https://{aws_service}.eu-west-1.amazonaws.com"
			, "447258567346"

	),
	AUSTRALIA("A39IBJ37TRP1C6",
			"https://mws.amazonservices.com.au",
			"https://www.amazon.com.au/",
			"AUS",
			"https://sellingpartnerapi-fe.amazon.com",
			"https://sellercentral.amazon.com.au"
			, "https://api.amazon.com"
			, "us-west-2"
			,"AU"
			, "https://{aws_service}.us-west-2.amazonaws.com"
			, "855968486867"

	),
	SINGAPORE("A19VAU5U5O7RUS",
			"https://mws-fe.amazonservices.com",
			"https://www.amazon.sg/",
			"SGP",
			"https://sellingpartnerapi-fe.amazon.com",
			"https://sellercentral.amazon.sg"
			, "https://api.amazon.com"
			, "us-west-2"
			,"SG"
			,"https://{aws_service}.us-west-2.amazonaws.com"
			, "855968486867"

	),
	SWEDEN("A2NODRKZP88ZB9",
			"https://mws-eu.amazonservices.com",
			"https://www.amazon.se",
			"SWE",
			"https://sellingpartnerapi-eu.amazon.com",
			"https://sellercentral.amazon.se"
			, "https://api.amazon.com"
			, "eu-west-1"
			,"SE"
			,  "https://{aws_service}.eu-west-1.amazonaws.com"
			, "447258567346"

	),
	POLAND("A1C3SOZRARQ6R3",
			"https://mws-eu.amazonservices.com",
			"https://www.amazon.pl",
			"POL",
			"https://sellingpartnerapi-eu.amazon.com",
			"https://sellercentral.amazon.pl"
			, "https://api.amazon.com"
			, "eu-west-1"
			,"PL"
			,  "https://{aws_service}.eu-west-1.amazonaws.com"
			, "447258567346"

	),
	SAUDIARABIA("A17E79C6D8DWNP",
			"https://mws-eu.amazonservices.com",
			"https://www.amazon.sa",
			"SAU",
			"https://sellingpartnerapi-eu.amazon.com",
			"https://sellercentral.amazon.sa"
			, "https://api.amazon.com"
			, "eu-west-1"
			,"SA"
			,  "https://{aws_service}.eu-west-1.amazonaws.com"
			, "447258567346"

	),
	BELGIUM("AMEN7PMS3EDWL",
			"https://mws-eu.amazonservices.com",
			"https://www.amazon.be",
			"BEL",
			"https://sellingpartnerapi-eu.amazon.com",
			"https://sellercentral-europe.amazon.com"
			, "https://api.amazon.com"
			, "eu-west-1"
			,"BE"
			,  "https://{aws_service}.eu-west-1.amazonaws.com"
			, "447258567346"

	),
	IRELAND("A28R8C7NBKEWEA",
			"https://mws-eu.amazonservices.com",
			"https://www.amazon.ie",
			"IRL",
			"https://sellingpartnerapi-eu.amazon.com",
			"https://sellercentral.amazon.ie"
			, "https://api.amazon.com"
			, "eu-west-1"
			,"IE"
			,  "https://{aws_service}.eu-west-1.amazonaws.com"
			, "447258567346"

	);

	/**
	 * Matched ignoring case by fromChannelCode and exactly by getMap; all 21 codes in the table
	 * differ, so neither lookup can find two entries.
	 */
	private final String channelCode;
	private final String serviceUrl;
	private final String site;
	private final String siteCountry;
	private final String spServiceUrl;

	private final String spSellerCentralServer;
	private final String spLWAServer;
	/**
	 * The same region also appears inside awsServer, so changing an entry's region means editing
	 * both of its fields.
	 */
	private final String awsRegion;
	private final String countryCode;
	/**
	 * Template carrying the {aws_service} placeholder; it has no plain getter and is read only
	 * through getAwsSTSServer and getAwsSQSServer.
	 */
	private final String awsServer;
	/**
	 * Every entry that shares an AWS region carries the same value in the table, so this id
	 * follows the region group.
	 */
	private final String developerId;


	AmazonChannelEnum(String channelCode, String serviceUrl, String site, String siteCountry
			, String spServiceUrl
			, String spSellerCentralServer
			, String spLWAServer
			, String awsRegion
			, String countryCode
			, String awsServer
			, String developerId

	) {
		this.channelCode = channelCode;
		this.serviceUrl = serviceUrl;
		this.site = site;
		this.siteCountry = siteCountry;
		this.spServiceUrl = spServiceUrl;
		this.spLWAServer = spLWAServer;
		this.spSellerCentralServer = spSellerCentralServer;
		this.awsRegion = awsRegion;
		this.countryCode = countryCode;
		this.awsServer = awsServer;
		this.developerId = developerId;
	}

	/**
	 * Walks values() in declaration order and returns the first entry whose channel code equals
	 * the argument ignoring case, so ITALY's code in lower case still finds ITALY. An unknown code
	 * returns null, and so does a null argument, because equalsIgnoreCase with null is false;
	 * callers must check the result for null.
	 */
	public static AmazonChannelEnum fromChannelCode(String code) {
		for(AmazonChannelEnum e : AmazonChannelEnum.values()) {
			if(e.channelCode.equalsIgnoreCase(code)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Builds a new HashMap of all 21 entries on each call, keyed by the exact channel code; unlike
	 * fromChannelCode this lookup is case-sensitive, and changes a caller makes to the returned
	 * map do not reach the enum or any later map.
	 */
	public static Map<String,AmazonChannelEnum> getMap() {
		Map<String,AmazonChannelEnum> retval = new HashMap<String,AmazonChannelEnum>();
		for(AmazonChannelEnum e : AmazonChannelEnum.values()) {
			retval.put(e.channelCode, e);
		}
		return retval;
	}

	public String getChannelCode() {
		return channelCode;
	}
	public String getServiceUrl() {
		return serviceUrl;
	}
	public String getSite() {
		return site;
	}
	public String getSiteCountry() {
		return siteCountry;
	}
	public String getSpServiceUrl() {
		return spServiceUrl;
	}
	public String getAwsRegion() {
		return awsRegion;
	}
	public String getCountryCode() {
		return countryCode;
	}
	public String getSpLWAServer() { return spLWAServer; }
	public String getSpSellerCentralServer() { return spSellerCentralServer; }
	/**
	 * Fills the template's {aws_service} placeholder with sts on each call, so for ITALY it yields
	 * the sts host in eu-west-1. StringUtils.replace leaves a string without the placeholder
	 * unchanged, which is why CHINA yields an empty string.
	 */
	public String getAwsSTSServer() { return StringUtils.replace(awsServer, "{aws_service}", AmazonServiceEnum.sts.getService()); }
	/**
	 * Same substitution as the STS getter but with sqs, giving for ITALY the sqs host in
	 * eu-west-1.
	 */
	public String getAwsSQSServer() { return StringUtils.replace(awsServer, "{aws_service}", AmazonServiceEnum.sqs.getService()); }
	public String getDeveloperId() { return developerId; }
}
