/*
 * Wraps a Shop_rule row to decide which products a shop rule applies to, both in memory and as SQL
 * over the product table. The constructor parses the rule's JSON setting into an object whose
 * class is chosen by rule_type, then turns null text criteria into empty strings, which later
 * comparisons rely on. match(Product) tests one product against categories, brand/SKU/EAN lists,
 * numeric ranges and a title pattern. buildMatchSQLWhere builds the matching named-parameter WHERE
 * clause, and match(BaseDAO, Shop_catalog) runs it to get product ids. Rules of priority 0 that
 * are neither filter nor markup_b2b match every product of their catalog.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.veldeza.common.dao.BaseDAO;
import com.veldeza.common.gpsr.GpsrHazmat;
import com.veldeza.common.gpsr.GpsrManufacturer;
import com.veldeza.common.gpsr.GpsrProductSafety;
import com.veldeza.common.gpsr.GpsrResponsiblePersons;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.company.Shop_rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * model to avoid this chain model change (use this class instead) <br/>
 * when complex method on setting is necessary <br/>
 * Shop_rule -> |rule_setting| -> [setting Object] -> |match_method| -> [getSetting] <br/>
 *
 */
public class ShopRule {

	/**
	 * Wrapped row, kept by reference; the constructor writes empty strings into its null text
	 * fields, so the caller's object changes too.
	 */
	private final Shop_rule shopRule;
	/**
	 * Parsed setting whose class depends on rule_type; stays null for filter rules.
	 */
	private Object shopSetting;

	public Shop_rule getShopRule() {
		return shopRule;
	}

	public Object getShopSetting() {
		return shopSetting;
	}

	/**
	 * Title pattern: text with no star at either end is wrapped as *text* and so matches anywhere
	 * in the title, while a leading or trailing star is kept as given. With supportList false the
	 * whole title, commas included, is one token. An empty title becomes "**", which matches any
	 * non-null product title.
	 */
	public static class RuleStringTitleLike extends RuleStringLike {

		public RuleStringTitleLike(String in) {
			super(titleToField(in), false);
		}

		@Override
		protected List<String> fromInputToTokens(String in) {
			// Keeps the input whole instead of splitting on commas.
			return List.of(in);
		}

		private static String titleToField(String in) {
			if (in.startsWith("*"))
				return in;
			else if (in.endsWith("*"))
				return in;
			else
				return "*" + in + "*";
		}
	}

	/**
	 * Comma-separated list of patterns matched case-insensitively; a value matches when any token
	 * matches, and a null or empty list matches everything.
	 */
	public static class RuleStringLike {

		public final List<Token> listStringLower;

		/**
		 * One pattern: *x means ends with x, x* starts with x, *x* contains x. A token like ab*c
		 * has no star at either end and is compared whole, star included.
		 */
		public record Token(String token) {
			public boolean match(String value) {
				var tt = token.replace("*", "");
				if (token.startsWith("*") && token.endsWith("*")) {
					return value.contains(tt);
				} else if (token.startsWith("*")) {
					return value.endsWith(tt);
				} else if (token.endsWith("*")) {
					return value.startsWith(tt);
				} else {
					return token.equals(value);
				}
			}
		}

		/**
		 * With supportList the lower-cased input is split by fromInputToTokens, so "Acme , Foo"
		 * gives acme and foo; otherwise the whole lower-cased input is one token. The emptiness
		 * check runs on the input as passed.
		 */
		public RuleStringLike(String in, boolean supportList) {
			if (Strings.isNullOrEmpty(in)) {
				listStringLower = List.of();
				return;
			} else if (supportList) {
				List<String> listString = fromInputToTokens(in.toLowerCase());
				listStringLower = listString.stream().map(Token::new).collect(Collectors.toList());
			} else {
				listStringLower = List.of(new Token(in.toLowerCase()));
			}
		}

		/**
		 * Single spaces around commas are removed before splitting: "a , b,c" becomes "a ,b,c",
		 * then "a,b,c", giving a, b and c.
		 */
		protected List<String> fromInputToTokens(String in) {
			return Arrays.asList(in.replace(", ", ",").replace(" ,", ",").split(","));
		}

