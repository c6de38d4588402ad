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

-- filter of a function (table_name) for an alert item: subfilter1 accounts, subfilter2 security
-- types, subfilter4 symbols, subfilter5 view flag; '*' or empty for every one
CREATE TABLE IF NOT EXISTS RMTFILTER (
  table_name VARCHAR(40) NOT NULL,
  itemno     INT NOT NULL,
  subfilter1 VARCHAR(1000),
  subfilter2 VARCHAR(1000),
  subfilter3 VARCHAR(1000),
  subfilter4 VARCHAR(1000),
  subfilter5 VARCHAR(1000),
  custtype   VARCHAR(100),
  custacct   VARCHAR(100),
  custcode   VARCHAR(100),
  mktid      VARCHAR(100),
  teamid     VARCHAR(100),
  viewflag   VARCHAR(10),
  PRIMARY KEY (table_name, itemno)
);

-- stocks
CREATE TABLE IF NOT EXISTS RMTSTK (
  secno          INT PRIMARY KEY,
  secsymbol      VARCHAR(20) NOT NULL,
  localsymbol    VARCHAR(20),
  sectype        VARCHAR(10),
  industrynumber INT,
  sectornumber   INT,
  lastsale       DECIMAL(18,2),
  closeprice     DECIMAL(18,2),
  ceiling        DECIMAL(18,2),
  floor          DECIMAL(18,2)
);

-- last sale of each stock
CREATE TABLE IF NOT EXISTS RMTLST (
  secno    INT PRIMARY KEY,
  lastsale DECIMAL(18,2)
);

-- share fundamentals
CREATE TABLE IF NOT EXISTS RM_STOCK_FUNDAMENTAL (
  secsymbol      VARCHAR(20) PRIMARY KEY,
  sectype        VARCHAR(10),
  pe             DECIMAL(18,2),
  pb             DECIMAL(18,2),
  par            DECIMAL(18,2),
  dps            DECIMAL(18,2),
  dvd_yield      DECIMAL(18,2),
  mkt_cap        DECIMAL(18,2),
  eps            DECIMAL(18,2),
  month_dividend DECIMAL(18,2),
  date_dividend  DECIMAL(18,0),
  status         DECIMAL(18,0),
  share_listed   DECIMAL(18,0),
  turnover       DECIMAL(18,2),
  cap_paidup     DECIMAL(18,2),
  foreign_qshare DECIMAL(18,0),
  sub_qshare     DECIMAL(18,0)
);

-- customer master: account, customer type, account type ('B' keeps its market values in RMTCPS)
CREATE TABLE IF NOT EXISTS RMTCM (
  accountno   VARCHAR(20) PRIMARY KEY,
  custcode    VARCHAR(20),
  custtype    VARCHAR(10),
  acctype     VARCHAR(10),
  traderid    VARCHAR(20),
  creditlimit DECIMAL(18,2),
  buycredit   DECIMAL(18,2)
);

-- credit balance of each account
CREATE TABLE IF NOT EXISTS RMTCCB (
  accountno    VARCHAR(20) PRIMARY KEY,
  custcode     VARCHAR(20),
  custtype     VARCHAR(10),
  acctype      VARCHAR(10),
  traderid     VARCHAR(20),
  creditlimit  DECIMAL(18,2),
  buycredit    DECIMAL(18,2),
  cash_balance DECIMAL(18,2),
  collat       DECIMAL(18,2),
  debt         DECIMAL(18,2),
  liability    DECIMAL(18,2),
  equity       DECIMAL(18,2),
  LMV          DECIMAL(18,2),
  SMV          DECIMAL(18,2),
  EE           DECIMAL(18,2),
  PP           DECIMAL(18,2),
  MR           DECIMAL(18,2),
  call_margin  DECIMAL(18,2),
  call_force   DECIMAL(18,2)
);

-- positions: shares of each account (sectype '02'), their cost and, for type B, market value
CREATE TABLE IF NOT EXISTS RMTCPS (
  accountno    VARCHAR(20) NOT NULL,
  secsymbol    VARCHAR(20) NOT NULL,
  localsymbol  VARCHAR(20),
  sectype      VARCHAR(10) NOT NULL DEFAULT '02',
  actualvolume DECIMAL(18,0),
  amount       DECIMAL(18,2),
  marketvalue  DECIMAL(18,2),
  PRIMARY KEY (accountno, secsymbol, sectype)
);

-- traders and their groups
CREATE TABLE IF NOT EXISTS RMTTRD (
  traderid    VARCHAR(20) PRIMARY KEY,
  tradergroup VARCHAR(20)
);

-- orders of the day: side 'B' buy, 'S' sell
CREATE TABLE IF NOT EXISTS RMTORD (
  orderno   INT AUTO_INCREMENT PRIMARY KEY,
  accountno VARCHAR(20),
  custtype  VARCHAR(10),
  acctype   VARCHAR(10),
  traderid  VARCHAR(20),
  secsymbol VARCHAR(20),
  side      CHAR(1),
  volume    DECIMAL(18,0),
  price     DECIMAL(18,2)
);

-- best bid ('B') and offer ('S') of each stock
CREATE TABLE IF NOT EXISTS RMTSTP (
  secno INT NOT NULL,
  side  CHAR(1) NOT NULL,
  best1 DECIMAL(18,2),
  PRIMARY KEY (secno, side)
);

-- sectors and market indices (sectorsymbol 'SET', 'SET50', ...)
CREATE TABLE IF NOT EXISTS RMTSCT (
  sectorsymbol   VARCHAR(20) PRIMARY KEY,
  industrynumber INT,
  sectornumber   INT,
  sectorindex    DECIMAL(18,2),
  prior          DECIMAL(18,2),
  sectorvalue    DECIMAL(20,2),
  volume         DECIMAL(20,0)
);

-- grade of each stock
CREATE TABLE IF NOT EXISTS RMTSCTRL (
  SecSymbol VARCHAR(20) PRIMARY KEY,
  GRADE     VARCHAR(10)
);

-- capital of each share
CREATE TABLE IF NOT EXISTS RM_STOCK_CAP (
  sharecode VARCHAR(20) PRIMARY KEY,
  capital   DECIMAL(20,2),
  percap    DECIMAL(18,2)
);
