-- Rows a first start needs: this machine as the server of the company and session databases,
-- one company (database sr_company_1) with an admin account (admin@localhost, password admin),
-- the base_account module enabled for it, the modules with the rows that activation grants an
-- account and its company, manage_subscription for company 1 (its admin pays the debits), the base service (sr_base_01) in
-- the subscription profile "base", the global settings (sql-default-company-creation copies the
-- tables of sr_company_1 into a new company's database; smtp-payment-address receives the payment
-- notices), the meta templates and the texts of the two-factor mails.
USE sr_master;

INSERT IGNORE INTO server (id, hostname, ip, role, status, online, db_username, db_password, setting, created, modified)
VALUES (1, 'localhost', '127.0.0.1', 'sr_company', 'active', 1, 'veldeza', 'veldeza', '{}', NOW(3), NOW(3));

INSERT IGNORE INTO company (id, name, email, status, archived, demo, server_sr_company, db_sr_company, setting, created, modified)
VALUES (1, 'Veldeza', 'admin@localhost', 'active', 0, 0, 1, 'sr_company_1', '{}', NOW(3), NOW(3));

INSERT IGNORE INTO account (id, company, email, password, name, surname, role, type, status, lang, setting, tokens, created, modified)
VALUES (1, 1, 'admin@localhost', MD5('admin'), 'Admin', 'Veldeza', 'admin', 'web', 'active', 'en', '{}', '{}', NOW(3), NOW(3));

INSERT IGNORE INTO sr_module (id, code, name, created, modified)
VALUES (1, 'base_account', 'Base account', NOW(3), NOW(3));

INSERT IGNORE INTO sr_module (id, code, name, created, modified)
VALUES (2, 'manage_company', 'Manage company', NOW(3), NOW(3)),
  (3, 'manage_account', 'Manage account', NOW(3), NOW(3)),
  (4, 'pre_sales', 'Pre sales', NOW(3), NOW(3)),
  (5, 'post_sales', 'Post sales', NOW(3), NOW(3)),
  (6, 'courier', 'Courier', NOW(3), NOW(3)),
  (7, 'billing', 'Billing', NOW(3), NOW(3)),
  (8, 'suppliers', 'Suppliers', NOW(3), NOW(3)),
  (9, 'export_products', 'Export products', NOW(3), NOW(3)),
  (10, 'mp_all', 'All marketplaces', NOW(3), NOW(3)),
  (11, 'manage_subscription', 'Manage subscription', NOW(3), NOW(3));

INSERT IGNORE INTO acl (id, company, sr_module, permission, created, modified)
VALUES (1, 1, 1, 'enabled', NOW(3), NOW(3));

INSERT IGNORE INTO sr_service (id, code, name, description, status, service_type, billing_period, prepaid, price, discount,
  price_variable_rule, period, period_demo, price_fixed_due, price_variable_due, demo_price_fixed_due, demo_price_variable_due,
  automatic_renew, setting, created, modified)
VALUES (1, 'sr_base_01', 'Base', '', 'active', 'service', 'none', 0, 0, 0, 'none', 365, 30, 1, 0, 0, 0, 0, '{}', NOW(3), NOW(3));

INSERT IGNORE INTO subscription_profile (id, active, code, description, setting, created, modified)
VALUES (1, 1, 'base', 'Base', '{}', NOW(3), NOW(3));

INSERT IGNORE INTO sr_service_profile (id, profile, sr_service, required, setting, created, modified)
VALUES (1, 1, 1, 'mandatory', '{}', NOW(3), NOW(3));

