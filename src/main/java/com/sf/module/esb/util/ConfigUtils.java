/*
 * Reads an XML file of dometa definitions and turns each top-level element into a Dometa with its
 * Field list and nested child Dometas. Each definition is checked, and the SQL strings it needs
 * are built and stored on it: merge, delete by key, delete by mainid, insert into the target and
 * temp tables, and merge from the temp table. getDometa is the entry point: it drops the cache
 * once its expiry time has passed, reloads it through loadDometas, then looks up the configured
 * names for the request's data type. confMap, exp_date, notify and isRunning are shared between
 * these calls, and loadDometas relies on checkInit to create confMap before parsing.
 */
package com.sf.module.esb.util;

import com.sf.module.esb.biz.INotify;
import com.sf.module.esb.domain.Dometa;
import com.sf.module.esb.domain.Field;
import com.sf.module.esb.dto.InParam;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * 解析和缓存dometa配置文件
 */
public class ConfigUtils {
	
	private final Logger LOG = Logger.getLogger(ConfigUtils.class.getName());

	/**
	 * Resolved against the classpath root unless pathType is "absolute" or the path itself is
	 * absolute.
	 */
	private String dometaFilePath = "dometa.xml";

	/**
	 * Any value other than "absolute" (case-insensitive) is treated as classpath-relative by
	 * loadDometas.
	 */
	private String pathType = "classPath";

	/**
	 * Keyed by the XML element name of each top-level element, not by its name attribute; null
	 * means not yet loaded or expired, which makes getDometa reload. An entry's value is null when
	 * reDealDometas rejected that definition.
	 */
	private Map<String, Dometa> confMap;

	/**
	 * Set when checkInit creates confMap; once it has passed, checkExp clears confMap.
	 */
	private Date exp_date;// 过期日期

	/**
	 * Holds the first non-null notifier passed to getDometa and is used for configuration warnings
	 * during loading.
	 */
	private INotify notify;

	/**
	 * True while loadDometas runs; getDometa then skips reloading and waits for missing entries.
	 * volatile makes the change visible to threads spinning in getDometa.
	 */
	private volatile boolean isRunning = false;

	/**
	 * Loads the classpath file and prints the resulting cache.
	 */
	public static void main(String[] args) {
		ConfigUtils conf = new ConfigUtils();
		conf.setDometaFilePath("dometa.xml");
		conf.loadDometas();
		System.out.println(conf.confMap);
	}
	
