-- Stand-in: the master data's table of material service attributes (material id, service attribute id), read by the
-- sub-select of MaterialHelper's line-type filter (QFilter.sqlExpress); not Kingdee's schema.
create table t_bd_mtsserviceattribute (fid bigint, fbasedataid bigint);
