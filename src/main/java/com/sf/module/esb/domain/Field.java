/*
 * Describes one field of a Dometa: its name, type and column, flags for primary key, main id,
 * nullability, encryption and validation, and any sub-objects it carries. Dometa reads the
 * primary, main-id and nullable flags to build its key lists, and getAllDometas walks subDometas
 * recursively.
 */
package com.sf.module.esb.domain;

import java.util.List;

public class Field implements Cloneable{
	public static String FIELD_PARENTDOMETA = "parentDometaField";
	private String name;
	private String type;
	private String column;
    private String defaultValue;
	private boolean isPrimary;
	private boolean isEncrypt;
	private boolean isValidate;
	/**
	 * Defaults to false, so a primary field counts as not nullable unless set otherwise.
	 */
	private boolean nullable = false;
	/***是否主对象的子对象字段*/
	private boolean isSubDometaField;
	private boolean isMainId;
	List<Dometa> subDometas;
	private String fieldType;
	private String sequences;
	private Dometa dometa;

	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getColumn() {
		return column;
	}
	public void setColumn(String column) {
		this.column = column;
	}

	public boolean isPrimary() {
		return isPrimary;
	}
	public void setPrimary(boolean isPrimary) {
		this.isPrimary = isPrimary;
	}
	public boolean isEncrypt() {
		return isEncrypt;
	}
	public void setEncrypt(boolean isEncrypt) {
		this.isEncrypt = isEncrypt;
	}
	public boolean isValidate() {
		return isValidate;
	}
	public void setValidate(boolean isValidate) {
		this.isValidate = isValidate;
	}
	public String getFieldType() {
		return fieldType;
	}
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
	public String getSequences() {
		return sequences;
	}
	public void setSequences(String sequences) {
		this.sequences = sequences;
	}
	public Dometa getDometa() {
		return dometa;
	}
	public void setDometa(Dometa dometa) {
		this.dometa = dometa;
	}
	public List<Dometa> getSubDometas() {
		return subDometas;
	}
	public void setSubDometas(List<Dometa> subDometas) {
		this.subDometas = subDometas;
	}
	public boolean isSubDometaField() {
		return isSubDometaField;
	}
	public void setSubDometaField(boolean isSubDometaField) {
		this.isSubDometaField = isSubDometaField;
	}
	public String getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	public boolean isNullable() {
		return nullable;
	}
	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}
	public boolean isMainId() {
		return isMainId;
	}
	public void setMainId(boolean isMainId) {
		this.isMainId = isMainId;
	}
	@Override
	public Field clone(){
		Field field=null;
		try {
			field = (Field) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();

		}
		return field;
	}
	@Override
	public String toString(){
		String value = "[";
		value +=this.name+"/"+this.column+":"+this.type+"]";
		return value;
	}
}