		/**
		 * The supplier is called only when there is at least one token. A null product value fails
		 * any non-empty list, and the value is lower-cased to meet the lower-cased tokens.
		 */
		public boolean match(Supplier<String> p) {
			if (listStringLower.isEmpty()) {
				return true;
			}
			var value = p.get();
			if (value == null) {
				return false;
			}

			return listStringLower.stream().anyMatch(token -> token.match(value.toLowerCase()));
		}
	}

	/**
	 * parseSetting reads only rule_type and setting, so it can run before fixNullValues; match and
	 * buildMatchSQLWhere then rely on the empty-string defaults.
	 */
	public ShopRule(Shop_rule shopRule) {
		this.shopRule = shopRule;

		parseSetting();
		fixNullValues();
	}

	/**
	 * A null setting throws even for filter rules. Jackson and runtime errors are rethrown wrapped
	 * with the rule id, and an unrecognised rule_type falls through to the final exception.
	 */
	protected void parseSetting() {
		if (shopRule.getSetting() == null) {
			throw new RuntimeException("Unable to parse setting  shop_rule.id=" + shopRule.getId().toString()
					+ "because shop_rule.setting is null");
		}
		if (shopRule.getRule_type().equals("filter")) {
			return;
		}
		try {
			if (shopRule.getRule_type().equals("markup")) {
				shopSetting = new MarkupSetting(shopRule.getSetting());
				return;
			} else if (shopRule.getRule_type().equals("markup_b2b")) {
				shopSetting = new ObjectMapper().treeToValue(shopRule.getSetting(), MarkupB2bSetting.class);
				return;
			} else if (shopRule.getRule_type().equals("shipping")) {
				shopSetting = new ShippingSetting(shopRule.getSetting());
				return;
			} else if (shopRule.getRule_type().equals("quantity")) {
				shopSetting = new QuantitySetting(shopRule.getSetting());
				return;
			} else if (shopRule.getRule_type().equals("template")) {
				shopSetting = new TemplateSetting(shopRule.getSetting());
				return;
			} else if (shopRule.getRule_type().equals("title")) {
				shopSetting = new TitleSetting(shopRule.getSetting());
				return;
			} else if (shopRule.getRule_type().equals("policy")) {
				shopSetting = new PolicySetting(shopRule.getSetting());
				return;
			} else if (shopRule.getRule_type().equals("payment")) {
				shopSetting = new PaymentSetting(shopRule.getSetting());
				return;
			} else if (shopRule.getRule_type().equals("gpsr_manufacturer")) {
				shopSetting = new ObjectMapper().treeToValue(shopRule.getSetting(), GpsrManufacturer.class);
				return;
			} else if (shopRule.getRule_type().equals("gpsr_responsible_persons")) {
				shopSetting = new ObjectMapper().treeToValue(shopRule.getSetting(), GpsrResponsiblePersons.class);
				return;
			} else if (shopRule.getRule_type().equals("gpsr_product_safety")) {
				shopSetting = new ObjectMapper().treeToValue(shopRule.getSetting(), GpsrProductSafety.class);
				return;
			} else if (shopRule.getRule_type().equals("gpsr_hazmat")) {
				shopSetting = new ObjectMapper().treeToValue(shopRule.getSetting(), GpsrHazmat.class);
				return;
			}
		} catch (JsonProcessingException re) {
			throw new RuntimeException("Error while parsing setting for rule " + shopRule.getId(), re);
		} catch (RuntimeException re) {
			throw new RuntimeException("Error while parsing setting for rule " + shopRule.getId(), re);
		}
		throw new RuntimeException("Unable to parse setting for shop_rule.id=" + shopRule.getId().toString()
				+ ", type: " + shopRule.getRule_type());
	}

	public Boolean match(Product p) {
		return match(p, null);
	}

