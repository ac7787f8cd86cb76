package com.veldeza.company.ws;

import com.veldeza.master.WebServiceTestSupport;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Signs in the seeded admin of company 1, which the seed grants the modules of an activated
 * company (pre_sales, post_sales, export_products...), and makes the rows a company controller
 * works on (tables of sr_company_1 are named in full); the rows made are removed after each test.
 */
public abstract class CompanyWsTestSupport extends WebServiceTestSupport {

	protected static final String DB = "sr_company_1";

	protected Cookie[] cookies;
	/**
	 * Cleanup steps in the order they were registered.
	 */
	private final List<Runnable> cleanup = new ArrayList<>();

	@BeforeEach
	void signInWithModules() throws Exception {
		cookies = signIn(ADMIN_EMAIL, ADMIN_PASSWORD);
	}

	@AfterEach
	void removeRows() {
		// Run in reverse, so rows go before the rows they refer to. For example, the shop is
		// deleted before its credential, channel and marketplace.
		for (int i = cleanup.size() - 1; i >= 0; i--) {
			cleanup.get(i).run();
		}
	}

	/** Runs an INSERT and returns the new id; the row is deleted after the test. */
	protected long insert(String table, String sql, Object... args) {
		KeyHolder keys = new GeneratedKeyHolder();
		jdbc.update(connection -> {
			PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps;
		}, keys);
		// getKey needs exactly one generated key column, so the table must produce its id on
		// insert.
		long id = keys.getKey().longValue();
		// The delete is registered only after the insert succeeds, so a failed insert leaves
		// nothing to undo.
		deleteAfter("DELETE FROM " + table + " WHERE id = ?", id);
		return id;
	}

	protected void deleteAfter(String sql, Object... args) {
		// The delete runs after the test with the args given now.
		cleanup.add(() -> jdbc.update(sql, args));
	}

	/** A Custom marketplace, its channel, a credential of company 1 and a company shop used for the given purpose. */
	protected long shop(String usedFor) {
		String code = "Custom";
		// A random name keeps the marketplaces of different tests apart, while the code is always
		// Custom.
		long marketplace = insert("marketplace", "INSERT INTO marketplace (code, name, description, marketplace_type, areas, setting, created, modified)"
				+ " VALUES (?, ?, '', 'marketplace', '[]', '{}', NOW(3), NOW(3))", code, "Test " + UUID.randomUUID());
		long channel = insert("channel", "INSERT INTO channel (name, marketplace, marketplace_area, channel_code, country, currency, lang, status, created, modified)"
				+ " VALUES ('Custom Italia', ?, 'EU', 'Custom', 'IT', 'EUR', 'it', 'active', NOW(3), NOW(3))", marketplace);
		long credential = insert("credential", "INSERT INTO credential (company, marketplace, channel, merchant_id, email, username, status, created, modified)"
				+ " VALUES (?, ?, ?, 'M-1', 'seller@localhost', 'seller', 'valid', NOW(3), NOW(3))", COMPANY, marketplace, channel);
		return insert(DB + ".shop", "INSERT INTO " + DB + ".shop (company, channel, credential, name, description, status, used_for, setting, created, modified)"
				+ " VALUES (?, ?, ?, 'Test shop', '', 'active', ?, '{}', NOW(3), NOW(3))", COMPANY, channel, credential, usedFor);
	}

	/** A custom catalog of company 1 with the given setting. */
	protected long catalog(String type, String setting) {
		return insert(DB + ".catalog", "INSERT INTO " + DB + ".catalog (company, name, description, code, lang, currency, catalog_type, status, setting, definition, created, modified)"
				+ " VALUES (?, 'Test catalog', '', 'TEST', 'it', 'EUR', ?, 'active', ?, '[]', NOW(3), NOW(3))", COMPANY, type, setting);
	}

	/** The catalog published on the shop. */
	protected long shopCatalog(long shop, long catalog) {
		return insert(DB + ".shop_catalog", "INSERT INTO " + DB + ".shop_catalog (shop, catalog, status, setting, created, modified)"
				+ " VALUES (?, ?, 'active', '{}', NOW(3), NOW(3))", shop, catalog);
	}

	/** A product of the catalog. */
	protected long product(long catalog, String sku, String title, double price) {
		// Each product starts with quantity 5 and no variations.
		return insert(DB + ".product", "INSERT INTO " + DB + ".product (catalog, sku, title, description, condition_code, price1, quantity, is_variation, variations, attributes, created, modified)"
				+ " VALUES (?, ?, ?, '', 'new', ?, 5, 0, '[]', '{}', NOW(3), NOW(3))", catalog, sku, title, price);
	}
}
