/*
 * Business operations for one data type. ProcessThread chooses among the four do methods by
 * transfer mode, and getBaseDao exposes the DAO in use.
 */
package com.sf.module.esb.biz;

import com.sf.module.esb.dao.IBaseDao;
import com.sf.module.esb.dto.InParam;

/**
 * 业务接口
 */
public interface IDataTypeBiz {

	public void doExecption(InParam inParam,INotify inot);
	
	public void doQuery(InParam inParam,INotify inot);
	
	public void doResend(InParam inParam,INotify inot);
	
	public void doReceive(InParam inParam,INotify inot);
	
	public IBaseDao getBaseDao();
	
	public void bigFileServiceReProcess(InParam inParam,INotify inot);
}
