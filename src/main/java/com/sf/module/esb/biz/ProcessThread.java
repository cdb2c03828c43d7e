/*
 * Runs one request on its own thread. It first checks the request's data type against the
 * comma-separated receive.DataTypes setting, then dispatches to the business object by transfer
 * mode. An unlisted type only logs and warns. An unknown or null mode falls through to receive.
 */
package com.sf.module.esb.biz;

import com.sf.module.esb.dto.InParam;
import com.sf.module.esb.util.ConvertUtil;
import com.sf.module.esb.util.HcmConst;
import com.sf.module.esb.util.HcmLogger;
import com.sf.module.esb.util.ToolsUtils;

import java.util.logging.Logger;

/**
 * 业务处理线程
 */
public class ProcessThread extends Thread {
	private static final Logger LOG = Logger.getLogger(ProcessThread.class
			.getName());

	private IDataTypeBiz jobBiz;

	private InParam inp;

	private INotify inot;

	public ProcessThread(IDataTypeBiz jobBiz, InParam inp, INotify inot) {
		this.jobBiz = jobBiz;
		this.inp = inp;
		this.inot = inot;
	}

	public void run() {
		
		// A rejected type returns before any download or DAO work.
		if(!isDataType(inp.getDataType())){
			String message = "please check sysconfig.properties's receiveDataTypes field is right!";
			LOG.info(HcmLogger.packageMsg(message));
			
			if (inot != null) {
				message = ConvertUtil.convert2WarnStr(message,"receiveDataType.error","receiveDataType.error.deal");
				inot.warnning(message);
			}
			return;
		}
		
		String tranmode = inp.getTranMode();
		if (HcmConst.TRANMODE_RECEIVE.equals(tranmode)) {
			jobBiz.doReceive(inp, inot);
		} else if (HcmConst.TRANMODE_RESEND.equals(tranmode)) {
			jobBiz.doResend(inp, inot);
		} else if (HcmConst.TRANMODE_QUERY.equals(tranmode)) {
			jobBiz.doQuery(inp, inot);
		} else if (HcmConst.TRANMODE_EXECPTION.equals(tranmode)) {
			jobBiz.doExecption(inp, inot);
		} else {
			// The mode is stored back on inp, so the transaction log records this run as receive.
			inp.setTranMode(HcmConst.TRANMODE_RECEIVE);
			jobBiz.doReceive(inp, inot);
		}
	}
	
	/**
	 * Matching is exact and case-sensitive against each comma-separated entry, with no trimming.
	 * For example, "A, B" lists " B", so type "B" is rejected. A null or empty type or setting
	 * gives false.
	 */
	private boolean isDataType(String dataType) {
		if(dataType ==null || "".equals(dataType)){
			return false;
		}
		
		String receiveDataTypes = ToolsUtils.getConfig("receive.DataTypes");
		boolean isDataType = false;
		if(receiveDataTypes == null || "".equals(receiveDataTypes)){
			return isDataType;
		}
		
		String[] dataTypes = receiveDataTypes.split(",");
		for(int i = 0;i <dataTypes.length;i++) {
			if(inp.getDataType().equals(dataTypes[i])){
				isDataType = true;
				break;
			}
		}
		
		return isDataType;
	}

}