INSERT IGNORE INTO setting (id, object_key, object_type, description, setting, created, modified)
VALUES (1, 'global_setting', 'veldeza', 'global settings', '{
  "veldeza-defaults": [
    {"key": "veldeza-defaults-payments-vatperc", "value": 22},
    {"key": "veldeza-default-company-server-demo-pool-last-used", "value": 1}
  ],
  "veldeza": [
    {"key": "veldeza-default-company-server-id", "value": "1"},
    {"key": "veldeza-default-company-id", "value": 1},
    {"key": "email-html-template", "value": "%content%"},
    {"key": "email-text-template", "value": "%content%"},
    {"key": "sql-default-company-creation", "value": "CREATE TABLE billing_info LIKE sr_company_1.billing_info; CREATE TABLE catalog LIKE sr_company_1.catalog; CREATE TABLE catalog_category LIKE sr_company_1.catalog_category; CREATE TABLE company_billing LIKE sr_company_1.company_billing; CREATE TABLE company_courier LIKE sr_company_1.company_courier; CREATE TABLE company_supplier LIKE sr_company_1.company_supplier; CREATE TABLE customer LIKE sr_company_1.customer; CREATE TABLE listing LIKE sr_company_1.listing; CREATE TABLE listing_history LIKE sr_company_1.listing_history; CREATE TABLE message LIKE sr_company_1.message; CREATE TABLE olap_cube LIKE sr_company_1.olap_cube; CREATE TABLE order_head LIKE sr_company_1.order_head; CREATE TABLE order_head_supplier LIKE sr_company_1.order_head_supplier; CREATE TABLE order_row LIKE sr_company_1.order_row; CREATE TABLE order_row_supplier LIKE sr_company_1.order_row_supplier; CREATE TABLE product LIKE sr_company_1.product; CREATE TABLE run_request LIKE sr_company_1.run_request; CREATE TABLE run_schedule LIKE sr_company_1.run_schedule; CREATE TABLE shipping_info LIKE sr_company_1.shipping_info; CREATE TABLE shop LIKE sr_company_1.shop; CREATE TABLE shop_catalog LIKE sr_company_1.shop_catalog; CREATE TABLE shop_category_map LIKE sr_company_1.shop_category_map; CREATE TABLE shop_message LIKE sr_company_1.shop_message; CREATE TABLE shop_rule LIKE sr_company_1.shop_rule; CREATE TABLE statistic LIKE sr_company_1.statistic; CREATE TABLE company_value_map LIKE sr_company_1.company_value_map;"},
    {"key": "recaptcha-sitekey", "value": "local-sitekey"},
    {"key": "sticker-configurations", "value": []},
    {"key": "veldeza-defaults-post-sales-orders-editable-columns-form", "value": []}
  ],
  "smtp": [
    {"key": "smtp-host", "value": "localhost"},
    {"key": "smtp-port", "value": 3025},
    {"key": "smtp-ssl", "value": false},
    {"key": "smtp-auth", "value": false},
    {"key": "smtp-from", "value": "veldeza@localhost"},
    {"key": "smtp-admin-address", "value": "admin@localhost"},
    {"key": "smtp-super-address", "value": "admin@localhost"},
    {"key": "smtp-support-from", "value": "veldeza@localhost"},
    {"key": "smtp-payment-address", "value": "payments@localhost"}
  ]
}', NOW(3), NOW(3));

INSERT IGNORE INTO setting (id, object_key, object_type, description, setting, created, modified)
VALUES (2, 'pre-sales-catalog', 'meta_template', 'catalog settings', '{"children": [
    {"key": "pre-sales-catalog-settings-mandatoryfields", "allowedValues": [{"value": "sku"}]},
    {"key": "pre-sales-catalog-custom-settings-excludedfields", "allowedValues": []},
    {"key": "pre-sales-catalog-custom-settings-excludedfields-nonadmin", "allowedValues": []}
  ]}', NOW(3), NOW(3)),
  (3, 'pre-sales-template', 'meta_template', 'product template fields', '{"children": [
    {"key": "pre-sales-template-product-body", "allowedValues": [
      {"label": "TITLE", "value": "sr_company.product.title"},
      {"label": "SKU", "value": "sr_company.product.sku"},
      {"label": "CATEGORY", "value": "sr_company.shop_category_map.shop_category1"}
    ]}
  ]}', NOW(3), NOW(3)),
  (4, 'export-profile-custom', 'meta_template', 'export profiles', '{"children": [
    {"key": "pre-sales-category-export-custom", "allowedValues": [
      {"label": "catalog_category1", "value": "catalog_category1"},
      {"label": "catalog_category2", "value": "catalog_category2"},
      {"label": "catalog_category3", "value": "catalog_category3"},
      {"label": "channel_category", "value": "channel_category"}
    ]},
    {"key": "pre-sales-product-export-custom", "allowedValues": [
      {"id": "product.sku", "label": "SKU", "value": "product.sku"},
      {"id": "product.title", "label": "Title", "value": "product.title"},
      {"id": "product.price1", "label": "Price", "value": "product.price1"},
      {"id": "product.quantity", "label": "Quantity", "value": "product.quantity"}
    ]},
    {"key": "pre-sales-product_listing-export-custom", "allowedValues": [
      {"id": "product.sku", "label": "SKU", "value": "product.sku"},
      {"id": "product.title", "label": "Title", "value": "product.title"},
      {"id": "listing.price", "label": "Listing price", "value": "listing.price"},
      {"id": "listing.quantity", "label": "Listing quantity", "value": "listing.quantity"}
    ]},
    {"key": "post-sales-order-export-custom", "allowedValues": [
      {"id": "order_head.code", "label": "Order", "value": "order_head.code"},
      {"id": "order_head.date_order", "label": "Date", "value": "order_head.date_order"},
      {"id": "order_head.buyer_name", "label": "Buyer", "value": "order_head.buyer_name"},
      {"id": "order_row.sku", "label": "SKU", "value": "order_row.sku"},
      {"id": "order_row.quantity", "label": "Quantity", "value": "order_row.quantity"},
      {"id": "order_row.price", "label": "Price", "value": "order_row.price"}
    ]},
    {"key": "post-sales-customer-export-custom", "allowedValues": [
      {"id": "customer.buyer_name", "label": "Name", "value": "customer.buyer_name"},
      {"id": "customer.buyer_email", "label": "Email", "value": "customer.buyer_email"},
      {"id": "customer.buyer_city", "label": "City", "value": "customer.buyer_city"}
    ]},
    {"key": "post-sales-courier-default-export-custom", "allowedValues": [
      {"id": "order_head.code", "label": "Order", "value": "order_head.code"},
      {"id": "order_head.buyer_name_dd", "label": "Name", "value": "order_head.buyer_name_dd"},
      {"id": "order_head.buyer_address1_dd", "label": "Address", "value": "order_head.buyer_address1_dd"},
      {"id": "order_head.buyer_zip_dd", "label": "ZIP", "value": "order_head.buyer_zip_dd"},
      {"id": "order_head.buyer_city_dd", "label": "City", "value": "order_head.buyer_city_dd"},
      {"id": "order_head.buyer_country_dd", "label": "Country", "value": "order_head.buyer_country_dd"}
    ]},
    {"key": "post-sales-billing-default-export-custom", "allowedValues": [
      {"id": "order_head.code", "label": "Order", "value": "order_head.code"},
      {"id": "order_head.date_order", "label": "Date", "value": "order_head.date_order"},
      {"id": "order_head.buyer_name", "label": "Buyer", "value": "order_head.buyer_name"},
      {"id": "order_head.buyer_vat", "label": "VAT", "value": "order_head.buyer_vat"},
      {"id": "order_head.price", "label": "Total", "value": "order_head.price"},
      {"id": "order_head.currency", "label": "Currency", "value": "order_head.currency"}
    ]},
    {"key": "post-sales-supplier-default-export-custom", "allowedValues": [
      {"id": "order_head.code", "label": "Order", "value": "order_head.code"},
      {"id": "order_row.sku", "label": "SKU", "value": "order_row.sku"},
      {"id": "order_row.title", "label": "Title", "value": "order_row.title"},
      {"id": "order_row.quantity", "label": "Quantity", "value": "order_row.quantity"}
    ]},
    {"key": "post-sales-dashboard_order-default-export-custom", "allowedValues": [
      {"id": "order_head.code", "label": "Order", "value": "order_head.code"},
      {"id": "order_head.date_order", "label": "Date", "value": "order_head.date_order"},
      {"id": "order_head.status", "label": "Status", "value": "order_head.status"},
      {"id": "order_head.buyer_name", "label": "Buyer", "value": "order_head.buyer_name"},
      {"id": "order_head.price", "label": "Total", "value": "order_head.price"},
      {"id": "order_head.currency", "label": "Currency", "value": "order_head.currency"}
    ]},
    {"key": "export-profile-custom-defaults", "children": [
      {"key": "export-profile-custom-default-tabulation-text-delimiter", "defaultValue": false},
      {"key": "export-profile-custom-default-text-delimiter", "defaultValue": ";"},
      {"key": "export-profile-custom-default-charset-encoding", "defaultValue": "UTF-8"},
      {"key": "export-profile-custom-default-decimal-separator", "defaultValue": "."},
      {"key": "export-profile-custom-default-date-format", "defaultValue": "yyyy-MM-dd"},
      {"key": "export-profile-custom-default-labels-on-first-row", "defaultValue": true}
    ]}
  ]}', NOW(3), NOW(3));