	/***    
	 * @param dometaTable
	 * @return String    
	 */
	private String getBatchMergeSql(Dometa dometaTable) {
		// Builds a single-row MERGE whose source is the bind parameters selected from DUAL.
		// Example, with keys A, B and fields A, B, C: MERGE INTO TAB T USING (SELECT ? A, ? B FROM
		// DUAL) B ON ((B.A=T.A or (B.A is null and T.A is null)) AND (...B...)) WHEN NOT MATCHED
		// THEN INSERT (T.A,T.B,T.C) VALUES(?,?,?) WHEN MATCHED THEN UPDATE SET
		// T.C=?,T.lastupdate=sysdate. Key values bind first, then the insert values, then the
		// update values.
		List<Field> fieldlist = dometaTable.getFields();
		List<Field> pklist = dometaTable.getPkFields();
		// With no target table nothing is built or stored on the Dometa.
		if(dometaTable.getMapTableName() == null || "".equals(dometaTable.getMapTableName())){
			return null;
		}
		StringBuilder sqlBuilder = new StringBuilder("MERGE INTO ");
		sqlBuilder.append(dometaTable.getMapTableName()).append(" T USING (SELECT ");
		for(int i = 0; i < pklist.size(); i ++){
			if(i == (pklist.size() - 1)){
				sqlBuilder.append(" ? ").append(pklist.get(i).getColumn());
			}else{
				sqlBuilder.append(" ? ").append(pklist.get(i).getColumn()).append(",");
			}
		}
		sqlBuilder.append(" FROM DUAL) B ON (");
		for(int i = 0; i < pklist.size(); i ++){
			if(i == (pklist.size() - 1)){
				sqlBuilder.append(" (B.").append(pklist.get(i).getColumn()).append("=T.");
				// The null branch lets a null key in the source match a row whose key is also
				// null, which plain equality would never do.
				sqlBuilder.append(pklist.get(i).getColumn()).append(" or (B.");
				sqlBuilder.append(pklist.get(i).getColumn()).append(" is null and T.");
				sqlBuilder.append(pklist.get(i).getColumn()).append(" is null)) ");
			}else{
				sqlBuilder.append(" (B.").append(pklist.get(i).getColumn()).append("=T.");
				sqlBuilder.append(pklist.get(i).getColumn()).append(" or (B.");
				sqlBuilder.append(pklist.get(i).getColumn()).append(" is null and T.");
				sqlBuilder.append(pklist.get(i).getColumn()).append(" is null)) ");
				sqlBuilder.append(" AND ");
			}
		}
		sqlBuilder.append(") WHEN NOT MATCHED THEN INSERT (");
		int idx = 0;
		for(int i = 0; i < fieldlist.size(); i ++){
			Field field = fieldlist.get(i);
			
			if(field.getColumn() == null || "".equals(field.getColumn())){
				continue;
			}
			// The last column is found by comparing the running index with getFieldSize, not with
			// the list length, because column-less entries are skipped. Callers set getFieldSize
			// to the field count minus fields that hold child dometas.
			if(idx == (dometaTable.getFieldSize() - 1)){
				sqlBuilder.append("T.").append(field.getColumn());
			}else{
				sqlBuilder.append("T.").append(field.getColumn()).append(",");
			}
			idx ++;
		}
		sqlBuilder.append(") VALUES(");
		
		idx = 0;
		for(int i = 0; i < fieldlist.size(); i ++){
			Field field = fieldlist.get(i);
			
			if(field.getColumn() == null || "".equals(field.getColumn())){
				continue;
			}
			
			String value = "";
			// A sequence column takes the sequence's next value and a blob column an empty
			// locator, so neither uses a bind parameter; the caller must bind only the "?"
			// positions.
			if(field.getSequences() != null && !"".equals(field.getSequences())){
				value = field.getSequences() + ".nextval";
			}else if("blob".equals(field.getType())){
				value = "empty_blob()";
			}else{
				value = "?";
			}
			if(idx == (dometaTable.getFieldSize() - 1)){
				sqlBuilder.append(value);
			}else{
				sqlBuilder.append(value).append(",");
			}
			idx ++;
		}
		sqlBuilder.append(") WHEN MATCHED THEN UPDATE SET ");

		idx = 0;
		for(int i = 0; i < fieldlist.size(); i ++){
			
			Field field = fieldlist.get(i);
			
			if(field.getColumn() == null || "".equals(field.getColumn())){
				continue;
			}
			
			// Key columns are the match condition, so they are left out of the update.
			if(field.isPrimary()){
				continue;
			}
			
			// A blob is reset to empty on update. A non-key column that has a sequence gets no SET
			// item, so it keeps its stored value.
			if("blob".equals(field.getType())){
				sqlBuilder.append("T.").append(field.getColumn()).append("=empty_blob(),");
			}
			else if(!field.isPrimary() && (field.getSequences() == null || "".equals(field.getSequences()))){
				sqlBuilder.append("T.").append(field.getColumn()).append("=?,");
			}
			idx ++;
		}
		// Every SET item above ends with a comma, so this final item closes the list and also
		// stamps the row.
		sqlBuilder.append("T.lastupdate=sysdate");
		String mergeSql = sqlBuilder.toString();
		// Stored on the Dometa as well as returned; reDealDometas and dealSubDometas ignore the
		// return value.
		dometaTable.setMergeSql(mergeSql);
		return mergeSql;
	}
	
