CREATE TABLE IF NOT EXISTS gl_keygen (
    table_name   VARCHAR(64) NOT NULL PRIMARY KEY,
    last_used_id BIGINT      NOT NULL DEFAULT 0
);