	/**
	 * @param scs
	 *            nullable
	 * @see ShopRule#buildMatchSQLWhere
	 */
	public Boolean match(Product p, ShopCatalogSetting scs) {
		// For a catch-all rule ret starts true, and the |= below can only add matches, so the
		// criteria cannot make it false.
		var ret = shopRule.getPriority() == 0 && !shopRule.getRule_type().equals("filter")
				&& !shopRule.getRule_type().equals("markup_b2b");
		// The catalog setting's price method replaces price1 when given; if it throws, price1 is
		// used.
		var price = p.getPrice1();
		if (null != scs) {
			try {
				price = scs.getMethod_get_price().apply(p);
			} catch (Exception ex) {
				price = p.getPrice1();
			}
		}

		// An empty rule category means any category; otherwise equality ignores case.
		final BiFunction<Supplier<String>, Supplier<String>, Boolean> matchEquals = (Supplier<String> rule,
				Supplier<String> product) -> {
			String ruleValue = rule.get();
			if (Strings.isNullOrEmpty(ruleValue)) {
				return true;
			} else {
				return ruleValue.equalsIgnoreCase(product.get());
			}
		};
		// A numeric bound of 0 means unbounded: with price_start 10 and price_end 0, a price of 15
		// passes and 5 fails. Short-circuit && stops evaluating after the first failing criterion.
		ret |= (matchEquals.apply(shopRule::getCatalog_category1, p::getCatalog_category1)
				&& matchEquals.apply(shopRule::getCatalog_category2, p::getCatalog_category2)
				&& matchEquals.apply(shopRule::getCatalog_category3, p::getCatalog_category3)
				&& new RuleStringLike(shopRule.getBrands(), true).match(p::getBrand)
				&& new RuleStringLike(shopRule.getSkus(), true).match(p::getSku)
				&& new RuleStringLike(shopRule.getEans(), true).match(p::getEan)
				&& // compare single
				(shopRule.getPrice_start() == 0 || shopRule.getPrice_start() <= price)
				&& (shopRule.getPrice_end() == 0 || shopRule.getPrice_end() >= price)
				&& (shopRule.getQuantity_start() == 0 || shopRule.getQuantity_start() <= p.getQuantity())
				&& (shopRule.getQuantity_end() == 0 || shopRule.getQuantity_end() >= p.getQuantity())
				&& (shopRule.getWeight_start() == 0 || shopRule.getWeight_start() <= p.getWeight())
				&& (shopRule.getWeight_end() == 0 || shopRule.getWeight_end() >= p.getWeight())
				&& (shopRule.getDelivery_days_min() == 0
						|| shopRule.getDelivery_days_min() <= p.getDelivery_days().intValue())
				&& (shopRule.getDelivery_days_max() == 0
						|| shopRule.getDelivery_days_max() >= p.getDelivery_days().intValue())
				&& new RuleStringTitleLike(shopRule.getTitle()).match(p::getTitle)// compare string
		);
		return ret;
	}

	/**
	 * Suffix for generated parameter names; it keeps rising across calls on this instance, so
	 * clauses built into one args never reuse a name.
	 */
	private AtomicInteger seq = new AtomicInteger();

	/**
	 * If the list contains a star, each token becomes its own LIKE (stars turned into %) or
	 * equality condition, all ORed together, with underscores escaped so they match literally.
	 * Otherwise the tokens are bound as one collection to an IN list, so "acme, foo" yields " and
	 * p.brand in(:p.brand_N)" bound to [acme, foo].
	 */
	private String buildLikeInSQL(String field, String _listToMatch, MapSqlParameterSource args) {
		if (_listToMatch.contains("*")) {
			final String[] tokens = _listToMatch.replace(", ", ",").replace(" ,", ",").split(",");
			final List<String> conditions = new ArrayList<>();
			for (final String _token : tokens) {
				final String paramName = field + "_" + seq.getAndIncrement();
				if (_token.startsWith("*") && _token.endsWith("*")) {
					final String token = _token.replace("*", "");
					conditions.add(field + " like :" + paramName);
					args.addValue(paramName, "%" + token.replace("_", "\\_") + "%");
				} else if (_token.startsWith("*")) {
					final String token = _token.replace("*", "");
					conditions.add(field + " like :" + paramName);
					args.addValue(paramName, "%" + token.replace("_", "\\_"));
				} else if (_token.endsWith("*")) {
					final String token = _token.replace("*", "");
					conditions.add(field + " like :" + paramName);
					args.addValue(paramName, token.replace("_", "\\_") + "%");
				} else {
					final String token = _token.replace("*", "");
					conditions.add(field + " = :" + paramName);
					args.addValue(paramName, token);
				}
			}
			return " and (" + String.join(" or ", conditions) + ")";
		} else {
			final String[] tokens = _listToMatch.replace(", ", ",").replace(" ,", ",").split(",");
			final List<String> conditions = new ArrayList<>();
			if (tokens.length == 0) {
				conditions.add("");
			} else {
				for (final String token : tokens) {
					conditions.add("" + token);
				}
			}
			final String paramName = field + "_" + seq.getAndIncrement();
			args.addValue(paramName, conditions);
			return " and " + field + " in(:" + paramName + ")";
		}
	}

