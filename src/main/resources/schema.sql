-- Schema of the risk-alert database (MariaDB). Table names are spelled as the code spells them.

-- alert expressions: one row an alert item; active = '1' to evaluate it
CREATE TABLE IF NOT EXISTS RMTALERT (
  itemno     INT PRIMARY KEY,
  expression VARCHAR(1000) NOT NULL,
  active     CHAR(1) NOT NULL DEFAULT '1'
);

-- credits that MultiplexMonitor's ACC_APPCRED reads
CREATE TABLE IF NOT EXISTS rm_tso (
  account VARCHAR(20) PRIMARY KEY,
  credit  DECIMAL(18,2)
);
