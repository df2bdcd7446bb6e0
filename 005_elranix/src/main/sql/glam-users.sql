-- The users the daemons and the server's own calls (glam.self.*) log in with, a first
-- administrator, the roles and notifications the code names, and this system's service URL, on the
-- glam database. Run once after the web service has started for the first time (Hibernate creates
-- the tables), before any user is made:
--   mysql -uroot -h127.0.0.1 glam < 005_elranix/src/main/sql/glam-users.sql
-- Each password is the user name, stored plain (compared ignoring case at login); change it
-- through /systemuser. admin must change it at the first /login (423 with its passwordToken, then
-- PUT /login/change/password/{passwordToken}). Roles are those of the glam application
-- (GlamSystemUserService.APPS) and those the resources check.
INSERT IGNORE INTO krf_application (app_id) VALUES ('dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('26133c25-c35c-423f-b9d1-4ac860d4ace5');

INSERT IGNORE INTO krf_application_role (app_role_id, app_role_name, app_role_human_name, app_id) VALUES
  ('glam-role-admin', 'GLAM_ADMIN', 'Administrator', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-daemon', 'GLAM_DAEMON', 'Daemon', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-srm', 'GLAM_SRM', 'SRM', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-user', 'GLAM_USER', 'User', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-keyholder', 'GLAM_KEYHOLDER', 'Keyholder', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-supervisor', 'GLAM_SUPERVISOR', 'Supervisor', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-noc', 'GLAM_NOC', 'Network operations', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-srm-client', 'GLAM_SRM_CLIENT', 'SRM client', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-operator', 'GLAM_OPERATOR', 'Operator', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-tag-management', 'TAG_MANAGEMENT', 'Tag management', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-user-admin', 'GLAM_USER_ADMIN', 'User administrator', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-site-approver', 'GLAM_SITE_APPROVER', 'Site approver', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-site-requester', 'GLAM_SITE_REQUESTER', 'Site requester', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-cash-management', 'GLAM_CASH_MANAGEMENT', 'Cash management', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-bulk-schedule-uploader', 'GLAM_BULK_SCHEDULE_UPLOADER', 'Bulk schedule uploader', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-and', 'GLAM_AND', 'glam_and', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('role-admin', 'ROLE_ADMIN', 'Administrator', '26133c25-c35c-423f-b9d1-4ac860d4ace5'),
  ('role-user', 'ROLE_USER', 'User', '26133c25-c35c-423f-b9d1-4ac860d4ace5'),
  ('role-service', 'ROLE_SERVICE', 'Service', '26133c25-c35c-423f-b9d1-4ac860d4ace5');

-- The user roles the code gives every keyholder, system user (ROLE_USER) and stakeholder account (ROLE_SERVICE).
INSERT IGNORE INTO krf_role (role_id, role_name) VALUES ('krf-role-user', 'ROLE_USER'), ('krf-role-service', 'ROLE_SERVICE');

INSERT IGNORE INTO krf_user (usr_id, usr_username, usr_password, usr_password_secured, usr_iteration, usr_pwd_change_required,
    usr_pwd_change_token, usr_is_active, usr_firstname, usr_lastname) VALUES
  ('glam-user-admin', 'admin', 'admin', 0, 1000, 1, UUID(), 1, 'Glam', 'Administrator'),
  ('glam-user-glamd', 'glamd', 'glamd', 0, 1000, 0, NULL, 1, 'glam_and', 'daemon'),
  ('glam-user-srmd', 'srmd', 'srmd', 0, 1000, 0, NULL, 1, 'srmd', 'daemon'),
  ('glam-user-self', 'glamself', 'glamself', 0, 1000, 0, NULL, 1, 'glamservice', 'self');

INSERT IGNORE INTO glam_systemuser (user_id, is_deleted, version) VALUES
  ('glam-user-admin', 0, 0), ('glam-user-glamd', 0, 0), ('glam-user-srmd', 0, 0), ('glam-user-self', 0, 0);

INSERT IGNORE INTO krf_user_application (app_id, usr_id, app_role_id) VALUES
  ('dfcc552b-62ef-11e2-a2e9-e8039a3b0793', 'glam-user-admin', 'glam-role-admin'),
  ('dfcc552b-62ef-11e2-a2e9-e8039a3b0793', 'glam-user-admin', 'glam-role-user-admin'),
  ('dfcc552b-62ef-11e2-a2e9-e8039a3b0793', 'glam-user-glamd', 'glam-role-daemon'),
  ('dfcc552b-62ef-11e2-a2e9-e8039a3b0793', 'glam-user-srmd', 'glam-role-srm'),
  ('dfcc552b-62ef-11e2-a2e9-e8039a3b0793', 'glam-user-self', 'glam-role-noc');

-- This system's details (as SystemDetailDao creates them) with the address other systems (SRM
-- stakeholders) reach it at: change that to this server's own.
INSERT INTO glam_system_details (system_id, system_name, system_unique_name, system_service_url,
    system_allow_no_start_date, system_allow_no_end_date, system_allow_no_coordinates, system_srm_enabled,
    system_limit_keys, system_lid_tracking_enabled, system_acl_enabled, log_key_login) VALUES
  (1, CONCAT('glam-', FLOOR(RAND() * 2147483647)), UUID(), 'http://127.0.0.1:8080/glamservice', 0, 0, 0, 0, 0, 0, 0, 0)
  ON DUPLICATE KEY UPDATE system_service_url = IFNULL(system_service_url, VALUES(system_service_url));

-- The notifications the code logs, looks up or checks by id.
INSERT IGNORE INTO glam_notification (notification_id, notification_desc) VALUES
  (2, 'Lock opened'), (3, 'Lock closed'), (4, 'Late locking'), (5, 'Open failed, lock closed'),
  (6, 'Master open'), (7, 'Battery open'), (8, 'Maintenance open'), (9, 'Open attempt'),
  (10, 'Close attempt'), (15, 'Closing failed, RF recheck'), (16, 'Duress'),
  (18, 'Key and latch mismatch'), (19, 'Key and lock mismatch'), (20, 'Latch replaced'), (21, 'Lock replaced'),
  (22, 'Communication error'), (24, 'Key login'), (25, 'Communication initialisation error'),
  (31, 'Opened without GPS signal'), (32, 'Closed without GPS signal'),
  (33, 'Opened away from the GPS location'), (34, 'Closed away from the GPS location'),
  (35, 'Open time invalid'), (36, 'Closing time invalid'), (38, 'Lock rule mismatch (out of sequence)'),
  (39, 'Unsafe site flagged'), (40, 'Unsafe site cleared'), (42, 'Complete lock replaced.'),
  (45, 'Semi-static lock moved, safe zone updated'), (46, 'Lock in safe zone'), (47, 'Lock out of safe zone'),
  (48, 'Replacement latch already exists'), (49, 'Replacement lock already exists'),
  (50, 'Keyholder not in scheduled area'), (51, 'Fingerprint mismatch'), (58, 'Unsafe lock detected'),
  (60, 'Keyholder at site.'), (61, 'Keyholder already at site'), (62, 'Keyholder left site.'),
  (63, 'Site schema not validated'), (64, 'Site not validated'),
  (68, 'Inactive/Suspended key attempting to communicate'), (69, 'Operation during cooldown'),
  (200, 'Asset scanned'), (201, 'Asset discovered'), (202, 'Asset registered successfully'),
  (210, 'IoT activity alarm activity.'), (211, 'IoT device login.'), (212, 'Device offline.'), (213, 'Battery low.'),
  (220, 'Dynamic schedule requested'), (221, 'Dynamic schedule found'), (222, 'No dynamic schedule found'),
  (223, 'Inactive keyholder requesting dynamic schedule'), (224, 'Dynamic schedule cannot be used on lock in lockdown'),
  (225, 'Dynamic schedule cannot be used on shared lock'), (226, 'Key certificate renewal required'),
  (300, 'Time delay lock activated'), (301, 'Time delay requested while already in the time delay sequence'),
  (302, 'Time delay grace period started'), (303, 'Time delay grace period ended'), (304, 'Duress time delay activated'),
  (310, 'Lock activated'), (311, 'Lock deactivated'), (312, 'Activation requested in time delay mode'),
  (313, 'Automatic deactivation of lock'), (320, 'User connected to lock'), (321, 'User disconnected from lock'),
  (341, 'Site verification check being performed');

-- The asset types the code names (POST /asset/fake picks one of them by name).
INSERT IGNORE INTO glam_asset_type (type_id, type_name, is_deleted) VALUES (1, 'Lock', 0), (2, 'Fibre', 0), (3, 'Cabinet', 0);

-- The SAML provider of the ssoConfig bean (STANDIN, java-saml settings saml/STANDIN.properties: the
-- identity provider's stand-in on 127.0.0.1:8090) and its settings, once; PUT /sso/ changes them.
-- After a login the browser goes to the application URL: here this server's /system/ping.
INSERT INTO glam_sso_provider (provider_abbreviation, provider_type)
  SELECT 'STANDIN', 'SAML' FROM DUAL WHERE NOT EXISTS
    (SELECT 1 FROM glam_sso_provider WHERE provider_abbreviation = 'STANDIN');
INSERT INTO glam_sso_provider_setting (provider_id, ps_name, ps_is_enabled, ps_logout_from_idp,
    ps_sso_application_url, ps_map_email, ps_map_firstname, ps_map_lastname)
  SELECT p.provider_id, 'Identity provider stand-in', 1, 1, 'http://127.0.0.1:8080/glamservice/system/ping',
    'email', 'firstName', 'lastName'
  FROM glam_sso_provider p WHERE p.provider_abbreviation = 'STANDIN' AND NOT EXISTS
    (SELECT 1 FROM glam_sso_provider_setting s WHERE s.provider_id = p.provider_id);
