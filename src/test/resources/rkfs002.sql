delete from RMTFILTER; delete from RMTCM; delete from RMTCCB; delete from RMTCPS; delete from RMTSTK; delete from RMTTRD;
delete from RMTORD; delete from RMTSTP; delete from RMTSCT; delete from RMTSCTRL; delete from RM_STOCK_CAP;
insert into RMTCM (accountno,custcode,custtype,acctype,traderid,creditlimit,buycredit) values
 ('0001','C1','I','C','T1',100000,80000),('0002','C2','I','B','T1',500000,400000),('0003','C3','J','C','T2',50000,30000);
insert into RMTCCB (accountno,custtype,acctype,traderid,creditlimit,buycredit,cash_balance,collat,debt,liability,equity,LMV,SMV,EE,PP,MR,call_margin,call_force) values
 ('0001','I','C','T1',90000,70000,20000,5000,0,1000,150000,200000,0,60000,120000,10,100000,80000),
 ('0002','I','B','T1',450000,300000,-5000,15000,200000,210000,80000,300000,10000,-20000,0,60,120000,90000),
 ('0003','J','C','T2',40000,20000,1000,0,0,500,20000,30000,0,5000,10000,20,25000,15000);
insert into RMTCPS (accountno,secsymbol,localsymbol,sectype,actualvolume,amount,marketvalue) values ('0001','BBL','BBL','02',1000,140000,null),('0001','SCB','SCB','02',500,55000,null),('0002','PTT','PTT','02',100,30000,33000),('0002','BBL','BBL','02',10,1400,1520),('0003','BBL','BBL','02',200,29000,null);
insert into RMTSTK (secno,secsymbol,localsymbol,sectype,industrynumber,sectornumber,lastsale,closeprice,ceiling,floor) values
 (1,'BBL','BBL','S',1,1,150,148,190,104),(2,'SCB','SCB','S',1,1,110,112,143,79),(3,'PTT','PTT','S',2,1,330,325,429,231);
insert into RMTTRD values ('T1','G1'),('T2','G2');
insert into RMTORD (accountno,custtype,acctype,traderid,secsymbol,side,volume,price) values
 ('0001','I','C','T1','BBL','B',100,150),('0001','I','C','T1','SCB','S',200,110),('0002','I','B','T1','PTT','B',10,330),('0003','J','C','T2','BBL','B',50,151),('0003','J','C','T2','BBL','S',20,149);
insert into RMTSTP values (1,'B',149.5),(1,'S',150.5),(2,'B',109.5),(2,'S',110.5),(3,'B',329),(3,'S',331);
insert into RMTSCT values ('SET',0,0,1020.55,1010.25,45000000000,9000000000),('SET50',0,0,705.1,700.2,30000000000,5000000000),('BANK',1,1,400,398,1000000,5000),('ENERG',2,1,22000,21900,2000000,8000);
insert into RMTSCTRL values ('BBL','A'),('SCB','A'),('PTT','B');
insert into RM_STOCK_CAP values ('BBL',19000000000,10),('SCB',33000000000,5),('PTT',28000000000,20);
insert into RMTFILTER (table_name, itemno, subfilter1, subfilter3, subfilter4, custtype, mktid) values
  ('BRK_BUYSTOCKVALUE', 1, null, null, 'BBL', 'J', null),
  ('BUYSTOCKVALUE', 1, '0001,0002', null, null, null, 'G1'),
  ('SELLSTOCKVOLUME', 1, '0003', null, null, null, null),
  ('SHARE_BID', 1, null, null, 'BBL,PTT', null, null),
  ('SHARE_CBPOSITION', 1, null, 'A', null, null, null),
  ('SHAREOVRPCTCAP', 1, null, null, 'BBL', null, null),
  ('SUM_EQUITY', 1, '0001,0003', null, null, null, null),
  ('SUM_LMV', 1, null, null, null, 'I', null)
