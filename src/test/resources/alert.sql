delete from RMTALERT;
insert into RMTALERT values (1,'CALLFORCE_THRESHOLD(50, 30)','1'),(2,'CALLMARGIN_THRESHOLD(60, 40)','1'),(3,'ACC_SHARE_MKTVAL() > 100000','1'),(4,'SUM_EQUITY() > 1000000','1'),(5,'SHAREOVRPCTCAP(0.5) > 1000000','1'),(6,'SHARE_PE() < 10','1'),(7,'NO_SUCH() > 1','1'),(8,'CALLFORCE_THRESHOLD(50)','1'),(9,'SUM_LMV() > 0','0'),(10,'SHAREOVRPCTCAP() > 0','1');
insert into RMTFILTER (table_name,itemno,subfilter1) values ('ACC_SHARE_MKTVAL',3,'0001,0002');
delete from RM_STOCK_FUNDAMENTAL;
insert into RM_STOCK_FUNDAMENTAL (secsymbol, sectype, pe) values ('BBL','S',8.5),('SCB','S',12.25),('PTT','S',9.75);