	/***    
	 * 从临时表转移到业务明细表
	 * @param dometaTable
	 * @return String    
	 */
	private String getMergeTableSql(Dometa dometaTable) {
		// Builds a MERGE that copies every row of the temp table M into the target table. It uses
		// no bind parameters: inserts take B's values and updates copy every non-key column from
		// B.
		List<Field> fieldlist = dometaTable.getFields();
		List<Field> notNullablePklist = dometaTable.getNotNullableIdFields();
		List<Field> nullablePklist = dometaTable.getNullableIdFields();
		if(dometaTable.getMapTableName() == null || "".equals(dometaTable.getMapTableName())){
			return null;
		}
		StringBuilder sqlBuilder = new StringBuilder("MERGE INTO ");
		sqlBuilder.append(dometaTable.getMapTableName()).append(" T USING (SELECT ");
		int idx = 0;
		for(int i = 0; i < fieldlist.size(); i ++){
			if(fieldlist.get(i).getColumn() == null || "".equals(fieldlist.get(i).getColumn())){
				continue;
			}
			if(idx == (dometaTable.getFieldSize() - 1)){
				sqlBuilder.append(" M.").append(fieldlist.get(i).getColumn());
			}else{
				sqlBuilder.append(" M.").append(fieldlist.get(i).getColumn()).append(",");
			}
			idx ++;
		}
		sqlBuilder.append(" FROM ").append(dometaTable.getTempTableName()).append(" M) B ON (");
		
		//不可为空字段作为主键进行判断
		for(int i = 0; i < notNullablePklist.size(); i ++){
			if(i == (notNullablePklist.size() - 1)){
				sqlBuilder.append(" T.").append(notNullablePklist.get(i).getColumn());
				sqlBuilder.append(" = B.").append(notNullablePklist.get(i).getColumn());
			}else{
				sqlBuilder.append(" T.").append(notNullablePklist.get(i).getColumn());
				sqlBuilder.append(" = B.").append(notNullablePklist.get(i).getColumn());
				sqlBuilder.append(" AND ");
			}
		}
		//可为空字段作为判断分支之一
		if(nullablePklist != null && nullablePklist.size() > 0){
			//使用DECODE
			for(int i = 0; i < nullablePklist.size(); i ++){
				// DECODE maps null to the text 'null' on both sides, so two nulls compare equal.
				// Example: DECODE(T.CODE,null,'null',T.CODE) = DECODE(B.CODE,null,'null',B.CODE).
				// The first one has no leading AND only when no non-nullable key came before it.
				sqlBuilder.append(i == 0 && notNullablePklist.isEmpty() ? " DECODE(T." : " AND DECODE(T.").append(nullablePklist.get(i).getColumn())
				.append(",null,'null',T.").append(nullablePklist.get(i).getColumn())
				.append(") = DECODE(B.").append(nullablePklist.get(i).getColumn()).append(",null,'null',B.")
				.append(nullablePklist.get(i).getColumn())
				.append(") ");
			}
		}
		sqlBuilder.append(") WHEN NOT MATCHED THEN INSERT (");
		idx = 0;
		for(int i = 0; i < fieldlist.size(); i ++){
			Field field = fieldlist.get(i);
			
			if(field.getColumn() == null || "".equals(field.getColumn())){
				continue;
			}
			if(idx == (dometaTable.getFieldSize() - 1)){
				sqlBuilder.append("T.").append(field.getColumn());
			}else{
				sqlBuilder.append("T.").append(field.getColumn()).append(",");
			}
			idx ++;
		}
		
		sqlBuilder.append(") VALUES(");
		
		idx = 0;
		for(int i = 0; i < fieldlist.size(); i ++){
			Field field = fieldlist.get(i);
			
			if(field.getColumn() == null || "".equals(field.getColumn())){
				continue;
			}
			
			if(idx == (dometaTable.getFieldSize() - 1)){
				sqlBuilder.append("B.").append(field.getColumn());
			}else{
				sqlBuilder.append("B.").append(field.getColumn()).append(",");
			}
			idx ++;
		}
		sqlBuilder.append(") WHEN MATCHED THEN UPDATE SET ");

		idx = 0;
		for(int i = 0; i < fieldlist.size(); i ++){
			
			Field field = fieldlist.get(i);
			
			if(field.getColumn() == null || "".equals(field.getColumn())){
				continue;
			}
			
			if(field.isPrimary()){
				continue;
			}
			
			// Unlike getBatchMergeSql, blob and sequence columns are copied from the source row
			// here.
			sqlBuilder.append("T.").append(field.getColumn()).append("=B.").append(field.getColumn()).append(",");
			
			idx ++;
		}
		sqlBuilder.append("T.lastupdate=sysdate");
		
		String mergeSql = sqlBuilder.toString();
		dometaTable.setMergeTableSql(mergeSql);
		return mergeSql;
	}
	
	/***    
	 * @param dometaTable
	 * @return String    
	 */
	private String getBatchDeleteSql(Dometa dometaTable) {
		// Each key column uses two bind parameters, one for equality and one for the null test.
		// Example, with keys A, B: DELETE FROM TAB WHERE (A = ? or (A is null and ? is null)) AND
		// (B = ? or (B is null and ? is null)). The caller binds every key value twice, in key
		// order.
		List<Field> pklist = dometaTable.getPkFields();
		if(dometaTable.getMapTableName() == null || "".equals(dometaTable.getMapTableName())){
			return null;
		}
		StringBuilder sqlBuilder = new StringBuilder("DELETE FROM ");
		sqlBuilder.append(dometaTable.getMapTableName()).append(" WHERE ");
		for(int i = 0; i < pklist.size(); i ++){
			if(i == (pklist.size() - 1)){
				sqlBuilder.append("(").append(pklist.get(i).getColumn())
				.append(" = ? or (").append(pklist.get(i).getColumn())
				.append(" is null and ? is null))");
			}else{
				sqlBuilder.append("(").append(pklist.get(i).getColumn())
				.append(" = ? or (").append(pklist.get(i).getColumn())
				.append(" is null and ? is null)) ");
				sqlBuilder.append("AND ");
			}
		}
		String deleteSql = sqlBuilder.toString();
		dometaTable.setDeleteSql(deleteSql);
		return deleteSql;
	}
	
