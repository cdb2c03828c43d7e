/*
 * Holds the mapping of one data object to a database table: its fields, the SQL text for insert,
 * delete and merge steps, and flags for dictionary and parent-child structure. Key field lists
 * (primary, main id, nullable and not-nullable primary) are derived lazily from fields and cached
 * in the instance. Sub-objects hang off fields, so a whole tree of Dometa can be flattened with
 * getAllDometas.
 */
package com.sf.module.esb.domain;

import com.sf.module.esb.dto.InParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Dometa {

	private String objectName;
	private String mapTableName;
	private List<Field> fields;
	private Field field;
	private int fieldSize;
	private String mergeSql;
	private String mergeTableSql;
	private String insertSql;
	private String insertTempSql;
	private String deleteSql;
	private String deleteByMainIdSql;
	private List<Field> pkFields;
	private List<Field> mainIdFields;
	private List<Field> notNullableIdFields;
	private List<Field> nullableIdFields;
	private String parentFieldName;
	private boolean isDict = false;
	private boolean isCompositeStructure = false;
	private String postType = "ADD";
	private String syncmode;
	private int threads;
	
	// 缓存的dometa为各请求共用，请求参数按线程保存（请求的文件处理线程继承）
	private InheritableThreadLocal<InParam> inp = new InheritableThreadLocal<InParam>();
	
	public String getObjectName() {
		return objectName;
	}
	
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}
	
	public String getMapTableName() {
		return mapTableName;
	}
	
	public void setMapTableName(String mapTableName) {
		this.mapTableName = mapTableName;
	}
	
	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	public String getMergeSql() {
		return mergeSql;
	}

	public void setMergeSql(String mergeSql) {
		this.mergeSql = mergeSql;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public int getFieldSize() {
		return fieldSize;
	}

	public void setFieldSize(int fieldSize) {
		this.fieldSize = fieldSize;
	}

	/**
	 * Lazily filters fields for primary keys and caches the result; because an empty cache counts
	 * as unset, an object with no primary field rescans fields on every call, and a null fields
	 * list throws NullPointerException.
	 */
	public List<Field> getPkFields(){
		if(pkFields==null||pkFields.size()==0){
			pkFields = new ArrayList<Field>();
			for(Field field: fields){
				if(field.isPrimary()){
					pkFields.add(field);
				}
			}
		}
		return pkFields;
	}
	
	/**
	 * Takes the primary-key list, building it through getPkFields if needed, and keeps those also
	 * flagged main id; e.g. fields id (primary, main id), seq (primary) and name give [id].
	 */
	public List<Field> getMainIdFields(){
		if(mainIdFields==null||mainIdFields.size()==0){
			mainIdFields = new ArrayList<Field>();
			if(pkFields==null||pkFields.size()==0){
				pkFields = getPkFields();
			}
			for(Field field: pkFields){
				if(field.isMainId()){
					mainIdFields.add(field);
				}
			}
		}
		return mainIdFields;
	}
	
	/**
	 * Primary fields whose nullable flag is false; since Field.nullable defaults to false, a
	 * primary field lands here unless marked nullable.
	 */
	public List<Field> getNotNullableIdFields(){
		if(notNullableIdFields==null||notNullableIdFields.size()==0){
			notNullableIdFields = new ArrayList<Field>();
			for(Field field: fields){
				if(field.isPrimary()&&(!field.isNullable())){
					notNullableIdFields.add(field);
				}
			}
		}
		return notNullableIdFields;
	}
	
	public List<Field> getNullableIdFields(){
		if(nullableIdFields==null||nullableIdFields.size()==0){
			nullableIdFields = new ArrayList<Field>();
			for(Field field: fields){
				if(field.isPrimary()&&field.isNullable()){
					nullableIdFields.add(field);
				}
			}
		}
		return nullableIdFields;
	}
	
	/**
	 * Drops only the primary-key cache and rebuilds it; the main-id and nullable lists keep what
	 * they cached before.
	 */
	public List<Field> reloadPkFields(){
		pkFields=null;
		return getPkFields();
	}
	

	public String getParentFieldName() {
		return parentFieldName;
	}

	public void setParentFieldName(String parentFieldName) {
		this.parentFieldName = parentFieldName;
	}

	public boolean isDict() {
		return isDict;
	}

	public void setDict(boolean isDict) {
		this.isDict = isDict;
	}
	
	/**
	 * Returns the value set on the calling thread; a thread started after setInp inherits the
	 * value current at its creation, and later changes in either thread do not reach the other.
	 */
	public InParam getInp() {
		return inp.get();
	}

	public void setInp(InParam inp) {
		this.inp.set(inp);
	}

	public boolean isCompositeStructure() {
		return isCompositeStructure;
	}

	public void setCompositeStructure(boolean isCompositeStructure) {
		this.isCompositeStructure = isCompositeStructure;
	}

	public String getPostType() {
		return postType;
	}

	public void setPostType(String postType) {
		this.postType = postType;
	}

	public String getInsertSql() {
		return insertSql;
	}

	public void setInsertSql(String insertSql) {
		this.insertSql = insertSql;
	}

	public String getDeleteSql() {
		return deleteSql;
	}

	public void setDeleteSql(String deleteSql) {
		this.deleteSql = deleteSql;
	}

	public String getDeleteByMainIdSql() {
		return deleteByMainIdSql;
	}

	public void setDeleteByMainIdSql(String deleteByMainIdSql) {
		this.deleteByMainIdSql = deleteByMainIdSql;
	}

	public String getInsertTempSql() {
		return insertTempSql;
	}

	public void setInsertTempSql(String insertTempSql) {
		this.insertTempSql = insertTempSql;
	}

	public String getMergeTableSql() {
		return mergeTableSql;
	}

	public void setMergeTableSql(String mergeTableSql) {
		this.mergeTableSql = mergeTableSql;
	}

	/**
	 * An empty list set here does not last, because the getter treats empty as unset and
	 * recomputes.
	 */
	public void setNotNullableIdFields(List<Field> notNullableIdFields) {
		this.notNullableIdFields = notNullableIdFields;
	}

	public void setNullableIdFields(List<Field> nullableIdFields) {
		this.nullableIdFields = nullableIdFields;
	}

	public void setMainIdFields(List<Field> mainIdFields) {
		this.mainIdFields = mainIdFields;
	}

	/**
	 * Keeps the name within 30 characters, trying mapTableName, then objectName, then the current
	 * time in milliseconds. E.g. a 26-character table name gives 31 characters, so objectName plus
	 * "_TEMP" is tried; if that is also too long, a 13-digit time gives an 18-character name that
	 * differs between calls.
	 */
	public String getTempTableName(){
		String tempTableName = mapTableName+"_TEMP";
		if(tempTableName.length()>30){
			tempTableName = objectName+"_TEMP";
			if(tempTableName.length()>30){
				tempTableName = new Date().getTime()+"_TEMP";
			}
		}
		return tempTableName;
	}
	
	/**
	 * Returns every descendant of the given object, not the object itself: for each field, its
	 * direct sub-objects are added first, then each one's own descendants. E.g. a field with subs
	 * B and C, where B has D, yields [B, C, D].
	 */
	public static List<Dometa> getAllDometas(Dometa dometa){
		List<Dometa> sortDometaList = new ArrayList<Dometa>();
		List<Field> fieldlist = dometa.getFields();
		for (Field field:fieldlist) {
			//父子结构递归
			if(field.getSubDometas()!=null&&field.getSubDometas().size()>0){
				sortDometaList.addAll(field.getSubDometas());
				List<Dometa> subDometas = new ArrayList<Dometa>();
				for(Dometa subdm:field.getSubDometas()){
					subDometas = getAllDometas(subdm);
					if(subDometas!=null&&subDometas.size()>0)sortDometaList.addAll(subDometas);
				}
			}
		}
		return sortDometaList;
	}

    public String getSyncmode() {
        return syncmode;
    }

    public void setSyncmode(String syncmode) {
        this.syncmode = syncmode;
    }

	public int getThreads() {
		return threads;
	}

	public void setThreads(int threads) {
		this.threads = threads;
	}
}
