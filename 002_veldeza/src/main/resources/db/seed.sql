-- Rows a first start needs: this machine as the server of the company and session databases,
-- one company (database sr_company_1) with an admin account (admin@localhost, password admin),
-- the base_account module enabled for it, and the global settings.
USE sr_master;

INSERT IGNORE INTO server (id, hostname, ip, role, status, online, db_username, db_password, setting, created, modified)
VALUES (1, 'localhost', '127.0.0.1', 'sr_company', 'active', 1, 'veldeza', 'veldeza', '{}', NOW(3), NOW(3));

INSERT IGNORE INTO company (id, name, email, status, archived, demo, server_sr_company, db_sr_company, setting, created, modified)
VALUES (1, 'Veldeza', 'admin@localhost', 'active', 0, 0, 1, 'sr_company_1', '{}', NOW(3), NOW(3));

INSERT IGNORE INTO account (id, company, email, password, name, surname, role, type, status, lang, setting, tokens, created, modified)
VALUES (1, 1, 'admin@localhost', MD5('admin'), 'Admin', 'Veldeza', 'admin', 'web', 'active', 'en', '{}', '{}', NOW(3), NOW(3));

INSERT IGNORE INTO sr_module (id, code, name, created, modified)
VALUES (1, 'base_account', 'Base account', NOW(3), NOW(3));

INSERT IGNORE INTO acl (id, company, sr_module, permission, created, modified)
VALUES (1, 1, 1, 'enabled', NOW(3), NOW(3));

INSERT IGNORE INTO setting (id, object_key, object_type, description, setting, created, modified)
VALUES (1, 'global_setting', 'veldeza', 'global settings', '{
  "veldeza": [
    {"key": "veldeza-default-company-server-id", "value": "1"},
    {"key": "veldeza-default-company-id", "value": "1"},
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
    {"key": "smtp-support-from", "value": "veldeza@localhost"}
  ]
}', NOW(3), NOW(3));