	/**    
	 * @param  dometaTable
	 * @return String    
	 */
	private String getBatchDeleteByMainIdSql(Dometa dometaTable) {
		// Deletes every row sharing the given mainid values, with one bind parameter per mainid
		// field.
		List<Field> pklist = dometaTable.getMainIdFields();
		if(dometaTable.getMapTableName() == null || "".equals(dometaTable.getMapTableName())){
			return null;
		}
		StringBuilder sqlBuilder = new StringBuilder("DELETE FROM ");
		sqlBuilder.append(dometaTable.getMapTableName()).append(" WHERE ");
		for(Field field : pklist){
			sqlBuilder.append(field.getColumn()).append(" = ? AND ");
		}
		String deleteByMainIdSql = sqlBuilder.toString();
		// Cuts the connector left after the last condition. With M1 and M2 this gives "DELETE FROM
		// TAB WHERE M1 = ? AND M2 = ? ".
		if(deleteByMainIdSql.lastIndexOf("AND") > 0){
			deleteByMainIdSql = deleteByMainIdSql.substring(0,deleteByMainIdSql.lastIndexOf("AND"));
		}
		dometaTable.setDeleteByMainIdSql(deleteByMainIdSql);
		return deleteByMainIdSql;
	}
	

	/**
	 * Static variant of the key delete that writes the syntax for the given database type and
	 * overwrites the deleteSql stored on the Dometa. Non-nullable keys take one bind each. For
	 * "MYSQL", each nullable key uses IFNULL(col,'null') = IFNULL(?,'null') with one bind. Other
	 * types use the two-bind null test, for example: ID = ? AND (CODE = ? or (CODE is null and ?
	 * is null)).
	 */
	public static String getOtherSqlBatchDeleteSql(Dometa dometaTable,String databaseType) {
		List<Field> notNullablePklist = dometaTable.getNotNullableIdFields();
		List<Field> nullablePklist = dometaTable.getNullableIdFields();
		if(dometaTable.getMapTableName() == null || "".equals(dometaTable.getMapTableName())){
			return null;
		}
		StringBuilder sqlBuilder = new StringBuilder("DELETE FROM ");
		sqlBuilder.append(dometaTable.getMapTableName()).append(" WHERE ");
		
		//不可为空字段作为主键进行判断
		for(int i = 0; i < notNullablePklist.size(); i ++){
			if(i == (notNullablePklist.size() - 1)){
				sqlBuilder.append(notNullablePklist.get(i).getColumn())
				.append(" = ? ");
			}else{
				sqlBuilder.append(notNullablePklist.get(i).getColumn())
				.append(" = ? ");
				sqlBuilder.append("AND ");
			}
		}
		
		//可为空字段作为判断分支之一
		if(nullablePklist != null && nullablePklist.size() > 0){
			//根据不同的数据库来拼写where条件
			if("MYSQL".equals(databaseType)){
				for(int i = 0; i < nullablePklist.size(); i ++){
					// Only the first nullable condition omits AND, and only when no non-nullable
					// key came before it.
					sqlBuilder.append(i == 0 && notNullablePklist.isEmpty() ? " IFNULL(" : " AND IFNULL(").append(nullablePklist.get(i).getColumn())
					.append(",'null') = IFNULL(?,'null') ");
				}
			}else{
				for(int i = 0; i < nullablePklist.size(); i ++){
					sqlBuilder.append(i == 0 && notNullablePklist.isEmpty() ? " (" : " AND (").append(nullablePklist.get(i).getColumn())
					.append(" = ? or (").append(nullablePklist.get(i).getColumn())
					.append(" is null and ? is null)) ");
				}
			}
		}
		String deleteSql = sqlBuilder.toString();
		dometaTable.setDeleteSql(deleteSql);
		return deleteSql;
	}
	
