package com.sf.module.esb.util;

/**
 * 
 * <p>Title:  系统常用常量</p>
 */

public class HcmConst {

    /**
     * <pre>
     *   tranmode :接收消息
     * </pre>
     * 
     */
    public static final String TRANMODE_RECEIVE = "0";

    /**
     * <pre>
     *   tranmode :重发消息
     * </pre>
     */
    public static final String TRANMODE_RESEND = "1";

    /**
     * <pre>
     *   tranmode :查询消息
     * </pre>
     */
    public static final String TRANMODE_QUERY = "2";

    /**
     * <pre>
     *   tranmode :异常消息
     * </pre>
     */
    public static final String TRANMODE_EXECPTION = "3";

    /**
     * <pre>
     *   tranmode :重处理消息
     * </pre>
     */
    public static final String TRANMODE_REPROCESS = "4";
    
    public static final String SUCC = "SUCC";
    
    public static final String FAIL = "FAIL";
    
    /**
     * This is read once, when the class is loaded. A missing or empty insertBatch.count gives
     * 1000. A non-numeric value throws during class initialization.
     */
    public static final int INSERT_BATCH_COUNT = ToolsUtils
            .getConfig("insertBatch.count")!=null&&!"".equals(ToolsUtils
            .getConfig("insertBatch.count")) ? Integer.parseInt(ToolsUtils
            .getConfig("insertBatch.count")) : 1000;

}
