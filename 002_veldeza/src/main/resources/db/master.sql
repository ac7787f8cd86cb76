-- sr_master, the master database: one table per model class of com.veldeza.common.model.db.master
-- (table = class name in lower case, columns = the properties BaseDAO reads and writes), plus
-- the columns the DAOs' own SQL names (server.online/qm_command/rs_command, channel_template.context,
-- sr_service.company), and channel.id BIGINT UNSIGNED, which the code reads as BigInteger;
-- sr_core_sync.company_qm_sync as WebCommonCore reads it. Character set utf8 (utf8mb3), which the
-- queries' COLLATE utf8mb3_bin needs.
CREATE DATABASE IF NOT EXISTS sr_master CHARACTER SET utf8mb3;
USE sr_master;

CREATE TABLE IF NOT EXISTS account (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  company BIGINT,
  created DATETIME(3),
  email TEXT,
  lang TEXT,
  last_access DATETIME(3),
  last_ip TEXT,
  mobile TEXT,
  modified DATETIME(3),
  name TEXT,
  password TEXT,
  phone TEXT,
  role TEXT,
  setting LONGTEXT,
  status TEXT,
  surname TEXT,
  tokens LONGTEXT,
  type VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS acl (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  account BIGINT,
  company BIGINT,
  created DATETIME(3),
  modified DATETIME(3),
  permission TEXT,
  sr_module BIGINT
);

CREATE TABLE IF NOT EXISTS api_access_grant (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  account BIGINT,
  api_credential BIGINT,
  authorization_code TEXT,
  company BIGINT,
  created DATETIME(3),
  expire_at DATETIME(3),
  extra_info LONGTEXT,
  issued_at DATETIME(3),
  last_access_jti TEXT,
  modified DATETIME(3),
  refresh_jti TEXT,
  status VARCHAR(64),
  type VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS api_credential (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  client_id TEXT,
  client_secret TEXT,
  created DATETIME(3),
  expire_at DATETIME(3),
  extra_info LONGTEXT,
  modified DATETIME(3),
  name TEXT,
  status VARCHAR(64),
  type VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS api_rate_limit (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  available_call BIGINT,
  banned_until DATETIME(3),
  created DATETIME(3),
  extra_data TEXT,
  last_refill DATETIME(3),
  modified DATETIME(3),
  scope TEXT,
  status VARCHAR(64),
  timestamps TEXT,
  violations TEXT
);

CREATE TABLE IF NOT EXISTS audit (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  account BIGINT,
  company BIGINT,
  data LONGTEXT,
  ip_address TEXT,
  operation TEXT,
  request_id TEXT,
  timestamp DATETIME(3),
  type TEXT
);

CREATE TABLE IF NOT EXISTS billing (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  code TEXT,
  created DATETIME(3),
  modified DATETIME(3),
  name TEXT
);

CREATE TABLE IF NOT EXISTS billing_document (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  billing_date DATETIME(3),
  company BIGINT,
  created DATETIME(3),
  document_type VARCHAR(64),
  external_id TEXT,
  extra_info LONGTEXT,
  message_class VARCHAR(64),
  message_content TEXT,
  modified DATETIME(3),
  payment_transaction BIGINT,
  status VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS catalog_template (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  adult_content INT,
  allow_demo INT,
  catalog_type TEXT,
  category TEXT,
  code TEXT,
  created DATETIME(3),
  currency TEXT,
  definition LONGTEXT,
  description TEXT,
  homepage TEXT,
  icon TEXT,
  lang TEXT,
  metric LONGTEXT,
  modified DATETIME(3),
  name TEXT,
  orderby INT,
  origin_date DATETIME(3),
  requirements TEXT,
  showcase INT,
  supplier BIGINT,
  vat_included INT,
  vat_perc DOUBLE
);

CREATE TABLE IF NOT EXISTS channel (
  id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
  billing_country TEXT,
  channel_code TEXT,
  country TEXT,
  country2 TEXT,
  created DATETIME(3),
  currency TEXT,
  description TEXT,
  lang TEXT,
  marketplace BIGINT,
  marketplace_area TEXT,
  modified DATETIME(3),
  name TEXT,
  status TEXT,
  vat DOUBLE
);

CREATE TABLE IF NOT EXISTS channel_category (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  category_id TEXT,
  category_level INT,
  channel BIGINT,
  created DATETIME(3),
  is_leaf INT,
  modified DATETIME(3),
  name TEXT,
  parent_id TEXT,
  path_id TEXT,
  path_name TEXT,
  price_max DOUBLE,
  rule_type TEXT,
  sale_fee DOUBLE,
  sale_fee2 DOUBLE,
  sale_fee_max DOUBLE,
  sale_fee_perc DOUBLE,
  sale_fee_perc2 DOUBLE
);

CREATE TABLE IF NOT EXISTS channel_category_attribute (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  apply_product INT,
  apply_variation INT,
  attribute_code TEXT,
  attribute_code_sr LONGTEXT,
  attribute_values LONGTEXT,
  category_id TEXT,
  channel BIGINT,
  created DATETIME(3),
  extra_info LONGTEXT,
  modified DATETIME(3)
);

CREATE TABLE IF NOT EXISTS channel_category_attribute_value (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  attribute_code TEXT,
  attribute_label TEXT,
  attribute_value TEXT,
  attribute_values_sr LONGTEXT,
  category_id TEXT,
  channel BIGINT,
  created DATETIME(3),
  modified DATETIME(3)
);

CREATE TABLE IF NOT EXISTS channel_category_map (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  catalog_category1 TEXT,
  catalog_category2 TEXT,
  catalog_category3 TEXT,
  catalog_template BIGINT,
  channel BIGINT,
  channel_category TEXT,
  created DATETIME(3),
  modified DATETIME(3)
);

CREATE TABLE IF NOT EXISTS channel_category_root (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  category_id TEXT,
  channel BIGINT,
  created DATETIME(3),
  json LONGTEXT,
  modified DATETIME(3),
  type TEXT
);

CREATE TABLE IF NOT EXISTS channel_insurance (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  channel BIGINT,
  created DATETIME(3),
  modified DATETIME(3),
  name TEXT
);

CREATE TABLE IF NOT EXISTS channel_payment (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  channel BIGINT,
  channel_code TEXT,
  created DATETIME(3),
  modified DATETIME(3),
  name TEXT
);

CREATE TABLE IF NOT EXISTS channel_shipping (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  channel BIGINT,
  channel_code TEXT,
  created DATETIME(3),
  modified DATETIME(3),
  name TEXT
);

CREATE TABLE IF NOT EXISTS channel_shipping_location (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  channel BIGINT,
  channel_code TEXT,
  created DATETIME(3),
  exclusive INT,
  inclusive INT,
  marketplace BIGINT,
  modified DATETIME(3),
  name TEXT,
  zone_type TEXT
);

CREATE TABLE IF NOT EXISTS channel_template (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  channel BIGINT,
  context TEXT,
  created DATETIME(3),
  modified DATETIME(3),
  name TEXT
);

CREATE TABLE IF NOT EXISTS channel_value_map (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  channel BIGINT,
  channel_code TEXT,
  code TEXT,
  created DATETIME(3),
  modified DATETIME(3),
  object_type TEXT,
  related_data TEXT
);

CREATE TABLE IF NOT EXISTS company (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  address TEXT,
  adwords_track LONGTEXT,
  archived INT,
  auto_renew INT,
  city TEXT,
  country TEXT,
  created DATETIME(3),
  db_sr_company TEXT,
  demo INT,
  email TEXT,
  fax TEXT,
  fiscal_code TEXT,
  invoice_ecode TEXT,
  last_polling_date DATETIME(3),
  maintainance_sql TEXT,
  mobile TEXT,
  modified DATETIME(3),
  name TEXT,
  note TEXT,
  pec TEXT,
  phone TEXT,
  province TEXT,
  registration_date DATETIME(3),
  request_feedback INT,
  schedule_rebuild INT,
  server_sr_company BIGINT,
  setting LONGTEXT,
  state TEXT,
  status TEXT,
  vat TEXT,
  zip TEXT
);

CREATE TABLE IF NOT EXISTS company_agreement (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  client_ip TEXT,
  company BIGINT,
  created DATETIME(3),
  eula INT,
  eula_document_url TEXT,
  eula_vexatious_terms INT,
  eula_vexatious_terms_document_url TEXT,
  manage_data INT,
  manage_data_document_url TEXT,
  modified DATETIME(3),
  privacy INT,
  privacy_document_url TEXT,
  privacy_responsible INT,
  privacy_responsible_url TEXT,
  vexatious_terms INT,
  vexatious_terms_document_url TEXT
);

CREATE TABLE IF NOT EXISTS company_partner (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  company BIGINT,
  created DATETIME(3),
  customer_code TEXT,
  customer_name TEXT,
  modified DATETIME(3),
  partner BIGINT,
  setting LONGTEXT
);

CREATE TABLE IF NOT EXISTS company_sr_service (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  activation_date DATETIME(3),
  archived INT,
  automatic_renew INT,
  billing_end_date DATETIME(3),
  billing_start_date DATETIME(3),
  company BIGINT,
  created DATETIME(3),
  deactivation_date DATETIME(3),
  discount DOUBLE,
  discount_price_min DOUBLE,
  end_due_date DATETIME(3),
  expiration_date DATETIME(3),
  modified DATETIME(3),
  notes TEXT,
  partner BIGINT,
  price_overwrite DOUBLE,
  pricing_type INT,
  profile BIGINT,
  renew_date DATETIME(3),
  request_date DATETIME(3),
  setting LONGTEXT,
  skip_payment INT,
  sr_service BIGINT,
  start_due_date DATETIME(3)
);

CREATE TABLE IF NOT EXISTS company_sr_service_history (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  activation_date DATETIME(3),
  automatic_renew INT,
  billing_end_date DATETIME(3),
  billing_start_date DATETIME(3),
  company BIGINT,
  created DATETIME(3),
  deactivation_date DATETIME(3),
  discount DOUBLE,
  discount_price_min DOUBLE,
  expiration_date DATETIME(3),
  modified DATETIME(3),
  notes TEXT,
  payment_credit BIGINT,
  payment_debit BIGINT,
  price_overwrite DOUBLE,
  renew_date DATETIME(3),
  request_date DATETIME(3),
  setting LONGTEXT,
  skip_payment INT,
  sr_service BIGINT
);

CREATE TABLE IF NOT EXISTS courier (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  code TEXT,
  country TEXT,
  created DATETIME(3),
  modified DATETIME(3),
  name TEXT
);

CREATE TABLE IF NOT EXISTS credential (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  api_key TEXT,
  api_key_secret TEXT,
  channel BIGINT,
  company BIGINT,
  context TEXT,
  created DATETIME(3),
  email TEXT,
  extra_info TEXT,
  label TEXT,
  marketplace BIGINT,
  marketplace_app_id TEXT,
  marketplace_area TEXT,
  merchant_id TEXT,
  modified DATETIME(3),
  password TEXT,
  status TEXT,
  token TEXT,
  url TEXT,
  username TEXT
);

CREATE TABLE IF NOT EXISTS loc_country (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  alternative_name LONGTEXT,
  calling_code TEXT,
  created DATETIME(3),
  iso_alpha_2 TEXT,
  iso_alpha_3 TEXT,
  modified DATETIME(3),
  name TEXT,
  vat DOUBLE
);

CREATE TABLE IF NOT EXISTS loc_currency (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  code TEXT,
  created DATETIME(3),
  modified DATETIME(3),
  name TEXT
);

CREATE TABLE IF NOT EXISTS loc_place (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  city TEXT,
  country TEXT,
  country_abbr TEXT,
  county_or_province TEXT,
  county_or_province_abbr TEXT,
  zip_code TEXT
);

CREATE TABLE IF NOT EXISTS loc_rate (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  created DATETIME(3),
  currency_in TEXT,
  currency_out TEXT,
  modified DATETIME(3),
  rate DOUBLE,
  valid_from DATETIME(3),
  valid_until DATETIME(3)
);

CREATE TABLE IF NOT EXISTS marketplace (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  areas LONGTEXT,
  code TEXT,
  created DATETIME(3),
  description TEXT,
  marketplace_type TEXT,
  modified DATETIME(3),
  name TEXT,
  setting LONGTEXT
);

CREATE TABLE IF NOT EXISTS partner (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  created DATETIME(3),
  modified DATETIME(3),
  name TEXT,
  setting LONGTEXT,
  vat TEXT
);

CREATE TABLE IF NOT EXISTS partner_profile (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  created DATETIME(3),
  modified DATETIME(3),
  partner BIGINT,
  profile BIGINT,
  setting LONGTEXT
);

CREATE TABLE IF NOT EXISTS payment (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  amount DOUBLE,
  billing_type VARCHAR(64),
  company BIGINT,
  company_sr_service BIGINT,
  created DATETIME(3),
  currency TEXT,
  due_date DATETIME(3),
  extra_info LONGTEXT,
  manual_payment INT,
  modified DATETIME(3),
  note TEXT,
  payment_transaction BIGINT,
  refund_date DATETIME(3),
  refund_price DOUBLE,
  status VARCHAR(64),
  trace_info TEXT
);

CREATE TABLE IF NOT EXISTS payment_transaction (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  amount DOUBLE,
  company BIGINT,
  created DATETIME(3),
  currency TEXT,
  extra_info LONGTEXT,
  modified DATETIME(3),
  note TEXT,
  payer_email TEXT,
  payer_id TEXT,
  payer_name TEXT,
  payment_method VARCHAR(64),
  refund_date DATETIME(3),
  refund_price DOUBLE,
  status VARCHAR(64),
  trace_info TEXT,
  transaction_date DATETIME(3),
  waiting_confirm INT
);

CREATE TABLE IF NOT EXISTS product_master (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  created DATETIME(3),
  modified DATETIME(3)
);

CREATE TABLE IF NOT EXISTS product_master_locale (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  created DATETIME(3),
  modified DATETIME(3)
);

CREATE TABLE IF NOT EXISTS server (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  created DATETIME(3),
  db_password TEXT,
  db_url TEXT,
  db_username TEXT,
  hostname TEXT,
  ip TEXT,
  modified DATETIME(3),
  role TEXT,
  setting LONGTEXT,
  status TEXT,
  online INT,
  qm_command TEXT,
  rs_command TEXT
);

CREATE TABLE IF NOT EXISTS setting (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  created DATETIME(3),
  description TEXT,
  modified DATETIME(3),
  object_key TEXT,
  object_type TEXT,
  setting LONGTEXT
);

CREATE TABLE IF NOT EXISTS setting_key (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name TEXT
);

CREATE TABLE IF NOT EXISTS sr_module (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  actions TEXT,
  code TEXT,
  description TEXT,
  created DATETIME(3),
  least_privilege INT,
  modified DATETIME(3),
  name TEXT
);

CREATE TABLE IF NOT EXISTS sr_service (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  automatic_renew INT,
  billing_period VARCHAR(64),
  code TEXT,
  company BIGINT,
  created DATETIME(3),
  demo_price_fixed_due INT,
  demo_price_variable_due INT,
  description TEXT,
  discount DOUBLE,
  modified DATETIME(3),
  name TEXT,
  period INT,
  period_demo INT,
  prepaid INT,
  price DOUBLE,
  price_fixed_due INT,
  price_variable_due INT,
  price_variable_rule TEXT,
  service_type TEXT,
  setting LONGTEXT,
  status TEXT
);

CREATE TABLE IF NOT EXISTS sr_service_partner (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  code TEXT,
  created DATETIME(3),
  discount DOUBLE,
  modified DATETIME(3),
  partner BIGINT,
  price DOUBLE,
  profile BIGINT,
  reference BIGINT,
  setting LONGTEXT
);

CREATE TABLE IF NOT EXISTS sr_service_profile (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  created DATETIME(3),
  modified DATETIME(3),
  profile BIGINT,
  required VARCHAR(64),
  setting LONGTEXT,
  sr_service BIGINT
);

CREATE TABLE IF NOT EXISTS subscription_profile (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  active INT,
  code TEXT,
  created DATETIME(3),
  description TEXT,
  modified DATETIME(3),
  setting LONGTEXT
);

CREATE TABLE IF NOT EXISTS supplier (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  code TEXT,
  country TEXT,
  created DATETIME(3),
  email TEXT,
  marketplace BIGINT,
  modified DATETIME(3),
  name TEXT,
  phone TEXT,
  setting LONGTEXT
);

CREATE TABLE IF NOT EXISTS supplier_partner (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  code TEXT,
  created DATETIME(3),
  modified DATETIME(3),
  partner BIGINT,
  reference BIGINT,
  setting LONGTEXT
);

CREATE TABLE IF NOT EXISTS translation (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  created DATETIME(3),
  en TEXT,
  it TEXT,
  modified DATETIME(3),
  object_context TEXT,
  object_key TEXT
);

CREATE DATABASE IF NOT EXISTS sr_core_sync CHARACTER SET utf8mb3;
CREATE TABLE IF NOT EXISTS sr_core_sync.company_qm_sync (
  id BIGINT NOT NULL PRIMARY KEY,
  queue_manager_id TEXT
);