	/***    
	 * @param dometaTable
	 * @return String    
	 */
	private String getBatchInsertSql(Dometa dometaTable) {
		// Builds one column list and one value list and shares them between the target-table
		// insert and the temp-table insert; only the target insert is returned. Example, with
		// fields A and a blob B: INSERT INTO TAB (A,B,LASTUPDATE) VALUES(?,empty_blob(),sysdate).
		List<Field> fieldlist = dometaTable.getFields();
		if(dometaTable.getMapTableName() == null || "".equals(dometaTable.getMapTableName())){
			return null;
		}
		StringBuilder sqlBuilderBeg = new StringBuilder("INSERT INTO ");//业务明细表sql
		sqlBuilderBeg.append(dometaTable.getMapTableName()).append(" (");
		
		//获取临时表名
		StringBuilder sqlBuilderBegTemp = new StringBuilder("INSERT INTO ");	
		sqlBuilderBegTemp.append(dometaTable.getTempTableName()).append(" (");
		
		StringBuilder sqlBuilder = new StringBuilder();
		int idx = 0;
		for(int i = 0; i < fieldlist.size(); i ++){
			Field field = fieldlist.get(i);
			
			if(field.getColumn() == null || "".equals(field.getColumn())){
				continue;
			}
			
			sqlBuilder.append(field.getColumn()).append(",");
			idx ++;
		}
		// LASTUPDATE is always the last column, so every field entry can end with a comma.
		sqlBuilder.append("LASTUPDATE) VALUES(");
		
		idx = 0;
		for(int i = 0; i < fieldlist.size(); i ++){
			Field field = fieldlist.get(i);
			
			if(field.getColumn() == null || "".equals(field.getColumn())){
				continue;
			}
			
			String value = "";
			if(field.getSequences() != null && !"".equals(field.getSequences())){
				value = field.getSequences() + ".nextval";
			}else if("blob".equals(field.getType())){
				value = "empty_blob()";
			}else{
				value = "?";
			}
			sqlBuilder.append(value).append(",");
			idx ++;
		}
		// sysdate closes the value list that matches the LASTUPDATE column.
		sqlBuilder.append("sysdate) ");
		
		String insertSql = sqlBuilderBeg.toString() + sqlBuilder.toString();//业务明细表sql
		dometaTable.setInsertSql(insertSql);
		
		// The temp-table name is used as given, with no empty check, even though the target table
		// was checked above.
		String insertTempSql = sqlBuilderBegTemp.toString() + sqlBuilder.toString();//拼接临时表sql
		dometaTable.setInsertTempSql(insertTempSql);//存入临时表sql
		
		return insertSql;

	}
	
	/**
	 * Runs only when confMap is null: it creates an empty map and sets the expiry to now plus
	 * dometa.reload.time minutes (default 30). Example: 30 minutes is 30*60*1000 = 1,800,000 ms
	 * ahead.
	 */
	private void checkInit() {
		if (confMap == null) {
			confMap = new HashMap<String, Dometa>();
			int reloadTime = 0;// 过期时间

			String reloadTimeConf = ToolsUtils.getConfig("dometa.reload.time");// 获取dometa的过期时间
			/*
			 * 判断这个属性是否配置，如果存在则取出这个配置的值，然后强转为指定类型。如果不存在默认设置为 30
			 */
			if (reloadTimeConf == null || "".equals(reloadTimeConf))
				reloadTimeConf = "30";
			// A non-numeric setting throws NumberFormatException. checkInit is called before the
			// try block in loadDometas, so the exception propagates to its caller.
			reloadTime = Integer.parseInt(reloadTimeConf);
			LOG.info(HcmLogger.packageMsg("dometa.reload.time="
					+ reloadTime));
			Date now_hafe = new Date(System.currentTimeMillis() + reloadTime * 60 * 1000);
			this.exp_date = now_hafe;
		}
	}

	/**
	 * exp_date is not reset here; it is renewed only when checkInit recreates the map on the next
	 * load.
	 */
	private void checkExp() {
		Date now = new Date();
		if ((exp_date != null) && (exp_date.before(now)))
			this.confMap = null;
	}

	/***    
	 * 根据dometaName获取dometa
	 * @param inp
	 * @param notify
	 * @return List<Dometa>    
	 */
	public synchronized List<Dometa> getDometa(InParam inp, INotify notify) {
		// Only the first notifier passed in is kept, because later calls see a non-null field.
		if (this.notify == null) {
			this.notify = notify;
		}
		// The setting for "dataType.<type>" lists dometa names separated by commas, for example
		// "emp,dept".
		String dometaName = ToolsUtils.getConfig("dataType." + inp.getDataType());// 获取数据类型key

		checkExp();// 判断如果时间过期则清空confMap
		/*
		 * 1、标志没有运行 2、Map缓存没有 重新加载配置文件
		 */
		if (!isRunning && confMap == null) {
			loadDometas();
		}
		List<Dometa> dometas = new ArrayList<Dometa>();// 存放dometa的集合
		if (dometaName == null || "".equals(dometaName)) {
			return dometas;
		}
		String[] dometaNames = dometaName.split(",");
		for (String dometaNameItem : dometaNames) {
			Dometa dometa = confMap.get(dometaNameItem);
			/*
			 * 如果根据dometaName取得的dometa是空的，添加报警
			 */
			if(dometa == null){
				// While another thread is still loading, this yields until the entry appears or
				// the loading flag clears.
				while (isRunning) {
					dometa = confMap.get(dometaNameItem);
					if (dometa != null) {
						break;
					}
					Thread.yield();
				}
				// The name is still missing, or its definition was rejected and stored as null. It
				// is logged, reported as a warning and left out of the result.
				if (dometa == null) {
					String msg = "sysconf.properties had config dataType " + inp.getDataType()
							+ " map by dometa '" + dometaNameItem + "',but dometa config file not found,please check!";
					LOG.info(HcmLogger.packageMsg(msg));
					if (notify != null) {
						String message = ConvertUtil.convert2WarnStr(msg,"config.dometa.error","config.dometa.error.deal");
						notify.warnning(message);
					}
				}
			} else{
				/*
				 * 根据dometaName取得的dometa不为空
				 */
				
				//主表有配置的直接捕捉该名称
				if(dometa.getPostType() != null && !"".equals(dometa.getPostType())){
					inp.setPostType(dometa.getPostType());
				}
				// Writes the request onto the shared cached Dometa, so a later call replaces it.
				dometa.setInp(inp);
				dometas.add(dometa);
				
				//判断是否包含子栏位dometa
				List<Dometa> subDometas = Dometa.getAllDometas(dometa);
				if(subDometas != null && subDometas.size() > 0){

					for(Dometa subDometa : subDometas){
						//主表没有则从子表捕捉，只要有一个就生效
						if((inp.getPostType() == null  || "".equals(inp.getPostType()))
							&& (subDometa.getPostType() != null && !"".equals(subDometa.getPostType()))){
							inp.setPostType(subDometa.getPostType());
						}
						subDometa.setInp(inp);
					}
				}
			}
		}
		return dometas;
	}

