-- The users the daemons log in with, and a first administrator, on the glam database.
-- Run once after the web service has started for the first time (Hibernate creates the tables):
--   mysql -uroot -h127.0.0.1 glam < 005_elranix/src/main/sql/glam-users.sql
-- Each password is the user name, stored plain (compared ignoring case at login); change it
-- through /systemuser. Roles are those of the glam application.
INSERT IGNORE INTO krf_application (app_id) VALUES ('dfcc552b-62ef-11e2-a2e9-e8039a3b0793');

INSERT IGNORE INTO krf_application_role (app_role_id, app_role_name, app_role_human_name, app_id) VALUES
  ('glam-role-admin', 'GLAM_ADMIN', 'Administrator', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-daemon', 'GLAM_DAEMON', 'Daemon', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793'),
  ('glam-role-srm', 'GLAM_SRM', 'SRM', 'dfcc552b-62ef-11e2-a2e9-e8039a3b0793');

INSERT IGNORE INTO krf_user (usr_id, usr_username, usr_password, usr_password_secured, usr_iteration, usr_pwd_change_required,
    usr_is_active, usr_firstname, usr_lastname) VALUES
  ('glam-user-admin', 'admin', 'admin', 0, 1000, 1, 1, 'Glam', 'Administrator'),
  ('glam-user-glamd', 'glamd', 'glamd', 0, 1000, 0, 1, 'glam_and', 'daemon'),
  ('glam-user-srmd', 'srmd', 'srmd', 0, 1000, 0, 1, 'srmd', 'daemon');

INSERT IGNORE INTO glam_systemuser (user_id, is_deleted, version) VALUES
  ('glam-user-admin', 0, 0), ('glam-user-glamd', 0, 0), ('glam-user-srmd', 0, 0);

INSERT IGNORE INTO krf_user_application (app_id, usr_id, app_role_id) VALUES
  ('dfcc552b-62ef-11e2-a2e9-e8039a3b0793', 'glam-user-admin', 'glam-role-admin'),
  ('dfcc552b-62ef-11e2-a2e9-e8039a3b0793', 'glam-user-glamd', 'glam-role-daemon'),
  ('dfcc552b-62ef-11e2-a2e9-e8039a3b0793', 'glam-user-srmd', 'glam-role-srm');
