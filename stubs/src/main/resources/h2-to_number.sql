-- For H2, Oracle's stand-in: Oracle's built-in TO_NUMBER(text), used by JdbcDAO.getTransactionLogsFromThis.
CREATE ALIAS IF NOT EXISTS TO_NUMBER FOR "java.lang.Long.parseLong";