INSERT IGNORE INTO acl (id, company, account, sr_module, permission, created, modified)
VALUES (2, 1, 1, 1, 'enabled', NOW(3), NOW(3)),
  (3, 1, 1, 2, 'enabled', NOW(3), NOW(3)),
  (4, 1, NULL, 6, 'enabled', NOW(3), NOW(3)),
  (5, 1, NULL, 7, 'enabled', NOW(3), NOW(3)),
  (6, 1, NULL, 8, 'enabled', NOW(3), NOW(3)),
  (7, 1, NULL, 4, 'enabled', NOW(3), NOW(3)),
  (8, 1, NULL, 5, 'enabled', NOW(3), NOW(3)),
  (9, 1, NULL, 3, 'enabled', NOW(3), NOW(3)),
  (10, 1, NULL, 9, 'enabled', NOW(3), NOW(3)),
  (11, 1, NULL, 10, 'enabled', NOW(3), NOW(3)),
  (12, 1, NULL, 11, 'enabled', NOW(3), NOW(3));

INSERT IGNORE INTO translation (id, object_key, object_context, en, it, created, modified)
VALUES (1, 'SEND_OTP_CODE_SUBJECT', 'authentication', 'Your verification code', 'Il tuo codice di verifica', NOW(3), NOW(3)),
  (2, 'SEND_OTP_CODE_BODY', 'authentication', 'Your verification code is {otpCode}. It is valid until {expire}.',
    'Il tuo codice di verifica: {otpCode}. Vale fino alle {expire}.', NOW(3), NOW(3)),
  (3, 'SEND_OTP_TOKEN_SUBJECT', 'authentication', 'Your authenticator key', 'La tua chiave di autenticazione', NOW(3), NOW(3)),
  (4, 'SEND_OTP_TOKEN_BODY', 'authentication', 'Enter this key in your authenticator app: {otpToken}',
    'Inserisci questa chiave nella tua app di autenticazione: {otpToken}', NOW(3), NOW(3));
