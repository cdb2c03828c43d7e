/*
 * Streams an XML document through SAX and collects every element matching one Dometa descriptor
 * into a list of records, each a map from Field to decoded text. startDocument creates the list,
 * startElement opens a record when the element sits directly under the Dometa's parent tag,
 * endElement fills fields and closes records, and endDocument writes whatever is left.
 * notCloseTags is a stack of open tags shared by all callbacks. Each time the list reaches
 * HcmConst.INSERT_BATCH_COUNT, it is inserted through batchInsert, a TransactionLog row is written
 * and the list is cleared.
 */
package com.sf.module.esb.xmlHandler;

import com.sf.module.esb.biz.INotify;
import com.sf.module.esb.dao.IBaseDao;
import com.sf.module.esb.domain.Dometa;
import com.sf.module.esb.domain.Field;
import com.sf.module.esb.dto.TransactionLog;
import com.sf.module.esb.util.ConvertUtil;
import com.sf.module.esb.util.HcmConst;
import com.sf.module.esb.util.HcmLogger;
import com.sf.module.esb.util.ToolsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParseSingleStructureHandler extends DefaultHandler{
    private final static Logger LOG = Logger.getLogger(ParseSingleStructureHandler.class.getName());
    private String preTag = null;
    private StringBuilder currentValue = new StringBuilder();
    private IBaseDao baseDao;
    /**
     * The single Dometa every record follows; its parent field name may be filled in during
     * parsing.
     */
    private Dometa dometa;

    /**
     * Created in startDocument, which therefore must run before the other callbacks; cleared after
     * every batch.
     */
    private List<Map<Field, String>> dometaDatas;
    /**
     * Replaced with a fresh map each time a record opens, then added to dometaDatas when the
     * record closes.
     */
    private Map<Field, String> fieldDatas;
    private String fileName;
    private int currFIndex = 1;
    
    /**
     * Records opened so far, flushed or not; endDocument warns only when it is zero.
     */
    private int recordCount = 0;//sign the record
    private INotify notify ;
    
    /**
     * Open element names as one string, e.g. "<root><list><item>", pushed on start and popped on
     * end.
     */
    private StringBuilder notCloseTags = new StringBuilder();
   
    public ParseSingleStructureHandler(IBaseDao dao, Dometa dometaTable, String fileName, INotify inot){
        this.baseDao = dao;
        this.dometa = dometaTable;
        this.fileName = fileName;
        this.notify = inot;
        
    }
    
    public void startDocument() throws SAXException {
        dometaDatas = new ArrayList<Map<Field,String>>();
    }
	
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    	//Clean version
        currentValue.delete(0, currentValue.length());
        if(dometa.getObjectName().equalsIgnoreCase(qName)){
        	// Read before checkParentField, which does not change the stack, so it equals the
        	// value checkParentField may assign as parent.
        	String lastNotCloseTag = getLastNotCloseTag(notCloseTags.toString());
        	this.checkParentField(qName);
        	// Matching elements under any other parent do not open a record.
        	if(lastNotCloseTag != null && lastNotCloseTag.equals(dometa.getParentFieldName())){
        		fieldDatas = new HashMap<Field, String>();
        		recordCount++;
        	}
        }
        notCloseTags.append("<"+qName+">");
        preTag = qName;
    }
	
    /**
     * Failures are logged and swallowed; currFIndex advances only after a successful insert.
     */
    private void log(TransactionLog log){
        try {
            log.setFileName(fileName);
            log.setFIndex(currFIndex);
            baseDao.insertLog(log);
            currFIndex++;
        } catch (Exception e) {
            LOG.info(HcmLogger.packageMsg("insert TransactionLog Exception......."));
            e.printStackTrace();
        }
    }
	
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String content = currentValue.toString();
        //xml decode
        content = ToolsUtils.decode(content);
        try {
            // Any element that does not close a record is tried as a field of the current record.
            if(!isDometaEndTag(qName)){
				List<Field> fieldList = dometa.getFields();
				for(int i = 0;i < fieldList.size();i++){
					Field field = fieldList.get(i);
					// Fields fill only after a record has opened; names match case-insensitively
					// and the first match wins.
					if(fieldDatas != null && field != null && field.getName().equalsIgnoreCase(qName)){
						if(fieldList.get(i).isEncrypt() && content != null && !"".equals(content)) {
							fieldDatas.put(fieldList.get(i), ToolsUtils.decrypt(content));
						}else {
							fieldDatas.put(fieldList.get(i), content);
						}	
						break;
					}
				}
            }else{
                dometaDatas.add(fieldDatas);
                // The batch limit counts only this Dometa's records.
                if(dometaDatas.size() >= HcmConst.INSERT_BATCH_COUNT ) {
                    TransactionLog log = new TransactionLog();
                    try {
                    	// batchInsert takes a map keyed by Dometa, so the list is wrapped in a
                    	// one-entry map.
                    	Map<Dometa,List<Map<Field,String>>> map = new HashMap<Dometa,List<Map<Field,String>>>();
                    	map.put(dometa, dometaDatas);
                        baseDao.batchInsert(map,log);
                        
                        LOG.info(HcmLogger.packageMsg("dataType "+dometa.getInp().getDataType()+" Successfully synchronized "+HcmConst.INSERT_BATCH_COUNT+" records"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        String message = "data synchronized exception：" + e.getMessage();
                        LOG.info(HcmLogger.packageMsg(message));
                        if (notify != null) {
                            message = ConvertUtil.convert2WarnStr(message, "parse.insert.error","parse.insert.error.deal");
                            notify.warnning(message);
                        }
                    }
                    
                    // Written after both success and failure; the list is then cleared either way.
                    log(log);
                    
                    dometaDatas.clear();
                    
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Pops the top tag only when it matches the closing element.
        String lastTag = getLastNotCloseTag(notCloseTags.toString());
        if(lastTag.equals(qName)){
        	notCloseTags.delete(notCloseTags.lastIndexOf("<"), notCloseTags.lastIndexOf(">")+1);
        }
        preTag = null;
    }
	
    public void characters(char[] ch, int start, int length) throws SAXException {
        if(preTag != null){
            currentValue.append(ch, start, length);
        }
    }
	
    public void endDocument() throws SAXException {
        TransactionLog log = new TransactionLog();
    	Map<Dometa,List<Map<Field,String>>> map = new HashMap<Dometa,List<Map<Field,String>>>();
    	map.put(dometa, dometaDatas);
        // The clean-table map is released on both branches, in finally here and directly in the
        // else branch.
        if(dometaDatas.size()>0){
            try {
            	int count = dometaDatas.size();
                baseDao.batchInsert(map, log);
                
                LOG.info(HcmLogger.packageMsg("dataType "+dometa.getInp().getDataType()+" Successfully synchronized "+count+" records"));
            } catch (Exception e) {
                e.printStackTrace();
                String message = "data synchronized exception：" + e.getMessage();
                LOG.info(HcmLogger.packageMsg(message));
                if (notify != null) {
                    message = ConvertUtil.convert2WarnStr(message, "parse.insert.error","parse.insert.error.deal");
                    notify.warnning(message);
                }
            }finally {
                baseDao.releaseCleanTableMap();
            }
            // Runs even after a failed insert, since the catch above does not return.
            log(log);
        }else{
            baseDao.releaseCleanTableMap();
        	// Warns only when no record was ever opened; a document fully flushed in batches gets
        	// no warning.
        	if(recordCount == 0){
        		LOG.info(HcmLogger.packageMsg("no data or data format error!"));
        		if(notify != null){
        			// Uses the bad-format message keys, unlike the insert-failure warnings above.
        			String message = ConvertUtil.convert2WarnStr("Document match Record is null.", "data.badformat.error","data.badformat.error.deal");
                    notify.warnning(message);
        		}
        		
        	}
        }
    }
	
    /**
     * True when qName is the Dometa's element and the tag below it on the stack is the parent.
     * Example: stack "<root><list><item>", closing item with parent list gives preLastTag "list",
     * so true.
     */
    private boolean isDometaEndTag(String qName){
    	boolean isDometaEndTag = false;
    	String tempStr = notCloseTags.substring(0, notCloseTags.lastIndexOf("<"));
    	String preLastTag = "";
    	if(tempStr.length()>0){
    		preLastTag = this.getLastNotCloseTag(tempStr);
    	}
        if(dometa.getObjectName().equalsIgnoreCase(qName) && preLastTag.equals(dometa.getParentFieldName())){
            isDometaEndTag = true;
        }
        return isDometaEndTag;
    }
    
    /**
     * Sets the parent only when it is null or empty, so the first matching element fixes it for
     * the rest of the document.
     */
    private void checkParentField(String qName){
    	String lastNotCloseTag = getLastNotCloseTag(notCloseTags.toString());
        if(dometa.getObjectName().equalsIgnoreCase(qName) && (dometa.getParentFieldName() == null || "".equals(dometa.getParentFieldName()))){
            dometa.setParentFieldName(lastNotCloseTag);
        }
    }

    
    /**
     * Returns the name in the last <...> pair, e.g. "a" for "<r><a>", or "" for an empty string.
     */
    private String getLastNotCloseTag(String tagMapStr){
    	String lastTag = "";
    	if(tagMapStr.length()>0 && tagMapStr.lastIndexOf(">")>0){
    		lastTag = tagMapStr.substring(tagMapStr.lastIndexOf("<")+1, tagMapStr.lastIndexOf(">"));
    	}
    	return lastTag;
    }
}