	/**
	 * Loads the rule's own catalog by id and uses the default price1 column.
	 */
	public String buildMatchSQL(BaseDAO dbDao, MapSqlParameterSource args) throws Exception {

		final Shop_catalog shop_catalog = dbDao.getItem(shopRule.getShop_catalog(), Shop_catalog.class);
		return buildMatchSQL(shop_catalog, args, null);
	}

	/**
	 * Gives buildMatchSQLWhere's equals("") checks and the title pattern in match a string instead
	 * of null.
	 */
	protected void fixNullValues() {
		if (shopRule != null) {
			if (shopRule.getBrands() == null) {
				shopRule.setBrands("");
			}
			if (shopRule.getCatalog_category1() == null) {
				shopRule.setCatalog_category1("");
			}
			if (shopRule.getCatalog_category2() == null) {
				shopRule.setCatalog_category2("");
			}
			if (shopRule.getCatalog_category3() == null) {
				shopRule.setCatalog_category3("");
			}
			if (shopRule.getEans() == null) {
				shopRule.setEans("");
			}
			if (shopRule.getSkus() == null) {
				shopRule.setSkus("");
			}
			if (shopRule.getTitle() == null) {
				shopRule.setTitle("");
			}
		}
	}

	/**
	 * The same args receive every parameter value of the WHERE clause.
	 */
	public String buildMatchSQL(Shop_catalog shop_catalog, MapSqlParameterSource args, String priceField) {
		var where = buildMatchSQLWhere(shop_catalog, args, priceField);
		return " select p.id from product p where " + where;
	}

	/**
	 * @param _priceField
	 *            nullable
	 */
	public String buildMatchSQLWhere(Shop_catalog shop_catalog, MapSqlParameterSource args, String _priceField) {

		// Bound on both paths, since both clauses begin with catalog=:product_catalog.
		args.addValue("product_catalog", shop_catalog.getCatalog());

		// Same catch-all test as match(Product, ...): such rules select the whole catalog and
		// ignore every other criterion.
		if (shopRule.getPriority() == 0 && !shopRule.getRule_type().equals("filter")
				&& !shopRule.getRule_type().equals("markup_b2b")) {
			return " catalog=:product_catalog ";
		} else {
			// Each non-empty criterion appends a clause beginning with "and" after the catalog
			// test; numeric bounds are added only when above 0.
			String query = "";
			if (!shopRule.getCatalog_category1().equals("")) {
				query += "and p.catalog_category1 = :catalog_category1 ";
				args.addValue("catalog_category1", shopRule.getCatalog_category1());
			}
			if (!shopRule.getCatalog_category2().equals("")) {
				query += "and p.catalog_category2 = :catalog_category2 ";
				args.addValue("catalog_category2", shopRule.getCatalog_category2());
			}
			if (!shopRule.getCatalog_category3().equals("")) {
				query += "and p.catalog_category3 = :catalog_category3 ";
				args.addValue("catalog_category3", shopRule.getCatalog_category3());
			}
			if (!shopRule.getBrands().equals("")) {
				query += buildLikeInSQL("p.brand", shopRule.getBrands(), args);
			}
			if (!shopRule.getSkus().equals("")) {
				query += buildLikeInSQL("p.sku", shopRule.getSkus(), args);
			}
			if (!shopRule.getEans().equals("")) {
				query += buildLikeInSQL("p.ean", shopRule.getEans(), args);
			}
			if (shopRule.getQuantity_start() > 0) {
				query += " and p.quantity >= :quantity_start";
				args.addValue("quantity_start", shopRule.getQuantity_start());
			}
			if (shopRule.getQuantity_end() > 0) {
				query += " and p.quantity <= :quantity_end";
				args.addValue("quantity_end", shopRule.getQuantity_end());
			}
			if (shopRule.getPrice_start() > 0) {
				// The price column name goes into the SQL text as given, defaulting to price1;
				// only the bound value is a parameter.
				final String priceField = (_priceField == null) ? "price1" : _priceField;
				query += " and p." + priceField + " >= :price_start";
				args.addValue("price_start", shopRule.getPrice_start());
			}
			if (shopRule.getPrice_end() > 0) {
				final String priceField = (_priceField == null) ? "price1" : _priceField;
				query += " and p." + priceField + " <= :price_end";
				args.addValue("price_end", shopRule.getPrice_end());
			}
			if (shopRule.getWeight_start() > 0) {
				query += " and p.weight >= :weight_start";
				args.addValue("weight_start", shopRule.getWeight_start());
			}
			if (shopRule.getWeight_end() > 0) {
				query += " and p.weight <= :weight_end";
				args.addValue("weight_end", shopRule.getWeight_end());
			}
			if (shopRule.getDelivery_days_min() > 0) {
				query += " and p.delivery_days >= :delivery_days_min";
				args.addValue("delivery_days_min", shopRule.getDelivery_days_min());
			}
			if (shopRule.getDelivery_days_max() > 0) {
				query += " and p.delivery_days <= :delivery_days_max";
				args.addValue("delivery_days_max", shopRule.getDelivery_days_max());
			}
			if (!shopRule.getTitle().equals("")) {
				String title;

				// Only a leading star gives %text, only a trailing star gives text%, and both or
				// neither give %text%, matching the contains rule in match; "red" binds "%red%".
				if (shopRule.getTitle().startsWith("*") && !shopRule.getTitle().endsWith("*"))
					title = "%" + shopRule.getTitle().replace("*", "").replace("_", "\\_");
				else if (!shopRule.getTitle().startsWith("*") && shopRule.getTitle().endsWith("*"))
					title = shopRule.getTitle().replace("*", "").replace("_", "\\_") + "%";
				else
					title = "%" + shopRule.getTitle().replace("*", "").replace("_", "\\_") + "%";

				query += " and p.title like :title";
				args.addValue("title", title);
			}
			return " catalog=:product_catalog " + query;
		}
	}

