/*
 * Callback through which processing reports overall success or a warning message.
 */
package com.sf.module.esb.biz;

/**
 * 业务结果回调接口
 */
public interface INotify {

	public void success();
	
	public void warnning(String msg);
	
}
