/*
 * Writes batches of row maps (Field to string value) into the tables described by Dometa objects,
 * and keeps records of each load in TRANSACTION_LOG. Each thread gets its own cached Connection
 * from getConnection, and beginTransaction, commitTransaction, rollbackTransaction and
 * closeConnection all act on that same connection, so one thread's calls form one transaction.
 * batchInsert is the main path: it claims a per-data-type slot, prepares dictionary or ALL tables,
 * saves rows with mergeSave or batchSave, writes blob columns, then frees the row data. On any
 * failure it builds replayable SQL text with buildLogs, rolls back and rethrows. Per-thread maps
 * remember which tables were already emptied and the last main-id key deleted, so repeated calls
 * on one thread avoid cleaning or deleting twice.
 */
package com.sf.module.esb.dao;

import com.sf.module.esb.domain.Dometa;
import com.sf.module.esb.domain.Field;
import com.sf.module.esb.dto.InParam;
import com.sf.module.esb.dto.TransactionLog;
import com.sf.module.esb.util.ConvertUtil;
import com.sf.module.esb.util.HcmConst;
import com.sf.module.esb.util.HcmLogger;
import com.sf.module.esb.util.ToolsUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.sql.BLOB;

public class JdbcDAO implements IBaseDao {

	private static final Logger LOG = Logger
			.getLogger(JdbcDAO.class.getName());
	/**
	 * Per thread, the mapped table names that cleanTable has already emptied. batchInsert and
	 * checkAndCreateDict consult it so an ALL or dictionary table is emptied only once until
	 * release drops the thread's entry.
	 */
	private Map<Thread, Set<String>> cleanTableMap = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Must be set through setDataSource before the first getConnection on any thread, or that call
	 * throws.
	 */
	private DataSource dataSource;
	// 每个线程对应一个连接
	private Map<Thread, Connection> connThreadMap = Collections.synchronizedMap(new HashMap<Thread, Connection>());
	// 每个种类数据表对应一个写入线程
	private Map<String, Thread> dataTypeThreadsMap=Collections.synchronizedMap(new HashMap<String, Thread>());
	// key为主表名，判断主表是否已完成建表，真开启检测之后，将创建主表临时表
	private Map<String, Boolean> checkTempTableMap=Collections.synchronizedMap(new HashMap<String, Boolean>());
	/**
	 * Per thread, the comma-joined main-id values of the last ADD-PART_ALL delete that batchSave
	 * queued. Consecutive rows, and later calls on the same thread, that share this key skip the
	 * delete. releaseCleanTableMap removes the entry.
	 */
	private Map<Thread, String> lastDeleteRecKeyThreadMap = Collections.synchronizedMap(new HashMap<Thread, String>());
	
		
	/**
	 * Entries are keyed by the Thread object, so every DAO method called on one thread shares one
	 * connection until closeConnection removes it. The next call after that opens a fresh
	 * connection from dataSource.
	 */
	@Override
	public Connection getConnection() throws Exception {
		Connection connection = null;
		try {
			Thread t=Thread.currentThread();
			// The dataSource null check runs only when the thread has no cached connection yet. A
			// thread that already holds a connection keeps using it even if dataSource is later
			// cleared.
			if(!connThreadMap.containsKey(t)){
				if (dataSource == null) {
					throw new Exception(
							"Unabled to get dataSource,pealse check.");
				}
				connection = dataSource.getConnection();
				connThreadMap.put(t, connection);
			}else{
				connection=connThreadMap.get(t);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} 
		return connection;
	}
	
	/**
	 * Closes the current thread's connection if it is still open and always drops the map entry,
	 * so a later getConnection cannot return a closed connection. A thread with no entry is a
	 * no-op.
	 */
	@Override
	public void closeConnection(){
		try{
			Thread t=Thread.currentThread();
			if(connThreadMap!=null&&connThreadMap.containsKey(t)){
				Connection c=connThreadMap.get(t);
				if (c!= null&&(!c.isClosed())) {
					c.close();
				}
				connThreadMap.remove(t);
			}
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Turns off auto-commit on the thread's connection. commitTransaction and rollbackTransaction
	 * fetch the connection again through getConnection, so they must run on the same thread and
	 * before closeConnection, or they would act on a newly opened connection.
	 */
	private Connection beginTransaction()throws Exception{
		Connection connection=getConnection();
		if(connection!=null)
			connection.setAutoCommit(false);
		return connection;
	}
	private void commitTransaction()throws Exception{
		Connection connection=getConnection();
		if(connection!=null)
			connection.commit();
	}
	private void rollbackTransaction()throws Exception{
		Connection connection=getConnection();
		if(connection!=null)
			connection.rollback();
	}
	
	@Override
	public void init(List<Dometa> dometas){
	}
	
	/**
	 * Only the first Dometa in the list is inspected. If it is ALL-type or a dictionary, the
	 * thread's whole cleaned-table set is dropped, so the next batchInsert on this thread empties
	 * those tables again.
	 */
	@Override
	public void release(List<Dometa> dometas){
		Thread t=Thread.currentThread();
		if(dometas!=null&&dometas.size()>0){
			Dometa d=dometas.get(0);
			if("ALL".equals(d.getPostType())||d.isDict()){
				if(cleanTableMap.containsKey(t)){
					cleanTableMap.remove(t);
				}
			}
		}
	}

	/**
	 * Despite the method name, this clears the thread's entry in lastDeleteRecKeyThreadMap, not
	 * cleanTableMap. The next ADD-PART_ALL batchSave therefore deletes even for a main id that
	 * matches the previous call's last key.
	 */
	@Override
	public void releaseCleanTableMap() {
		// 清除当前线程记录的上次删除键
		Thread t=Thread.currentThread();
		if(lastDeleteRecKeyThreadMap.containsKey(t)){
			lastDeleteRecKeyThreadMap.remove(t);
		}
	}
	
	/**
	 * Binds one batch against the Dometa's merge SQL. The placeholder order must be: primary-key
	 * fields, then every insertable field (no sequence, non-empty column, not "blob"), then the
	 * insertable fields that are not primary. Example: pk ID and fields ID, NAME, AGE give the
	 * binds ID, ID, NAME, AGE, NAME, AGE, which is 6 placeholders.
	 */
	private void insert(List<Map<Field, String>> list, Dometa dometa) throws Exception {
		PreparedStatement ps = null;
		Connection connection = getConnection();
		ps = connection.prepareStatement(dometa.getMergeSql());
		List<Field> fieldlist = dometa.getFields();
		List<Field> pklist = dometa.getPkFields();
		for (Map<Field, String> map : list) {
			if(map==null)
				continue;
			int idx = 1;
			// Primary-key fields are bound whatever their sequence, column or type settings. The
			// later loops filter fields; this one does not.
			for (int j = 0; j < pklist.size(); j++) {
				Field pkField = pklist.get(j);
				String value=getFieldValue(map, pkField);
				ps=setPreparedStatement(ps,pkField.getType(),value,idx);
				idx++;
			}
			for (int j = 0; j < dometa.getFields().size(); j++) {
				Field field = fieldlist.get(j);
				if ((field.getSequences() == null || "".equals(field
						.getSequences())) && field.getColumn() != null
						&& !"".equals(field.getColumn())&& !"blob".equals(field.getType())) {
					String value=getFieldValue(map, field);
					ps=setPreparedStatement(ps,field.getType(),value,idx);
					idx++;
				}
			}
			// Repeats the insertable fields without primary keys, which matches the order that
			// buildLog uses when it writes this statement as text.
			for (int j = 0; j < dometa.getFields().size(); j++) {
				Field field = fieldlist.get(j);
				if(field.isPrimary())
					continue;
				if ( (field.getSequences() == null || "".equals(field
						.getSequences())) && field.getColumn() != null
						&& !"".equals(field.getColumn())&& !"blob".equals(field.getType())) {
					String value=getFieldValue(map, field);
					ps=setPreparedStatement(ps,field.getType(),value,idx);
					idx++;
				}
			}
			ps.addBatch();
		}
		ps.executeBatch();
		ps.close();
	}

	/**
	 * Removes rows whose primary-key values repeat an earlier row, then batch-inserts the rest
	 * through getInsertTempSql. Nothing here deletes from or updates the mapped table; mergeData
	 * later runs each Dometa's merge-table SQL. The dedupe changes the caller's list, so
	 * saveBlobData and buildLogs see the shortened list.
	 */
	private void mergeSave(List<Map<Field, String>> list, Dometa dometa) throws Exception {
		PreparedStatement ps = null;
		Connection connection = getConnection();
		List<Field> fieldlist = dometa.getFields();
		List<Field> pklist = dometa.getPkFields();
		Map<String,Boolean> repeatDataMap=new HashMap<String,Boolean>();
		List<Map<Field, String>> repeatDataList = new ArrayList<Map<Field, String>>();
		//检测数据是否重复
		for (Map<Field, String> map : list) {
			if(map==null)
				continue;
			int idx = 1;
			// The key joins each pk value with a trailing comma, for example "A,1," for pk values
			// A and 1. getFieldValue applies defaults, so a missing pk with no default appends
			// "null,".
			StringBuilder dataKey=new StringBuilder();
			for (int j = 0; j < pklist.size(); j++) {
				Field pkField = pklist.get(j);
				String value=getFieldValue(map, pkField);
				dataKey.append(value+",");
				idx++;
			}
			// Map values are only ever true, so the else branch always fires for a repeated key.
			// The first row with a key is kept and every later one is queued for removal.
			if(!repeatDataMap.containsKey(dataKey.toString())){
				repeatDataMap.put(dataKey.toString(), true);
			}else if(repeatDataMap.get(dataKey.toString())){
				repeatDataList.add(map);
			}
		}
		//处理重复数据
		for(Map<Field, String> map:repeatDataList){
			// List.remove uses Map.equals, so it drops the first map with equal content. For rows
			// that are identical in every field it may remove the earlier copy, but one copy with
			// that key still remains.
			list.remove(map);
			map=null;
		}
		
		//写入主表临时表
		ps = connection.prepareStatement(dometa.getInsertTempSql());
		try {
			for (Map<Field, String> map : list) {
				if(map==null)
					continue;
				int idx = 1;
				// Binds the insertable fields in Dometa field order, which is the same filter and
				// order batchSave uses for the insert SQL. The temp-insert SQL needs one
				// placeholder per such field.
				for (int j = 0; j < dometa.getFields().size(); j++) {
					Field field = fieldlist.get(j);
					if ((field.getSequences() == null || "".equals(field
							.getSequences())) && field.getColumn() != null
							&& !"".equals(field.getColumn())&& !"blob".equals(field.getType())) {
						String value=getFieldValue(map, field);
						ps=setPreparedStatement(ps,field.getType(),value,idx);
						idx++;
					}
				}
				ps.addBatch();
			}
			ps.executeBatch();
			ps.clearBatch();
		} finally {
			ps.close();
		}
	}

	/**
	 * Dedupes rows by primary key as mergeSave does. Unless syncmode is "init", it first deletes
	 * existing rows and then batch-inserts the remaining rows. Both steps run on the thread's open
	 * transaction, so batchInsert's rollback undoes them together.
	 */
	private void batchSave(List<Map<Field, String>> list, Dometa dometa) throws Exception {
		PreparedStatement ps = null;
		Connection connection = getConnection();
		List<Field> fieldlist = dometa.getFields();
		List<Field> pklist = dometa.getPkFields();
		Map<String,Boolean> repeatDataMap=new HashMap<String,Boolean>();
		List<Map<Field, String>> repeatDataList = new ArrayList<Map<Field, String>>();
		//检测数据是否重复
		for (Map<Field, String> map : list) {
			if(map==null){
				continue;
			}
			int idx = 1;
			StringBuilder dataKey=new StringBuilder();
			for (int j = 0; j < pklist.size(); j++) {
				Field pkField = pklist.get(j);
				String value=getFieldValue(map, pkField);
				dataKey.append(value+",");
				idx++;
			}
			if(!repeatDataMap.containsKey(dataKey.toString())){
				repeatDataMap.put(dataKey.toString(), true);
			}else if(repeatDataMap.get(dataKey.toString())){
				repeatDataList.add(map);
			}
		}
		//处理重复数据
		for(Map<Field, String> map:repeatDataList){
			list.remove(map);
			map=null;
		}
		
		// backupDrmId keeps the key as it stood when the call began, so the catch block can
		// restore it if this batch fails.
		Thread currentThread = Thread.currentThread();
		String lastDrmId = lastDeleteRecKeyThreadMap.get(currentThread);
		String backupDrmId = lastDrmId;
		boolean turn2NextDrmId = false;

		try {
			// With syncmode "init" no delete runs, and rows are only inserted.
			if (!"init".equalsIgnoreCase(dometa.getSyncmode())) {
				// ADD-PART_ALL类型按主单号删除已有数据
				if ("ADD-PART_ALL".equalsIgnoreCase(dometa.getPostType()))
					ps = connection.prepareStatement(dometa.getDeleteByMainIdSql());
				else
				// 其余都删除已有数据
					ps = connection.prepareStatement(dometa.getDeleteSql());

				for (Map<Field, String> map : list) {
					if (map == null)
						continue;
					int idx = 1;
					// ADD-PART_ALL deletes by main-id fields, one placeholder per field. A batch
					// entry is added only when the joined key differs from the last one. Example:
					// last key "M1," and rows with main ids M1, M1, M2 queue a single delete, for
					// M2, and the stored key becomes "M2,".
					if ("ADD-PART_ALL".equalsIgnoreCase(dometa.getPostType())) {
						StringBuffer drmIdBuff = new StringBuffer();
						for (Field field : dometa.getMainIdFields()) {
							String value = getFieldValue(map, field);
							ps = setPreparedStatement(ps, field.getType(), value, idx);
							idx++;
							drmIdBuff.append(value + ",");
						}
						// When the key repeats, the parameters are still set but no batch is
						// added. The next row's binds overwrite them before any addBatch.
						if (!"".equals(drmIdBuff.toString())&&(!drmIdBuff.toString().equals(lastDrmId))) {
							ps.addBatch();
							lastDrmId = drmIdBuff.toString();
							lastDeleteRecKeyThreadMap.put(currentThread, lastDrmId);
							turn2NextDrmId = true;
						}
					} else {
						// Other post types bind each primary-key value twice in a row, so the
						// delete SQL must have two placeholders per pk field in pk order. Example:
						// pk ID and CODE bind ID, ID, CODE, CODE.
						for (Field field : pklist) {
							String value = getFieldValue(map, field);
							ps = setPreparedStatement(ps, field.getType(), value, idx);
							idx++;
							ps = setPreparedStatement(ps, field.getType(), value, idx);
							idx++;
						}
						ps.addBatch();
					}
				}
				ps.executeBatch();
				ps.clearBatch();
				ps.close();
				ps = null;
			}
			// 插入数据
			ps = connection.prepareStatement(dometa.getInsertSql());
			// Same field filter and order as mergeSave's temp insert. The insert SQL needs one
			// placeholder per insertable field, with blob and sequence fields left out.
			for (Map<Field, String> map : list) {
				if (map == null)
					continue;
				int idx = 1;
				for (int j = 0; j < dometa.getFields().size(); j++) {
					Field field = fieldlist.get(j);
					if ((field.getSequences() == null || "".equals(field.getSequences()))
							&& field.getColumn() != null && !"".equals(field.getColumn())
							&& !"blob".equals(field.getType())) {
						String value = getFieldValue(map, field);
						ps = setPreparedStatement(ps, field.getType(), value, idx);
						idx++;
					}
				}
				ps.addBatch();
			}
			ps.executeBatch();
		} catch (Exception e) {
			// batchInsert rolls back after a failure, so the saved delete key is reset to its
			// value before this call. Without this, a retry with the same main id would skip its
			// delete.
			if (turn2NextDrmId) {
				lastDrmId = backupDrmId;
				lastDeleteRecKeyThreadMap.put(currentThread, lastDrmId);
			}
			throw e;
		} finally {
			if (ps != null) {
				ps.clearBatch();
				ps.close();
				ps = null;
			}
		}
	}

	/**
	 * Runs after the rows are saved, because it updates blob columns in rows that already exist.
	 * For each non-empty "blob" field it selects the column FOR UPDATE by primary key, decodes the
	 * value with ToolsUtils.decode64 and streams the bytes into the returned Blob in 1024-byte
	 * chunks. A row that matches nothing writes nothing.
	 */
	private void saveBlobData(List<Map<Field, String>> list, Dometa dometa) throws Exception{
		for(Map<Field,String> map:list){
			if (map == null)
				continue;
			for (Field field:dometa.getFields()) {
				if ("blob".equals(field.getType())&&map.get(field)!=null&&!"".equals(map.get(field))){
					// Example: pk ID and SEQ with blob column DOC on table T give "SELECT DOC FROM
					// T WHERE ID = ? AND SEQ = ?  FOR UPDATE".
					StringBuilder sql=new StringBuilder("SELECT "+field.getColumn()+" FROM "+dometa.getMapTableName()+" WHERE ");
					int i=0;
					for(Field pkField:dometa.getPkFields()){
						if(i==dometa.getPkFields().size()-1)
							sql.append(pkField.getColumn()+" = ?  FOR UPDATE");
						else 
							sql.append(pkField.getColumn() + " = ? AND ");
						i++;
					}
					ResultSet rs = null;
					InputStream inputStream = null;
					OutputStream outputStream = null;
					PreparedStatement ps=null;
					try {
						i = 1;
						ps = getConnection().prepareStatement(sql.toString());
						for (Field pkField : dometa.getPkFields()) {
							// Binds the raw map values for the primary keys, so defaults from
							// getFieldValue are not applied here, unlike in the save methods.
							ps = setPreparedStatement(ps, pkField.getType(), map.get(pkField), i);
							i++;
						}
						rs = ps.executeQuery();
						if (rs.next()) {
							String value=map.get(field);
							Blob blob=rs.getBlob(1);
							byte[] buffer=ToolsUtils.decode64(value);
							byte[] bArray = new byte[1024];
							int byteread = 0;
							inputStream = new ByteArrayInputStream(buffer);
							//根据驱动不同，获取不同的blob输出流实现方法
							try{
								// If setBinaryStream(0) throws, the Blob is cast to the Oracle
								// driver's BLOB and its output stream is used instead. That path
								// requires the driver to return that class.
								outputStream=blob.setBinaryStream(0);
							}catch(Exception e){
								BLOB b=(BLOB) blob;
								outputStream=b.getBinaryOutputStream();
							}
							while ((byteread = inputStream.read(bArray)) != -1) {
								outputStream.write(bArray, 0, byteread);
							}
						}
					} catch (SQLException e) {
						throw e;
					} catch (IOException e) {
						throw e;
					} catch (Exception e) {
						throw e;
					} finally {
						if (inputStream != null)
							inputStream.close();
						if (outputStream != null)
							outputStream.close();
						if (rs != null)
							rs.close();
						if (ps != null)
							ps.close();
						rs = null;
						inputStream = null;
						outputStream = null;
						ps = null;
					}
				}
			}
		}
	}
	
	/**
	 * Order of precedence: a non-empty value from the map; for a "date" field whose default is
	 * "sysdate" (any case), the current time as "yyyy-MM-dd HH:mm:ss"; otherwise the field's
	 * default, which may be null. Example: an empty AGE with default "0" yields "0".
	 */
	private String getFieldValue(Map<Field, String> map,Field field){
		String value="";
		if (map.get(field) != null && !"".equals(map.get(field))){
			value = map.get(field);
		} else if ("date".equalsIgnoreCase(field.getType())&&
				"sysdate".equalsIgnoreCase(field.getDefaultValue())) {
			value=ConvertUtil.convertDate2Str(new Date(), "yyyy-MM-dd HH:mm:ss");
		}else{
			value = field.getDefaultValue();
		}
		return value;
	}
	
	/**
	 * Chooses the setter from the configured type name, ignoring case. An empty string, or a
	 * number that ConvertUtil returns as null, is bound as SQL NULL with the matching
	 * java.sql.Types code. Callers skip "blob" fields, so that branch never moves their index. An
	 * unknown type throws and aborts the whole batch. The same statement is returned so callers
	 * can reassign it.
	 */
	private PreparedStatement setPreparedStatement(PreparedStatement ps,String type,String value,int idx) throws SQLException,IOException,Exception{
		if ("string".equalsIgnoreCase(type)) {
			if (value!=null&&!"".equals(value))
				ps.setString(idx, value);
			else
				ps.setNull(idx, java.sql.Types.VARCHAR);
		} else if ("long".equalsIgnoreCase(type)) {
			Long lvalue = ConvertUtil.convertStr2Long(value);
			if (lvalue!= null)
				ps.setLong(idx,lvalue);
			else
				ps.setNull(idx, java.sql.Types.BIGINT);
		} else if ("int".equalsIgnoreCase(type)) {
			Integer ivalue = ConvertUtil.convertStr2Int(value);
			if (ivalue!= null)
				ps.setInt(idx,ivalue);
			else
				ps.setNull(idx, java.sql.Types.INTEGER);
		} else if ("double".equalsIgnoreCase(type)) {
			Double dvalue = ConvertUtil.convertStr2Double(value);
			if (dvalue!= null)
				ps.setDouble(idx,dvalue);
			else
				ps.setNull(idx, java.sql.Types.DOUBLE);
		} else if ("date".equalsIgnoreCase(type)) {
			if (value!=null&&!"".equals(value)) {
				ps.setTimestamp(idx, ConvertUtil.convertStr2Timestamp(value));
			} else
				ps.setNull(idx, java.sql.Types.TIMESTAMP);
		} else if ("blob".equalsIgnoreCase(type)) {
			// blob字段由saveBlobData单独写入
		} else if ("longblob".equalsIgnoreCase(type)) {
			if (value!=null&&!"".equals(value)) {
				byte[] buffer=ToolsUtils.decode64(value);
				InputStream inputStream = new ByteArrayInputStream(buffer);
				// For a ByteArrayInputStream, available() is the full decoded length, so the whole
				// buffer is bound as the stream length.
				ps.setBinaryStream(idx, inputStream, inputStream.available());
			}else
				ps.setNull(idx, java.sql.Types.BLOB);
		} else {
			throw new Exception("dometa config error,unsupported type \""+type+"\",please check.");
		}
		return ps;
	}
	
	/**
	 * Builds SQL text with the values written inline, used as the callback SQL when batchInsert
	 * fails. Placeholders are first turned into numbered tokens, then appendLog fills each token
	 * in. Example: "values(?,?)" becomes "values({1#},{2#})". Exceptions are caught and logged, so
	 * building the log never replaces the original error.
	 */
	private String buildLogs(List<Map<Field, String>> list, Dometa dometa) {
		List<Field> pklist = dometa.getPkFields();
		List<Field> fieldlist = dometa.getFields();
		String insertSql = dometa.getInsertSql();
		String deleteSql = dometa.getDeleteSql();

		Thread currentThread = Thread.currentThread();
		String lastDrmId = lastDeleteRecKeyThreadMap.get(currentThread);
		String backupDrmId = lastDrmId;
		
		int idx = 1;
		while (insertSql.indexOf("?") >= 0) {
			insertSql = insertSql.replaceFirst("\\?", "{" + idx + "#}");
			idx++;
		}
		// For ADD-PART_ALL, the delete-by-main-id SQL replaces the normal delete SQL in the log.
		if ("ADD-PART_ALL".equalsIgnoreCase(dometa.getPostType()))
			deleteSql = dometa.getDeleteByMainIdSql();

		StringBuilder sqlLogs = new StringBuilder();
		try {
			String databaseType = getDataBaseType();
			// 拼接sql，插入前先删除重复数据
			if (deleteSql != null && !"".equals(deleteSql)) {
				idx = 1;
				while (deleteSql.indexOf("?") >= 0) {
					deleteSql = deleteSql.replaceFirst("\\?", "{" + idx + "#}");
					idx++;
				}
				// Delete lines are written only when syncmode is not "init", which mirrors
				// batchSave. Each key field is appended twice, as in batchSave's pk delete.
				if (!"init".equalsIgnoreCase(dometa.getSyncmode())) {
					for (Map<Field, String> map : list) {
						if (map == null)
							continue;
						StringBuilder sbSqlLog = new StringBuilder();
						sbSqlLog.append(deleteSql);
						StringBuffer drmIdBuff = new StringBuffer();
						idx = 1;
						if ("ADD-PART_ALL".equalsIgnoreCase(dometa.getPostType())){
							pklist = dometa.getMainIdFields();
						}
						for (Field field : pklist) {
							String value = getFieldValue(map, field);
							
							sbSqlLog = appendLog(field.getType(), value, idx, databaseType, sbSqlLog);
							idx++;
							sbSqlLog = appendLog(field.getType(), value, idx, databaseType, sbSqlLog);
							idx++;
							drmIdBuff.append(value + ",");
						}
						// 对于重复的删除脚本不处理
						if ("ADD-PART_ALL".equalsIgnoreCase(dometa.getPostType())) {
							// For ADD-PART_ALL, a delete line is written only when the main-id key
							// changes from the previous row, the same rule batchSave follows when
							// it queues deletes.
							if (lastDrmId != null && lastDrmId.equals(drmIdBuff.toString())) {
								continue;
							} else {
								sbSqlLog.append(";\n");
								sqlLogs.append(sbSqlLog.toString());
								lastDrmId = drmIdBuff.toString();
								lastDeleteRecKeyThreadMap.put(currentThread, lastDrmId);
							}
						} else {
							sbSqlLog.append(";\n");
							sqlLogs.append(sbSqlLog.toString());
						}
					}
				}
			}

			// 异常处理日志需要保证字段顺序完全
			for (Map<Field, String> map : list) {
				// Insert lines also leave out sub-Dometa fields, and must keep the same field
				// order as the insert SQL's placeholders so each token gets the right value.
				StringBuilder insertSqlLog = new StringBuilder(insertSql);
				idx = 1;
				for (int j = 0; j < fieldlist.size(); j++) {
					Field field = fieldlist.get(j);
					if (!field.isSubDometaField() && (field.getSequences() == null || "".equals(field.getSequences()))
							&& field.getColumn() != null && !"".equals(field.getColumn())
							&& !"blob".equals(field.getType())) {
						String value = getFieldValue(map, field);

						insertSqlLog = appendLog(field.getType(), value, idx, databaseType, insertSqlLog);
						idx++;
					}
				}
				sqlLogs.append(insertSqlLog.toString() + ";\n");
			}
			// The text is logged only when the "isOpenSQL" config value is "true". It is always
			// returned to the caller.
			String isOpenSQL = ToolsUtils.getConfig("isOpenSQL");
			if ("true".equalsIgnoreCase(isOpenSQL)) {
				LOG.info(HcmLogger.packageMsg("批量插入脚本，执行语句："));
				LOG.info(HcmLogger.packageMsg(sqlLogs.toString()));
			}
		} catch (Exception e) {
			LOG.info(HcmLogger.packageMsg("Transaction_log日志插入异常：" + e.getMessage()));
			e.printStackTrace();
		}finally{
			// Log building moves the thread's last delete key as it goes, so it is always restored
			// to its value at entry. This keeps buildLogs from changing how later batchSave calls
			// skip deletes.
			lastDrmId = backupDrmId;
			lastDeleteRecKeyThreadMap.put(currentThread, lastDrmId);
		}
		return sqlLogs.toString();
	}
	
	/**
	 * Writes the merge SQL as text in the bind order insert uses: pk fields (raw map values), then
	 * insertable fields, then the non-primary insertable fields. Sub-Dometa fields are left out of
	 * the last two groups.
	 */
	private String buildLog(List<Map<Field, String>> list, Dometa dometa) {
		List<Field> pklist = dometa.getPkFields();
		List<Field> fieldlist = dometa.getFields();
		String sql = dometa.getMergeSql();
		int idx = 1;
		while (sql.indexOf("?") >= 0) {
			sql = sql.replaceFirst("\\?", "{" + idx + "#}");
			idx++;
		}
		StringBuilder sqlLogs=new StringBuilder();
		String databaseType = getDataBaseType();
		for (Map<Field, String> map : list) {
			if(map==null)
				continue;
			StringBuilder sbSqlLog = new StringBuilder(sql);
			idx = 1;
			for (int j = 0; j < pklist.size(); j++) {
				Field pkField = pklist.get(j);
				sbSqlLog= appendLog(pkField.getType(), map.get(pkField), idx, databaseType, sbSqlLog);
				idx++;
			}
			for (int j = 0; j < fieldlist.size(); j++) {
				Field field = fieldlist.get(j);
				if (!field.isSubDometaField()&&(field.getSequences() == null || "".equals(field.getSequences())) && field.getColumn() != null
						&& !"".equals(field.getColumn())&& !"blob".equals(field.getType())) {
					String value = getFieldValue(map, field);
					sbSqlLog = appendLog(field.getType(), value, idx, databaseType, sbSqlLog);
					idx++;
				}
			}
			for (int j = 0; j < fieldlist.size(); j++) {
				Field field = fieldlist.get(j);
				if (field.getColumn() != null
						&& !"".equals(field.getColumn())&&!field.isPrimary()) {
					if ((field.getSequences() == null || "".equals(field
							.getSequences())) && field.getColumn() != null
							&& !"".equals(field.getColumn())&& !"blob".equals(field.getType())){
						String value = getFieldValue(map, field);
						sbSqlLog = appendLog(field.getType(), value, idx, databaseType, sbSqlLog);
						idx++;
					}
				}
			}
			sbSqlLog.append(";\n");
			sqlLogs.append(sbSqlLog);
		}
		String isOpenSQL = ToolsUtils.getConfig("isOpenSQL");
		if("true".equalsIgnoreCase(isOpenSQL)){
			LOG.info(HcmLogger.packageMsg("批量插入脚本，执行语句："));
			LOG.info(HcmLogger.packageMsg(sqlLogs.toString()));
		}
		return sqlLogs.toString();
	}

	/**
	 * Replaces the token "{idx#}" with a literal and rewrites the same StringBuilder, so the
	 * caller's reference stays valid. Example: type "int", value "5", idx 2 turns
	 * "values({1#},{2#})" into "values({1#},5)". Types with no branch here, such as longblob,
	 * leave their token in place.
	 */
	private StringBuilder appendLog(String type,String value,int idx,String databaseType,StringBuilder log){
		String logSql = log.toString();
		log.setLength(0);
		if ("string".equalsIgnoreCase(type)) {
			// Strings are wrapped in single quotes, and null becomes the bare word null. Numeric
			// types go through String.valueOf, so null also prints as null.
			value = value == null ? "null" : "'" + value + "'";
			logSql = logSql.replace("{" + idx + "#}", value);
		} else if ("long".equalsIgnoreCase(type)) {
			logSql = logSql.replace("{" + idx + "#}", String.valueOf(value));
		} else if ("int".equalsIgnoreCase(type)) {
			logSql = logSql.replace("{" + idx + "#}", String.valueOf(value));
		} else if ("double".equalsIgnoreCase(type)) {
			logSql = logSql.replace("{" + idx + "#}", String.valueOf(value));
		} else if ("date".equalsIgnoreCase(type)) {
			value = value == null ? "null" : "'" + value + "'";
			// databaseType is the upper-cased product name, compared here by exact equality with
			// "MYSQL" and "SQL SERVER". Any other name falls through to to_date with the pattern
			// ConvertUtil derives from the quoted value.
			String parttern =ConvertUtil.getDateStrParttern(value);
			if ("MYSQL".equals(databaseType)) {
				logSql = logSql.replace("{" + idx + "#}","str_to_date(" + value+ ",'%Y-%m-%d %H:%i:%s')");
			} else if ("SQL SERVER".equals(databaseType)) {
				logSql = logSql.replace("{" + idx + "#}","cast(" + value+ " as datetime)");
			} else {
				logSql = logSql.replace("{" + idx + "#}","to_date(" + value+ ",'"+parttern+"')");
			}
		} 
		log.append(logSql);
		return log;
	}
	
	/**
	 * Looks the table up in the metadata by its upper-cased name. If it is absent, the table is
	 * created with every field as varchar2(100) plus a lastupdate column. If it is present, it is
	 * emptied unless this thread already emptied it. A table created here is not added to
	 * cleanTableMap.
	 */
	private void checkAndCreateDict(Dometa dometa) throws Exception{
		StringBuilder sql=new StringBuilder();
		ResultSet res=null;
		Statement st=null;
		try {
			Connection connection = getConnection();
			DatabaseMetaData dbMetaData=connection.getMetaData();
			String[] types={"TABLE"};
			res=dbMetaData.getTables(null, null, dometa.getMapTableName().toUpperCase(), types);
			if(!res.next()){
				// Example: fields CODE and NAME on table D give "create table D(CODE
				// varchar2(100),NAME varchar2(100),lastupdate date default sysdate)".
				sql.append("create table "+dometa.getMapTableName()+"(");
				List<Field> fields=dometa.getFields();
				int idx = 1;
				for (Field field : fields) {
					sql.append(field.getColumn()+" varchar2(100),");
					idx++;
				}
				sql.append("lastupdate date default sysdate)");
				LOG.info(HcmLogger.packageMsg(sql.toString()));
				st=connection.createStatement();
				st.execute(sql.toString());
			}else{
				Thread t=Thread.currentThread();
				if(!cleanTableMap.containsKey(t)||!cleanTableMap.get(t).contains(dometa.getMapTableName()))
					cleanTable(dometa);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			LOG.info(HcmLogger.packageMsg(sql.toString()));
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			LOG.info(HcmLogger.packageMsg(sql.toString()));
			throw e;
		} finally{
			if(res!=null)
				res.close();
			if(st!=null)
				st.close();
		}
	}
	
	/**
	 * Uses DELETE rather than TRUNCATE, so the emptying belongs to the open transaction and
	 * batchInsert's rollback restores the rows. The table is recorded for the thread only after
	 * the delete succeeds.
	 */
	private void cleanTable(Dometa dometa) throws Exception{
		String sql="delete from "+dometa.getMapTableName();
		Statement st=null;
		try {
			Connection connection = getConnection();
			st=connection.createStatement();
			st.execute(sql);
			cleanTableMap.computeIfAbsent(Thread.currentThread(), k -> new HashSet<>()).add(dometa.getMapTableName());
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}  finally{
			if(st!=null)
				st.close();
		}
	}
	
	/**
	 * Runs every Dometa's rows in one transaction on the thread's connection. A failure in one
	 * Dometa is recorded and the loop goes on, but at the end the whole transaction is rolled back
	 * and the last exception is rethrown. Only a fully successful run commits and closes the
	 * connection.
	 */
	@Override
	public void batchInsert(Map<Dometa, List<Map<Field, String>>> dometaDataListMap,TransactionLog log) throws Exception {
		Set<Dometa> dometaTableSet = dometaDataListMap.keySet();
		boolean isExecption = false;
		Exception et=null;
		StringBuilder callbackBuff = new StringBuilder();
		StringBuilder execptionBuff = new StringBuilder();
		// The transaction starts before the loop so that table cleaning, deletes, inserts and blob
		// writes for all Dometas commit or roll back together.
		beginTransaction();
		String dataType=null;
		// The "receive.saveType" config value "merge" sends rows to the temp table through
		// mergeSave. Any other value, including none, uses delete-then-insert through batchSave.
		String saveType=ToolsUtils.getConfig("receive.saveType");
		for (Dometa dometa : dometaTableSet) {
			try {
				// Log fields are overwritten on each pass, so the log ends up holding the last
				// Dometa's input parameters.
				log.setDataType(dometa.getInp().getDataType());
				log.setFilePath(dometa.getInp().getFilePath()+"/"+dometa.getInp().getFileName());
				log.setIsZip(dometa.getInp().getIsZip());
				log.setMd5(dometa.getInp().getMd5());
				log.setTranmode(dometa.getInp().getTranMode());
				log.setTimeStamp(dometa.getInp().getTimestamp());
				// Dometas without a mapped table name only fill the log, and none of their rows
				// are written.
				if(dometa.getMapTableName()!=null&&!"".equals(dometa.getMapTableName())){
					dataType=dometa.getInp().getDataType();
					Thread currentThread=Thread.currentThread();
					//每种类型数据同一时间只能一个线程进行操作
					Thread owner;
					// putIfAbsent also claims a key mapped to null, which is how the release after
					// the loop frees a data type. Another thread that owns the key makes this
					// thread spin with yield until it is freed. A thread that already owns the key
					// passes straight through.
					while((owner=dataTypeThreadsMap.putIfAbsent(dataType, currentThread))!=null&&owner!=currentThread){
						Thread.yield();
					}

					/* 
					 * 字典表不存在时按配置创建，已存在时清空表
					 * */
					if(dometa.isDict()){
						// Dictionary tables are created or emptied first, and ALL-type tables are
						// emptied once per thread, before any rows are written.
						checkAndCreateDict(dometa);
					} else if ("ALL".equalsIgnoreCase(dometa.getPostType())) {
						// postType=ALL情况，保证单个请求只清理一次表
						if (!cleanTableMap.containsKey(currentThread)||!cleanTableMap.get(currentThread).contains(dometa.getMapTableName())) {
							cleanTable(dometa);
						}
					} 
					//save数据
					if("merge".equals(saveType)){
						// Saving must finish before saveBlobData, which needs the rows to exist
						// for its SELECT ... FOR UPDATE.
						mergeSave(dometaDataListMap.get(dometa), dometa);
					}else{
						batchSave(dometaDataListMap.get(dometa), dometa);
					}

					saveBlobData(dometaDataListMap.get(dometa),dometa);
					// Clears the saved rows and the list, so a later failure's buildLogs covers
					// only the Dometa that failed, whose list still holds its rows.
					releaseData(dometaDataListMap.get(dometa));
				}
			} catch (SQLException e) {
				// SQLException and other exceptions are handled the same way: callback SQL and
				// exception text build up across Dometas, and only the last exception is kept to
				// rethrow.
				isExecption = true;
				et=e;

				String callbackSql = buildLogs(dometaDataListMap.get(dometa), dometa);
				callbackBuff.append(callbackSql);
				execptionBuff.append(e.toString());
				
				LOG.info(HcmLogger.packageMsg(" dataType "+dataType+" had some exception"));
				e.printStackTrace();
			} catch (Exception e) {
				isExecption = true;
				et = e;
				
				String callbackSql = buildLogs(dometaDataListMap.get(dometa), dometa);
				callbackBuff.append(callbackSql);
				execptionBuff.append(e.toString());

				LOG.info(HcmLogger.packageMsg(" dataType "+dataType+" had some exception"));
				e.printStackTrace();
			}
		}
		//为其他等待中的空闲线程释放dataTypeThreadsMap锁
		if(dataTypeThreadsMap.containsKey(dataType)){
			// Only the data type claimed last in the loop is released, by setting it to null
			// rather than removing the key.
			if(dataTypeThreadsMap.get(dataType)!=null)
				dataTypeThreadsMap.put(dataType, null);
		}
		
		//执行sql时发生异常处理
		if (isExecption){
			// The log gets the combined callback SQL, the exception text and status FAIL before
			// rollback. The caller then receives the exception.
			log.setCallbackSql(callbackBuff.toString());
			log.setException(execptionBuff.toString());
			log.setStatus("FAIL");
			rollbackTransaction();
			throw et;
		} else {
			log.setStatus("SUCC");
			commitTransaction();
			closeConnection();
		}
	}

	/**
	 * Returns the upper-cased database product name of the thread's connection, or "" if the name
	 * is null or any error occurs. appendLog and checkDataBaseType both use it.
	 */
	private String getDataBaseType() {
		String databaseProdName = "";
		try {
			Connection connection = getConnection();
			DatabaseMetaData meta = connection.getMetaData();
			databaseProdName = meta.getDatabaseProductName();
			databaseProdName = databaseProdName == null ? "" : databaseProdName.toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return databaseProdName;
	}

	// 根据不同类型数据库，替换sysdate为对应格式
	public void checkDataBaseType(List<Dometa> dometaTableSet) {
		try {
			// Rewrites each mapped Dometa's stored insert and delete SQL so "sysdate" matches the
			// connected database. It has to run before batchSave and buildLogs read those strings.
			// Product names are matched with contains, so a name such as "MICROSOFT SQL SERVER"
			// takes the SQL Server branch.
			String databaseProdName=getDataBaseType();
			for(Dometa dometa:dometaTableSet){
				if(dometa.getMapTableName()!=null&&!"".equals(dometa.getMapTableName())){
					String insertSql=dometa.getInsertSql();
					String deleteSql=dometa.getDeleteSql();
					if (databaseProdName != null&& databaseProdName.contains("MYSQL")) {
						// The MySQL rewrite is skipped when the SQL already has SYSDATE() in any
						// case, so "sysdate()" never turns into "now()()". Example:
						// "values(?,sysdate)" becomes "values(?,now())". A second run finds no
						// sysdate left to change.
						if(insertSql!=null&&!insertSql.toUpperCase().contains("SYSDATE()")){
							insertSql=insertSql.replace("sysdate", "now()");
							insertSql=insertSql.replace("SYSDATE", "now()");
						}
						if(deleteSql!=null&&!deleteSql.toUpperCase().contains("SYSDATE()")){
							deleteSql=deleteSql.replace("sysdate", "now()");
							deleteSql=deleteSql.replace("SYSDATE", "now()");
						}
					} else if (databaseProdName != null&& databaseProdName.contains("SQL SERVER")) {
						// The SQL Server, DB2 and PostgreSQL branches replace only lowercase
						// "sysdate". Upper-case forms stay as written.
						if(insertSql!=null){
							insertSql=insertSql.replace("sysdate", "getdate()");
						}
						if(deleteSql!=null){
							deleteSql=deleteSql.replace("sysdate", "getdate()");
						}
					} else if (databaseProdName != null&& databaseProdName.contains("DB2")) {
						if(insertSql!=null){
							insertSql=insertSql.replace("sysdate", "CURRENT DATE");
						}
						if(deleteSql!=null){
							deleteSql=deleteSql.replace("sysdate", "CURRENT DATE");
						}
					} else if (databaseProdName != null&& databaseProdName.contains("POSTGRESQL")) {
						if(insertSql!=null){
							insertSql=insertSql.replace("sysdate", "now()");
						}
						if(deleteSql!=null){
							deleteSql=deleteSql.replace("sysdate", "now()");
						}
					} 
					// Other databases keep the SQL unchanged, but it is still written back through
					// the setters.
					dometa.setInsertSql(insertSql);
					dometa.setDeleteSql(deleteSql);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties every row map and then the list itself. The caller's Dometa-to-list map keeps its
	 * key with an empty list.
	 */
	private void releaseData(List<Map<Field, String>> list) {
		for (Map<Field, String> map : list) {
			if (map != null) {
				map.clear();
				map = null;
			}
		}
		list.clear();
	}

	/**
	 * Prepares the temp table for each mapped Dometa and for those returned by
	 * Dometa.getAllDometas. The first time this DAO instance sees a mapped table, it drops and
	 * recreates the temp table as an empty copy of the mapped table. Later calls only truncate it.
	 * checkTempTableMap is shared by all threads, not kept per thread.
	 */
	@Override
	public void checkTempTable(List<Dometa> dometas) throws Exception {
		List<Dometa> dometaList=new ArrayList<Dometa>();
		dometaList.addAll(dometas);
		for(Dometa dometa:dometas){
			if(dometa!=null)
				dometaList.addAll(Dometa.getAllDometas(dometa));
		}
		
		for(Dometa dometa:dometaList){
			if(dometa.getMapTableName()!=null&&!"".equals(dometa.getMapTableName())){
				Connection connection=null;
				PreparedStatement ps=null;
				try{
					connection=beginTransaction();
					//每张表只重建一次临时表，之后仅清空临时表
					if(!checkTempTableMap.containsKey(dometa.getMapTableName())){
						// Example: mapped table T with temp name TT gives "drop table TT" and then
						// "create table TT as select * from T where 1=0". The where clause copies
						// the columns with no rows.
						String dropTempTableSql="drop table "+dometa.getTempTableName().toUpperCase();
						String createTempTableSql="create table "+dometa.getTempTableName().toUpperCase()+" as select * from "+dometa.getMapTableName().toUpperCase()+" where 1=0";
						// A failed drop is ignored, so the create still runs when the temp table
						// does not exist yet.
						try{
							ps=connection.prepareStatement(dropTempTableSql);
							ps.execute();
						}catch(SQLException e){
							//　如果临时表不存在，忽略drop时的sql异常
						}
						if(ps!=null)
							ps.close();
						ps=connection.prepareStatement(createTempTableSql);
						ps.execute();
						// The table is marked before the commit, so every later call for this
						// table goes to the truncate branch.
						checkTempTableMap.put(dometa.getMapTableName(), true);
						commitTransaction();
					}else{
						ps=connection.prepareStatement("truncate table "+dometa.getTempTableName());
						ps.execute();
					}
					
				}catch(SQLException e){
					rollbackTransaction();
					throw e;
				}catch(Exception e){
					rollbackTransaction();
					throw e;
				}finally{
					if(ps!=null){
						try {
							ps.close();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					// The connection is closed after every table, so each loop pass opens a fresh
					// connection through beginTransaction.
					if(connection!=null)
						closeConnection();
				}
			}
		}
	}

	/**
	 * Runs each distinct mapped table's merge-table SQL once, in the order of the given Dometas
	 * followed by those from getAllDometas. Each statement is committed as soon as it runs, so a
	 * failure on a later table leaves earlier merges committed. The exception is rethrown and the
	 * thread's connection is closed in either case.
	 */
	@Override
	public void mergeData(List<Dometa> dometas) throws Exception{
		List<Dometa> dometaList=new ArrayList<Dometa>();
		for(Dometa dometa:dometas){
			if(dometa!=null){
				dometaList.add(dometa);
				dometaList.addAll(Dometa.getAllDometas(dometa));
			}
		}
		
		// Keyed by mapped table name, so a table shared by several Dometas is merged only once per
		// call.
		Map<String,Boolean> tableNameMap=new HashMap<String,Boolean>();
		Connection connection=null;
		try{
			connection=beginTransaction();
			for(Dometa dometa:dometaList){
				if(dometa.getMapTableName()!=null&&!"".equals(dometa.getMapTableName())){
					if(!tableNameMap.containsKey(dometa.getMapTableName())){
						tableNameMap.put(dometa.getMapTableName(), true);
						PreparedStatement ps=null;
						try{
							if(dometa.getMergeTableSql()!=null&&!"".equals(dometa.getMergeTableSql())){
								ps=connection.prepareStatement(dometa.getMergeTableSql());
								ps.execute();
								commitTransaction();
							}
						}catch(SQLException e){
							throw e;
						}catch(Exception e){
							throw e;
						}finally{
							if(ps!=null){
								try {
									ps.close();
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}catch(SQLException e){
			throw e;
		}catch(Exception e){
			throw e;
		}finally{
			if(connection!=null){
				closeConnection();
			}
		}
	}

	/**
	 * For LOGTYPE_LOGFORALLSUCC, it first looks for FAIL rows that match data type, tranmode,
	 * timestamp and the file name as a substring of FILENAME or FILEPATH. If one exists, the log
	 * is marked FAIL, the exception is copied onto the RECE rows and nothing is inserted.
	 * Otherwise the status becomes ALL and the row is inserted. Other log types are inserted with
	 * their status unchanged. Errors are printed and rolled back, not thrown.
	 */
	@Override
	public boolean insertLog(TransactionLog log) throws Exception{
		java.sql.Date date=new java.sql.Date(System.currentTimeMillis());
		Timestamp nowTime=ConvertUtil.convertDate2Timestamp(date);
		beginTransaction();
		PreparedStatement ps=null;
		ResultSet rs=null;
		boolean isAllSuccess=false;
		
		try{
			String sql="";
			if(log.getLogType()==TransactionLog.LOGTYPE_LOGFORALLSUCC){
				sql="SELECT T.EXCEPTION_STACKTRACE,T.DATATYPE,T.TRANMODE,T.TIMESTAMP FROM TRANSACTION_LOG T WHERE T.DATATYPE=? AND T.TRANMODE=? AND T.TIMESTAMP=? AND T.STATUS='FAIL' AND (T.FILENAME LIKE ? OR T.FILEPATH LIKE ?)";
				ps=getConnection().prepareStatement(sql);
				ps.setString(1, log.getDataType());
				ps.setString(2, log.getTranmode());
				ps.setString(3, log.getTimeStamp());
				ps.setString(4, "%"+log.getFileName()+"%");
				ps.setString(5, "%"+log.getFileName()+"%");
				rs=ps.executeQuery();
				String exception=null;
				// Scans forward to the first matching row with a non-empty exception. The data
				// type, tranmode and timestamp passed on come from the first matching row.
				if(rs.next()){
					InParam inp=new InParam();
					exception=rs.getString(1);
					inp.setDataType(rs.getString(2));
					inp.setTranMode(rs.getString(3));
					inp.setTimestamp(rs.getString(4));
					while((exception==null||"".equals(exception))&&rs.next()){
						exception=rs.getString(1);
					}
					log.setStatus("FAIL");
					if(exception!=null&&!"".equals(exception))
						exception="some exceptions happens on this transaction :\r\n "+exception+"\r\n ...";
					if(exception!=null&&!"".equals(exception)){
						// Only data type, tranmode and timestamp are set on inp, so the update
						// matches RECE rows by those three values.
						updateTransactionLogException(inp, exception);
					}
				}else{
					isAllSuccess=true;
					log.setStatus("ALL");
				}
				ps.close();
			}
			// True when the log type is not the all-success check, or when the check found no FAIL
			// rows. The returned flag is true only in the second case.
			if(log.getLogType()!=TransactionLog.LOGTYPE_LOGFORALLSUCC||isAllSuccess){
				sql="INSERT INTO TRANSACTION_LOG (FILENAME,FILEPATH,F_INDEX,STATUS,TRANMODE,CALLBACKSQL,DATATYPE,EXCEPTION_STACKTRACE,INSERT_TIME,TIMESTAMP,ISZIP,MD5,REPROCESS) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
				ps=getConnection().prepareStatement(sql);
				ps.setString(1, log.getFileName());
				ps.setString(2, log.getFilePath());
				if(log.getFIndex()==null)
					ps.setNull(3, java.sql.Types.INTEGER);
				else
					ps.setInt(3, log.getFIndex());
				ps.setString(4, log.getStatus());
				// An empty or null tranmode is stored as HcmConst.TRANMODE_RECEIVE.
				if(log.getTranmode()!=null&&!"".equals(log.getTranmode()))
					ps.setString(5, log.getTranmode());
				else
					ps.setString(5, HcmConst.TRANMODE_RECEIVE);
				ps.setString(6, log.getCallbackSql());
				ps.setString(7, log.getDataType());
				ps.setString(8, log.getException());
				ps.setTimestamp(9, nowTime);
				ps.setString(10, log.getTimeStamp());
				ps.setString(11, log.getIsZip());
				ps.setString(12, log.getMd5());
				ps.setString(13, log.getReProcess());
				ps.execute();
				commitTransaction();
			}
		}catch(SQLException e){
			e.printStackTrace();
			rollbackTransaction();
		}catch(Exception e){
			e.printStackTrace();
			rollbackTransaction();
		}finally{
			if(rs!=null)
				rs.close();
			if(ps!=null)
				ps.close();
			closeConnection();
		}
		return isAllSuccess;
	}
	
	/**
	 * Updates EXCEPTION_STACKTRACE on RECE rows, adding an AND clause for each non-empty filter.
	 * Parameter 1 is the exception text, and the filters bind from 2 in the same order they were
	 * appended. Example: dataType and timestamp set gives binds (exception, dataType, timestamp).
	 * With every filter empty, all RECE rows are updated. Returns true only after the commit
	 * succeeds.
	 */
	@Override
	public boolean updateTransactionLogException(InParam inp,String exception) {
		boolean isAllSuccess=false;
		PreparedStatement ps=null;
		String dataType=inp.getDataType();
		String timestamp=inp.getTimestamp();
		String tranMode=inp.getTranMode();
		String fileName=inp.getFileName();
		try{
			beginTransaction();
			StringBuilder sql=new StringBuilder("UPDATE TRANSACTION_LOG SET EXCEPTION_STACKTRACE=? WHERE STATUS='RECE' ");
			if(dataType!=null&&!"".equals(dataType))
				sql.append(" AND DATATYPE=?");
			if(tranMode!=null&&!"".equals(tranMode))
				sql.append(" AND TRANMODE=?");
			if(fileName!=null&&!"".equals(fileName))
				sql.append(" AND FILENAME=?");
			if(timestamp!=null&&!"".equals(timestamp))
				sql.append(" AND TIMESTAMP=?");
			ps=getConnection().prepareStatement(sql.toString());
			ps.setString(1, exception);
			// The index has to advance in the same conditional order the clauses were appended, or
			// the values would bind to the wrong columns.
			int index=2;
			if(dataType!=null&&!"".equals(dataType)){
				ps.setString(index, dataType);
				index++;
			}
			if(tranMode!=null&&!"".equals(tranMode)){
				ps.setString(index, tranMode);
				index++;
			}
			if(fileName!=null&&!"".equals(fileName)){
				ps.setString(index, fileName);
				index++;
			}
			if(timestamp!=null&&!"".equals(timestamp)){
				ps.setString(index, timestamp);
				index++;
			}
			ps.execute();
			commitTransaction();
			isAllSuccess=true;
		}catch(SQLException e){
			e.printStackTrace();
			try{
				rollbackTransaction();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
			try{
				rollbackTransaction();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}finally{
			if(ps!=null){
				try{
					ps.close();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
			closeConnection();
		}
		return isAllSuccess;
	}

	/**
	 * Same filter building and binding order as updateTransactionLogException, but it writes the
	 * REPROCESS column instead. Errors are printed, rolled back and reported as false. The
	 * thread's connection is closed on return.
	 */
	@Override
	public boolean updateTransactionLogReProcessFlag(InParam inp, String reprocess) {
		boolean isAllSuccess = false;
		PreparedStatement ps = null;
		String dataType = inp.getDataType();
		String timestamp = inp.getTimestamp();
		String tranMode = inp.getTranMode();
		String fileName = inp.getFileName();
		try {
			beginTransaction();
			StringBuilder sql = new StringBuilder("UPDATE TRANSACTION_LOG SET REPROCESS=? WHERE STATUS='RECE' ");
			if (dataType != null && !"".equals(dataType))
				sql.append(" AND DATATYPE=?");
			if (tranMode != null && !"".equals(tranMode))
				sql.append(" AND TRANMODE=?");
			if (fileName != null && !"".equals(fileName))
				sql.append(" AND FILENAME=?");
			if (timestamp != null && !"".equals(timestamp))
				sql.append(" AND TIMESTAMP=?");
			ps = getConnection().prepareStatement(sql.toString());
			ps.setString(1, reprocess);
			int index = 2;
			if (dataType != null && !"".equals(dataType)) {
				ps.setString(index, dataType);
				index++;
			}
			if (tranMode != null && !"".equals(tranMode)) {
				ps.setString(index, tranMode);
				index++;
			}
			if (fileName != null && !"".equals(fileName)) {
				ps.setString(index, fileName);
				index++;
			}
			if (timestamp != null && !"".equals(timestamp)) {
				ps.setString(index, timestamp);
				index++;
			}
			ps.execute();
			commitTransaction();
			isAllSuccess = true;
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				rollbackTransaction();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				rollbackTransaction();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			closeConnection();
		}
		return isAllSuccess;
	}
	
	/**
	 * Returns null when inp is null or both its timestamp and file name equal "". Null values
	 * there do not trigger this early return. The subquery finds the distinct data type, timestamp
	 * and status of the matching RECE rows. The outer query then returns every RECE row of that
	 * data type whose timestamp, read as a number, is at least the matched one, newest first.
	 * Example: a match at 100 also returns rows at 120 and 150.
	 */
	@Override
	public List<TransactionLog> getTransactionLogsFromThis(InParam inp) {
		if(inp==null||("".equals(inp.getTimestamp())&&"".equals(inp.getFileName())))
			return null;
		List<TransactionLog> transactionLogs=new ArrayList<TransactionLog>();
		String dataType=inp.getDataType();
		String timestamp=inp.getTimestamp();
		String tranMode=inp.getTranMode();
		String fileName=inp.getFileName();
		PreparedStatement ps=null;
		ResultSet rs=null;
		try{
			beginTransaction();
			//首次查询最近几条流水的最新状态
			StringBuilder sql=new StringBuilder("SELECT B.FILENAME,B.FILEPATH,B.STATUS,B.TRANMODE,B.DATATYPE,B.EXCEPTION_STACKTRACE,B.ISZIP,B.MD5,B.TIMESTAMP FROM TRANSACTION_LOG B,(SELECT DISTINCT BL.DATATYPE,BL.TIMESTAMP,BL.STATUS FROM TRANSACTION_LOG BL WHERE BL.STATUS='RECE' ");
			if(dataType!=null&&!"".equals(dataType))
				sql.append(" AND BL.DATATYPE=?");
			if(tranMode!=null&&!"".equals(tranMode))
				sql.append(" AND BL.TRANMODE=?");
			if(fileName!=null&&!"".equals(fileName))
				sql.append(" AND BL.FILENAME=?");
			if(timestamp!=null&&!"".equals(timestamp))
				sql.append(" AND BL.TIMESTAMP=?");
			// TO_NUMBER needs every TIMESTAMP value compared here to be a numeric string, or the
			// query fails and the method returns null.
			sql.append(") BT WHERE B.DATATYPE=BT.DATATYPE AND B.STATUS=BT.STATUS AND TO_NUMBER(B.TIMESTAMP)>=TO_NUMBER(BT.TIMESTAMP) ORDER BY B.TIMESTAMP DESC");
			ps=getConnection().prepareStatement(sql.toString());
			int index=1;
			if(dataType!=null&&!"".equals(dataType)){
				ps.setString(index, dataType);
				index++;
			}
			if(tranMode!=null&&!"".equals(tranMode)){
				ps.setString(index, tranMode);
				index++;
			}
			if(fileName!=null&&!"".equals(fileName)){
				ps.setString(index, fileName);
				index++;
			}
			if(timestamp!=null&&!"".equals(timestamp)){
				ps.setString(index, timestamp);
				index++;
			}
			
			rs=ps.executeQuery();
			// The filter variables are reused to hold each row's values. Binding is already
			// finished, so the SQL does not change.
			while(rs.next()){
				fileName=rs.getString(1);
				String filePath=rs.getString(2);
				String status=rs.getString(3);
				tranMode=rs.getString(4);
				dataType=rs.getString(5);
				String exception=rs.getString(6);
				String isZip=rs.getString(7);
				String md5=rs.getString(8);
				timestamp=rs.getString(9);
				
				TransactionLog transactionLog=new TransactionLog();
				transactionLog.setFileName(fileName);
				transactionLog.setFilePath(filePath);
				transactionLog.setStatus(status);
				transactionLog.setTranmode(tranMode);
				transactionLog.setDataType(dataType);
				transactionLog.setException(exception);
				transactionLog.setIsZip(isZip);
				transactionLog.setMd5(md5);
				transactionLog.setTimeStamp(timestamp);
				transactionLogs.add(transactionLog);
			}
			commitTransaction();
			return transactionLogs;
		}catch(SQLException e){
			e.printStackTrace();
			try{
				rollbackTransaction();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
			try{
				rollbackTransaction();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}finally{
			if(ps!=null){
				try{
					ps.close();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
			closeConnection();
		}
		// Reached only after an exception, so callers get null on error and a list (possibly
		// empty) on success.
		return null;
	}
}
