delete from RMTFILTER; delete from RMTCM; delete from RMTCCB; delete from RMTCPS; delete from RMTSTK; delete from RMTTRD;
insert into RMTCM (accountno,custcode,custtype,acctype,traderid,creditlimit) values ('0001','C1','I','C','T1',100000),('0002','C2','I','B','T1',500000),('0003','C3','J','C','T2',50000),('0''4','C4','I','C','T1',1000);
insert into RMTCCB (accountno,custtype,acctype,traderid,creditlimit,debt,equity,LMV,SMV) values ('0001','I','C','T1',90000,0,150000,200000,0),('0002','I','B','T1',450000,200000,80000,300000,10000),('0003','J','C','T2',40000,0,20000,30000,0);
insert into RMTCPS (accountno,secsymbol,sectype,actualvolume,amount,marketvalue) values ('0001','BBL','02',1000,140000,null),('0001','SCB','02',500,55000,null),('0002','PTT','02',100,30000,33000),('0002','BBL','02',10,1400,1520),('0003','BBL','02',200,29000,null),('0001','BBL-W','03',100,7000,null),('0''4','BBL','02',10,1400,null);
insert into RMTSTK (secno,secsymbol,sectype,lastsale) values (1,'BBL','S',150),(2,'SCB','S',110),(3,'PTT','S',330);
insert into RMTTRD values ('T1','G1'),('T2','G1');
insert into RMTFILTER (table_name,itemno,subfilter1) values ('ACC_APPCREDIT',1,'0001,0002'),('ACC_LOAN',1,'0001,0002'),('ACC_SHARE_COST',1,'0001,0002'),('ACC_SHARE_MKTVAL',1,'0001,0002'),('ACC_TOTALCOST',1,'0001,0002'),('ACC_TOTALMKTVAL',1,'0001,0002');
insert into RMTFILTER (table_name,itemno,subfilter1,custtype) values ('ACC_APPCREDIT',2,'0001,0003','J'),('ACC_SHARE_COST',2,'0001,0003','J');
insert into RMTFILTER (table_name,itemno,subfilter1,custtype) values ('ACC_APPCREDIT',3,'*','J');
insert into RMTFILTER (table_name,itemno,mktid,subfilter5,viewflag) values ('ACC_APPCREDIT',4,'T1','1','1'),('ACC_LOAN',4,'T1','1','1'),('ACC_TOTALCOST',4,'T1','1','1')
