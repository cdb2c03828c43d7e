/*
 * Holds the string parameters of one ESB request, with plain getters and setters and no validation
 * or parsing. Any field that is never set stays null. The command-line launcher fills dataType,
 * fileName, filePath, timestamp, tranMode and isZip from its six arguments, then hands the object
 * to the business layer.
 */
package com.sf.module.esb.dto;

/**
 * ESB请求参数
 */
public class InParam {
	private String dataType;
	private String fileName;
	private String filePath;
	/**
	 * ReceiverMain.handle compares this with HcmConst.TRANMODE_REPROCESS to choose synchronous
	 * reprocessing or a worker thread.
	 */
	private String tranMode;
	private String timestamp;
	/**
	 * Kept as raw text; no conversion to boolean happens here.
	 */
	private String isZip;
	private String md5;
	private String postType;
	private String esbClientType;
	private String esbInfoPropPath;

	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getTranMode() {
		return tranMode;
	}
	public void setTranMode(String tranMode) {
		this.tranMode = tranMode;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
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
	public String getPostType() {
		return postType;
	}
	public void setPostType(String postType) {
		this.postType = postType;
	}
	public String getEsbClientType() {
		return esbClientType;
	}
	public void setEsbClientType(String esbClientType) {
		this.esbClientType = esbClientType;
	}
	public String getEsbInfoPropPath() {
		return esbInfoPropPath;
	}
	public void setEsbInfoPropPath(String esbInfoPropPath) {
		this.esbInfoPropPath = esbInfoPropPath;
	}
}
