delete from RMTFILTER;
delete from RM_STOCK_FUNDAMENTAL;
delete from RMTSTK;
delete from RMTLST;
insert into RM_STOCK_FUNDAMENTAL (secsymbol, sectype, pe, pb, eps) values
  ('BBL', 'S', 8.5, 1.1, 15.1), ('SCB', 'S', 12.25, 2.0, 11.5), ('PTT', 'W', 9.75, 1.6, 33.2);
insert into RMTSTK (secno, secsymbol, sectype, closeprice) values (1, 'BBL', 'S', 148), (2, 'SCB', 'S', 112), (3, 'PTT', 'W', 325);
insert into RMTLST values (1, 151.5), (2, 109), (3, 333);
insert into RMTFILTER (table_name, itemno, subfilter4) values
  ('SHARE_PE', 1, 'BBL, SCB'), ('SHARE_PB', 1, '*'), ('SHARE_LASTSALE', 1, 'PTT,BBL'), ('SHARE_SEC_TYPE', 1, 'PTT')
