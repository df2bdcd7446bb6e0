-- The glam database and its user, on the local MariaDB (run as root: see README, "Start the server").
-- The tables are made by Hibernate from the mapped entities when the server starts.
CREATE DATABASE IF NOT EXISTS glam CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS 'glam'@'localhost' IDENTIFIED BY 'glam';
CREATE USER IF NOT EXISTS 'glam'@'127.0.0.1' IDENTIFIED BY 'glam';
GRANT ALL PRIVILEGES ON glam.* TO 'glam'@'localhost';
GRANT ALL PRIVILEGES ON glam.* TO 'glam'@'127.0.0.1';
FLUSH PRIVILEGES;