	public List<Long> match(BaseDAO dbDao, Shop_catalog shop_catalog) {
		return match(dbDao, shop_catalog, null);
	}

	/**
	 * A supplied catalog must carry the rule's catalog id, or checkArgument throws
	 * IllegalArgumentException; otherwise it is loaded by id. Each query gets a fresh parameter
	 * source.
	 */
	private List<Long> match(BaseDAO dbDao, Shop_catalog _shop_catalog, String priceField) {
		Shop_catalog shop_catalog;
		if (_shop_catalog != null) {
			shop_catalog = _shop_catalog;
			Preconditions.checkArgument(shop_catalog.getId().equals(shopRule.getShop_catalog()));
		} else {
			shop_catalog = dbDao.getItem(shopRule.getShop_catalog(), Shop_catalog.class);
		}
		MapSqlParameterSource args = new MapSqlParameterSource();
		String query = buildMatchSQL(shop_catalog, args, priceField);
		final List<Long> ids = dbDao.getNamedJdbcTemplate().queryForList(query, args, Long.class);

		return ids;
	}
	
    /**
     * Compares categories, EANs, SKUs and title ignoring case, and inclusive flag, price,
     * quantity, weight and delivery-day bounds, rule type and catalog with equals; brands,
     * priority and setting are not compared.
     */
    public static boolean ruleEquals(Shop_rule r1, Shop_rule r2){
        boolean ret = false;
        
        if(r1.getCatalog_category1().equalsIgnoreCase(r2.getCatalog_category1())
                && r1.getCatalog_category2().equalsIgnoreCase(r2.getCatalog_category2())
                && r1.getCatalog_category3().equalsIgnoreCase(r2.getCatalog_category3())
                && r1.getEans().equalsIgnoreCase(r2.getEans())
                && r1.getInclusive().equals(r2.getInclusive())
                && r1.getPrice_end().equals(r2.getPrice_end())
                && r1.getPrice_start().equals(r2.getPrice_start())
                && r1.getQuantity_end().equals(r2.getQuantity_end())
                && r1.getQuantity_start().equals(r2.getQuantity_start())
                && r1.getRule_type().equals(r2.getRule_type())
                && r1.getShop_catalog().equals(r2.getShop_catalog())
                && r1.getSkus().equalsIgnoreCase(r2.getSkus())
                && r1.getTitle().equalsIgnoreCase(r2.getTitle())
                && r1.getDelivery_days_min().equals(r2.getDelivery_days_min())
                && r1.getDelivery_days_max().equals(r2.getDelivery_days_max())
                && r1.getWeight_end().equals(r2.getWeight_end())
                && r1.getWeight_start().equals(r2.getWeight_start())
                ){
            ret = true;
        }
        return ret;
    }
}
