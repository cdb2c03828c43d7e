/*
 * Carries one transaction log record to and from the DAO: data type, file name, path, index and
 * checksum of a processed file, its status, transfer mode, callback SQL, exception text,
 * timestamp, zip and reprocess flags, and a log type. It is a plain mutable bean with no
 * validation.
 */
package com.sf.module.esb.dto;

public class TransactionLog {
	/**
	 * The LOGTYPE constants are int codes for logType; a new instance holds 0, which matches
	 * neither until setLogType is called.
	 */
	public static int LOGTYPE_LOGFORREQUEST = 1;
	public static int LOGTYPE_LOGFORALLSUCC = 2;
	private String dataType;
	private String fileName;
	private String filePath;
	/**
	 * Boxed, so getFIndex returns null until an index is set.
	 */
	private Integer fIndex;
	private String status;
	private String tranmode;
	private String callbackSql;
	private String exception;
	private int logType;
	private String timeStamp;
	private String isZip;
	private String md5;
	private String reProcess;

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Integer getFIndex() {
		return fIndex;
	}
	public void setFIndex(Integer index) {
		this.fIndex = index;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	public String getTranmode() {
		return tranmode;
	}
	public void setTranmode(String tranmode) {
		this.tranmode = tranmode;
	}
	public String getCallbackSql() {
		return callbackSql;
	}
	public void setCallbackSql(String callbackSql) {
		this.callbackSql = callbackSql;
	}

	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public String getException() {
		return exception;
	}
	public void setException(String exception) {
		this.exception = exception;
	}
	public String getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getIsZip() {
		return isZip;
	}
	public void setIsZip(String isZip) {
		this.isZip = isZip;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	public String getReProcess() {
		return reProcess;
	}
	public void setReProcess(String reProcess) {
		this.reProcess = reProcess;
	}
	public int getLogType() {
		return logType;
	}

	public void setLogType(int logType) {
		this.logType = logType;
	}
}