	/**
	 * 根据配置文件加载Dometa
	 */
	public void loadDometas() {
		// The flag is set before anything else so that concurrent getDometa callers wait instead
		// of starting a second load.
		isRunning = true;// 标志开始运行
		// The classpath root URL string; relative paths are appended to it directly.
		String classPath = ConfigUtils.class.getResource("/").toString();
		checkInit();
		Iterator<Element> it = null;// 解析xml文件所需
		String dometaFileRealPath = "";// 文件路径
		File file = null;// 文件对象
		boolean loaded = false;
		try {
			file = new File(this.dometaFilePath);// 获取文件路径

			if ("absolute".equalsIgnoreCase(this.pathType) || file.isAbsolute()) {
				dometaFileRealPath = this.dometaFilePath;
				LOG.info(HcmLogger.packageMsg("dometa config file path：" + this.dometaFilePath));
			} else {
				dometaFileRealPath = classPath + this.dometaFilePath;
				ResourcePatternResolver r = new PathMatchingResourcePatternResolver();
				Resource resource = r.getResource(dometaFileRealPath);
				// Converting the resource URI to a File requires the resource to be a file on
				// disk; java.io.File rejects non-file URIs with IllegalArgumentException.
				file = new File(resource.getURI());
				LOG.info(HcmLogger.packageMsg("dometa config file path："
						+ dometaFileRealPath));
			}

			SAXReader saxReader = new SAXReader();
			// 不解析外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			Document document = saxReader.read(file);

			Element root = document.getRootElement();

			for (it = root.elements().iterator(); it.hasNext();) {

				Element obj = it.next();

				String name = obj.getName();

				// One Dometa per direct child of the root element; reDealDometas can turn it into
				// null.
				Dometa dometa = loadDometa(obj);

				dometa = reDealDometas(dometa);

				confMap.put(name, dometa);

			}
			// Set only after every element has been stored. On an exception, entries already put
			// stay in the map.
			loaded = true;

		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleared in finally so that threads waiting in getDometa stop spinning even when
			// parsing fails.
			isRunning = false;
			if (!loaded || file == null || !file.exists()) {
				LOG.info(HcmLogger.packageMsg(dometaFileRealPath
						+ " file not find..."));
				if (notify != null) {
					notify.warnning("load dometa config file "
							+ dometaFileRealPath + " fail,please check!");
				}
			}
		}
	}

