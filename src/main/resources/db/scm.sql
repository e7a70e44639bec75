-- The module's quota parameter table (route "scm"), read by QuotaHelper.queryQuotaParam.
CREATE TABLE IF NOT EXISTS t_pm_quotapattern (
    fid BIGINT NOT NULL PRIMARY KEY,
    fquotapattern VARCHAR(50) DEFAULT '' NOT NULL
);
