/*
 * Declares the database access contract for the module: a DataSource is injected, rows grouped per
 * Dometa are batch-inserted, temporary tables are checked and merged for a list of Dometa
 * definitions, and TransactionLog records are inserted, updated and read back by InParam. Only
 * signatures are declared, so call order and connection handling rest with each implementation.
 */
package com.sf.module.esb.dao;

import com.sf.module.esb.domain.Dometa;
import com.sf.module.esb.domain.Field;
import com.sf.module.esb.dto.InParam;
import com.sf.module.esb.dto.TransactionLog;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public interface IBaseDao {
    /**
     * Each Dometa key maps to its list of rows, and each row maps a Field to its value as a
     * string.
     */
    public void batchInsert(Map<Dometa, List<Map<Field, String>>> dataMap,TransactionLog transLog) throws Exception;
    public boolean insertLog(TransactionLog log) throws Exception;
	public void setDataSource(DataSource dataSource);
	public void closeConnection();
    void releaseCleanTableMap();

    public void checkDataBaseType(List<Dometa> dometaList);
	public void checkTempTable(List<Dometa> dometaList) throws Exception;
	public void mergeData(List<Dometa> dometaList) throws Exception;
	public void init(List<Dometa> dometaList);
	public void release(List<Dometa> dometaList);
	public Connection getConnection() throws Exception;
	public boolean updateTransactionLogException(InParam inp, String exception);
	public boolean updateTransactionLogReProcessFlag(InParam inp, String reprocess);
	public List<TransactionLog> getTransactionLogsFromThis(InParam inp);

}