	/**
	 * 加载dometa
	 * 
	 * @param element
	 * @return dometa
	 */
	private Dometa loadDometa(Element element) {
		// Parses one dometa element recursively. Flags such as dict, id, mainid, encrypt and
		// nullable are true only for the exact value "Y"; validate is false only for "N".
		Dometa dometa = new Dometa();
		dometa.setObjectName(element.attributeValue("name"));
		dometa.setMapTableName(element.attributeValue("table"));
		String dict = element.attributeValue("dict");
		if(dict != null && "Y".equals(dict)){
			dometa.setDict(true);
		}else{
			dometa.setDict(false);
		}
		List<Field> fields = new ArrayList<Field>();
		dometa.setFields(fields);
		dometa.setParentFieldName(element.attributeValue("parentField"));
		dometa.setPostType(element.attributeValue("posttype"));
		dometa.setSyncmode(element.attributeValue("syncmode"));
		// A missing or empty threads attribute counts as 0. A non-numeric one is printed and
		// setThreads is not called.
		String threads = element.attributeValue("threads");
		try{
			if (threads == null || "".equals(threads))
				threads = "0";
			int nThreads = Integer.parseInt(threads);
			dometa.setThreads(nThreads);
		}catch(Exception e){
			e.printStackTrace();
		}
		for (Element subElement : element.elements()) {
			Field field = new Field();
			field.setName(subElement.attributeValue("name"));
			String column = subElement.attributeValue("column");
			field.setDometa(dometa);
			field.setColumn(column);
			// Only a field without a column can hold child dometas, and only when subdometafield
			// is "Y".
			if (column == null || "".equals(column)) {
				String subDometaField = subElement.attributeValue("subdometafield");
				if ("Y".equals(subDometaField)) {
					field.setSubDometaField(true);
				} else {
					field.setSubDometaField(false);
				}
				if ("Y".equals(subDometaField)) {
					List<Dometa> subDometaMaps = new ArrayList<Dometa>();
					for (Element subDometaElement : subElement.elements()) {
						Dometa subDometa = loadDometa(subDometaElement);
						subDometa.setField(field);
						// The child's parent field name is replaced by the name of the containing
						// field.
						subDometa.setParentFieldName(subElement.attributeValue("name"));
						// A child inherits the parent's posttype, syncmode and thread count when
						// these are set. Their values are already known here because the
						// attributes are read before the field loop.
						if(dometa.getPostType() != null && !"".equals(dometa.getPostType())){
							subDometa.setPostType(dometa.getPostType());
						}
						if(dometa.getSyncmode() != null && !"".equals(dometa.getSyncmode())){
							subDometa.setSyncmode(dometa.getSyncmode());
						}
						if(dometa.getThreads() != 0){
							subDometa.setThreads(dometa.getThreads());
						}
						subDometaMaps.add(subDometa);
					}
					field.setSubDometas(subDometaMaps);
				}

			}
			field.setType(subElement.attributeValue("type"));
			String idFlag = subElement.attributeValue("id");
			if (idFlag != null && "Y".equals(idFlag)) {
				field.setPrimary(true);
			} else {
				field.setPrimary(false);
			}
			String mainid = subElement.attributeValue("mainid");
			if (mainid != null && "Y".equals(mainid)) {
				field.setMainId(true);
			} else {
				field.setMainId(false);
			}
			String isEncrypt = subElement.attributeValue("encrypt");
			if (isEncrypt != null && "Y".equals(isEncrypt)) {
				field.setEncrypt(true);
			} else {
				field.setEncrypt(false);
			}
			String isValidate = subElement.attributeValue("validate");
			// A field with validate="N" is left out of the field list, so it appears in none of
			// the generated SQL; the setters below still run on it.
			if(isValidate != null && "N".equals(isValidate)){
				field.setValidate(false);
			}else{
				field.setValidate(true);
				fields.add(field);
			}
			String nullable = subElement.attributeValue("nullable");
			if(nullable != null && "Y".equals(nullable)){
				field.setNullable(true);
			}else{
				field.setNullable(false);
			}
			field.setDefaultValue(subElement.attributeValue("default"));
			field.setSequences(subElement.attributeValue("sequences"));

		}
		return dometa;
	}
	
	/**
	 * Returns null after a warning when a definition breaks a rule; otherwise it fills in field
	 * sizes and SQL, children first.
	 */
	private Dometa reDealDometas(Dometa dometa) throws Exception{//处理后直接返回Dometa
		List<Field> idFields = dometa.getPkFields();
		if(idFields == null || idFields.size() == 0){
			String errorMsg = "dometa config error,a dometa must have id field(s),but dometa \"" + dometa.getObjectName() + "\" not found,please check!";
			LOG.info(HcmLogger.packageMsg(errorMsg));
			if(notify != null){
				String message = ConvertUtil.convert2WarnStr(errorMsg,"config.dometa.id.error","config.dometa.id.error.deal");
				notify.warnning(message);
			}
			return null;
		}

		// Collects direct children only; deeper levels are handled by the recursion in
		// dealSubDometas.
		List<Dometa> subDometas = new ArrayList<Dometa>();
		for(Field field : dometa.getFields()){
			
			if(field.getSubDometas() != null && field.getSubDometas().size() > 0){
				subDometas.addAll(field.getSubDometas());
			}
		}
		// For posttype ADD-PART_ALL, any letter case, at least one mainid field is required.
		if("ADD-PART_ALL".equalsIgnoreCase(dometa.getPostType())){//针对跨主表的增量传递，在主表配置中必须包含mainid的字段
			List<Field> mainidFields = dometa.getMainIdFields();
			if(mainidFields == null || mainidFields.size() == 0){//没有捕获到mainid字段
				String errorMsg = "dometa config error,a dometa with posttype is ADD-PART_ALL must have mainid field(s),but dometa \"" + dometa.getObjectName() + "\" not found,please check!";
				LOG.info(HcmLogger.packageMsg(errorMsg));
				if(notify != null){
					String message = ConvertUtil.convert2WarnStr(errorMsg,"config.dometa.mainid.error","config.dometa.mainid.error.deal");
					notify.warnning(message);
				}
				return null;
			}
		}
		
		if(subDometas != null && subDometas.size() > 0){
			dometa.setCompositeStructure(true);
			for(Dometa subDometa : subDometas){
				dealSubDometas(subDometa,dometa);
			}
		}
		
		// Fields that hold child dometas have no column of their own. Example: five fields with
		// one container gives a field size of 4.
		int fieldSize = dometa.getFields().size();
		for(Field field : dometa.getFields()){
			if(field.isPrimary() && (field.getSequences() != null && !"".equals(field.getSequences()))){
				String errorMsg = "dometa config error,config sequences attribute's field can't not be config id attribute,please check dometa \"" + dometa.getObjectName() + "\"。";
				LOG.info(HcmLogger.packageMsg(errorMsg));
				if(notify != null){
					String message = ConvertUtil.convert2WarnStr(errorMsg,"config.dometa.sequences.error","config.dometa.sequences.error.deal");
					notify.warnning(message);
				}
				return null;
			}
			if(field.isPrimary() && ("blob".equals(field.getType()))){
				String errorMsg = "dometa config error,config id attribute's field can't not be config blob type,please check dometa \"" + dometa.getObjectName() + "\"。";
				LOG.info(HcmLogger.packageMsg(errorMsg));
				if(notify != null){
					String message = ConvertUtil.convert2WarnStr(errorMsg,"config.dometa.blob.error","config.dometa.blob.error.deal");
					notify.warnning(message);
				}
				return null;
			}
			if(field.getSubDometas() != null && field.getSubDometas().size() > 0){
				fieldSize --;
			}
		}
		dometa.setFieldSize(fieldSize);
		
		// These run after dealSubDometas, so each child's SQL is built before its parent's.
		getBatchMergeSql(dometa);
		getBatchDeleteSql(dometa);//根据主键删除
		getBatchInsertSql(dometa);
		getBatchDeleteByMainIdSql(dometa);//根据main_id删除
		getMergeTableSql(dometa);//从临时表到明细表
		// Called only after all SQL for this Dometa has been built.
		dometa.reloadPkFields();
		return dometa;
	}
	
	/**
	 * 处理子dometa
	 * 
	 * @param subDometa
	 * @param dometa
	 *            父dometa
	 */

	private void dealSubDometas(Dometa subDometa, Dometa dometa) {
		// Appends clones of the parent's key fields, or of all parent fields when the parent has
		// no table, to the child's field list. The clones are marked FIELD_PARENTDOMETA, so the
		// child's SQL also carries the parent key columns.
		List<Field> fields = new ArrayList<Field>();
		List<Field> tempFields = null;//会存储dometa的主键集合
		if(dometa.getMapTableName() != null && !"".equals(dometa.getMapTableName())){//一个dometa对应了一个table，那么复合结构更新删除只需要根据各级dometa的主键来
			tempFields = dometa.getPkFields();
		}else{
			tempFields = dometa.getFields();
		}
		
		for (Field field : tempFields) {
			// Container fields are skipped because they have no column to copy.
			if (field.isSubDometaField()) {
				continue;
			}
			Field fieldClone = field.clone();
			fieldClone.setDometa(subDometa);
			fieldClone.setFieldType(Field.FIELD_PARENTDOMETA);
			fields.add(fieldClone);
		}
		List<Field> fieldlist = subDometa.getFields();
		fieldlist.addAll(fields);
		int fieldSize = subDometa.getFields().size();

		for (Field field : fieldlist) {
			if (field.getSubDometas() != null && field.getSubDometas().size() > 0) {
				fieldSize --;
				// Grandchildren are processed with this child as their parent, after the parent's
				// clones were added to it.
				for (Dometa subSubDometa : field.getSubDometas()) {
					dealSubDometas(subSubDometa, subDometa);
				}
			}
		}
		// As in reDealDometas, container fields do not count toward the field size used for comma
		// placement.
		subDometa.setFieldSize(fieldSize);
		getBatchMergeSql(subDometa);
		getBatchDeleteSql(subDometa);//根据主键删除
		getBatchInsertSql(subDometa);
		getBatchDeleteByMainIdSql(subDometa);//根据main_id删除
		getMergeTableSql(subDometa);//更新到明细表SQL
		subDometa.reloadPkFields();
	}
	
	public String getDometaFilePath() {
		return dometaFilePath;
	}

	/**
	 * Takes effect on the next call to loadDometas.
	 */
	public void setDometaFilePath(String dometaFilePath) {
		this.dometaFilePath = dometaFilePath;
	}
 
	public String getPathType() {
		return pathType;
	}

	/**
	 * Takes effect on the next call to loadDometas.
	 */
	public void setPathType(String pathType) {
		this.pathType = pathType;
	}

}
