/*
 * Streams an XML document through SAX and turns each root record and its nested sub-records into
 * field-value maps, which are written to the database in batches through IBaseDao. Element nesting
 * is tracked as a string of open tags. A tag counts as a record start or end only when its name
 * matches a Dometa's object name and its enclosing tag matches that Dometa's parent field name.
 * Leaf end tags store the decoded, optionally decrypted, text into the open record of the owning
 * Dometa. When a root record closes, linked child records receive their parent's key values, and
 * once the pending count reaches the batch threshold every list is inserted, logged and reset;
 * endDocument flushes the rest.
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
import java.util.Set;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParseCompositeStructureHandler extends DefaultHandler{
	
	private static final Logger LOG = Logger.getLogger(ParseCompositeStructureHandler.class.getName());
	
	/**
	 * Name of the element whose text is being collected; set on every start tag and cleared on
	 * every end tag, so characters() ignores text that follows a closing tag.
	 */
	private String preTag=null;
	/**
	 * Text buffer of the current element; emptied only when an element starts, and read in
	 * endElement.
	 */
	private StringBuilder currentValue=new StringBuilder();
	
	private IBaseDao baseDao;	
	private Dometa dometa;
	
	/**
	 * Record currently being filled for each Dometa, replaced by a fresh map whenever that
	 * Dometa's start tag is seen.
	 */
	private Map<Dometa,Map<Field,String>> currDometaDatas=new HashMap<Dometa,Map<Field,String>>();	
	/**
	 * Completed records per Dometa awaiting batch insertion; its key set is also the set of
	 * Dometas the tag tests search.
	 */
	private Map<Dometa,List<Map<Field,String>>> dometaDatasMap;
	/**
	 * Links a child record to the open record of its parent Dometa at the moment the child closed;
	 * keys are mutable HashMaps, so lookups compare them by content.
	 */
	private Map<Map<Field,String>,Map<Field,String>> sDataMapPData=new HashMap<Map<Field,String>,Map<Field,String>>();
	
	private String fileName;
	/**
	 * Sequence number stamped on each TransactionLog; it advances only when the log insert
	 * succeeds.
	 */
	private int currFIndex=1;
	/**
	 * Number of root record start tags seen, used by endDocument to tell a document with no
	 * matching records apart.
	 */
	private int recordCount=0;
	/**
	 * Records pending in the current batch whose Dometa has a mapped table name, root and children
	 * alike; compared with the batch threshold.
	 */
	private int count=0;
	
	private INotify notify;
	/**
	 * Stack of open tags kept as a string such as "<root><list><emp>"; pushed in startElement and
	 * popped at the end of endElement.
	 */
	private StringBuilder notCloseTags = new StringBuilder();
	/**
	 * Root Dometa followed by the nested sub-Dometas in the order getAllDometas finds them, so
	 * parents come before their children.
	 */
	private List<Dometa> sortDometaList=new ArrayList<Dometa>();
	public ParseCompositeStructureHandler(IBaseDao dao,Dometa dometa,String fileName, INotify inot) {
		this.baseDao=dao;		
		this.dometa=dometa;
		this.fileName=fileName;	
		this.notify = inot;
		dometasInit();
	}

	/**
	 * Registers the root and every nested sub-Dometa with an empty record list and gives each the
	 * root's inp, so later lookups in dometaDatasMap find a list. Called again after each batch to
	 * get new lists.
	 */
	private void dometasInit(){		
		List<Dometa> dometas = new ArrayList<Dometa>();	
		dometaDatasMap = new HashMap<Dometa,List<Map<Field,String>>>();
		sortDometaList.add(dometa);
		sortDometaList.addAll(getAllDometas(dometa));
		if(sortDometaList!=null&&sortDometaList.size()>0){
			dometas.addAll(sortDometaList);			
		}
		for(Dometa subDometa :dometas){
			subDometa.setInp(this.dometa.getInp());
			dometaDatasMap.put(subDometa,new ArrayList<Map<Field,String>>());			
		}
	}
	
	/**
	 * 根据table对象递归获取下面的所有子table对象集合
	 * @param dometa
	 * @return
	 */
	private List<Dometa> getAllDometas(Dometa dometa){
		// Appends all direct sub-Dometas of one field first, then the descendants of each of them,
		// so every Dometa appears after its parent. A Dometa with no sub-Dometa fields yields an
		// empty list.
		List<Dometa> sortDometaList = new ArrayList<Dometa>();
		List<Field> fieldlist = dometa.getFields();
		for(Field field :fieldlist){
			if(field.getSubDometas()!=null&&field.getSubDometas().size()>0){//判断field中是否有子Dometa对象集合
				sortDometaList.addAll(field.getSubDometas());
				List<Dometa> subDometas = new ArrayList<Dometa>();
				for(Dometa subDometa :field.getSubDometas()){
					subDometas = getAllDometas(subDometa);//递归查询子Dometa中是否有字表的Dometa集合
					if(subDometas!=null&&subDometas.size()>0){
						sortDometaList.addAll(subDometas);
					}
				}
			}
		}
		return sortDometaList;
	}

	
	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		// Clearing here means the buffer holds only text from this element onward.
		currentValue.delete(0, currentValue.length());
		/*
		 * 判断startElement是否是dometa的开始标签，并根据相对应parent_field_name分类；
		 * 如果是dometa开始标签，则在currDometaDatas中为该Dometa放入一个新的Map<Field,String>，用于保存该Dometa下的field字段的值。
		 */
		if(isDometaBeginTag(qName)){
			// Starting a root record replaces the previous root map, so the fields that follow go
			// into a fresh record.
			currDometaDatas.put(dometa,new HashMap<Field,String>());
			// recordCount counts every root record, while count only counts those whose Dometa has
			// a mapped table name.
			recordCount++;	
			if(dometa.getMapTableName()!=null&&!"".equals(dometa.getMapTableName())){
				count++;
			}
		}
		else{
			// Not a root start: check whether the tag opens one of the sub-Dometas under the same
			// enclosing-tag rule, and if so start a fresh record for it.
			Map<String,Object> map = isSubDometaBeginTag(qName);			
			Boolean isSubDometaBeginTag = (Boolean)map.get("isSubDometaBeginTag");
			if(isSubDometaBeginTag){
				Dometa dometaItem = (map.get("dometaItem")==null?null:(Dometa)map.get("dometaItem"));				
				if(dometaItem!=null){					
					currDometaDatas.put(dometaItem, new HashMap<Field,String>());
					if(dometaItem.getMapTableName()!=null&&!"".equals(dometaItem.getMapTableName())){
						count++;
					}					
				}
			}
		}		
		// Pushed after the tests above, so they see the enclosing element as the last open tag.
		notCloseTags.append("<"+qName+">");			
		preTag=qName;
		
	}
	/**
	 * Stamps the log with the file name and next index and stores it; a failure is logged and
	 * swallowed so parsing continues, and the index then stays the same.
	 */
	private void insertLog(TransactionLog log){
		try{
			log.setFileName(fileName);
			log.setFIndex(currFIndex);	
			baseDao.insertLog(log);
			currFIndex++;
		}catch(Exception e){
			LOG.info(HcmLogger.packageMsg("insert TransactionLog Exception......."));
			e.printStackTrace();
		}
		
	}
	@Override
	public void endElement(String uri, String localName,
			String qName) throws SAXException {
		// Buffered text passed through ToolsUtils.decode; end tags do not clear the buffer, so a
		// container's end tag sees the text its last child left.
		String content = currentValue.toString();
		content = ToolsUtils.decode(content);
		
		try{
			 // qName is still the last open tag here, so the end-tag tests look one level up for
			 // the enclosing tag.
			 if(isDometaEndTag(qName)){
				 List<Map<Field,String>> tableDataList=dometaDatasMap.get(this.dometa);//从tableDatasMap中取出对应的tableDataList.
				 Map<Field,String> fieldData=currDometaDatas.get(this.dometa);//用以保存该Dometa下的field字段的值。
				 tableDataList.add(fieldData);
				 // Child records get their parent's key values before any insert, so the batch
				 // carries them.
				 setSubDometaIDFieldValue();
				 // Checked only when a root record closes, so a batch holds whole root records
				 // with all their children and can exceed the threshold.
				 if(count>=HcmConst.INSERT_BATCH_COUNT){	
					 TransactionLog log = new TransactionLog();
					try{				
						baseDao.batchInsert(dometaDatasMap, log);
						LOG.info(HcmLogger.packageMsg("dataType "+this.dometa.getInp().getDataType()+" Successfully synchronized "+HcmConst.INSERT_BATCH_COUNT+" records"));					
					}catch(Exception e ){						
						e.printStackTrace();
						String message= "data synchronized exception：" + e.getMessage();
						LOG.info(HcmLogger.packageMsg(message));
						
						if(notify !=null){
							message = ConvertUtil.convert2WarnStr(message,"parse.insert.error","parse.insert.error.deal");
							notify.warnning(message);
						}		
					}finally{
						// Runs whether or not the insert failed: the log is written and every
						// pending list, open record and parent link is discarded, so a failed
						// batch is not retried.
						insertLog(log);								
						Set<Dometa> dometaSet =dometaDatasMap.keySet();
						for(Dometa dometa : dometaSet){
							dometaDatasMap.get(dometa).clear();
							List<Map<Field,String>> data = dometaDatasMap.get(dometa);
							data = null;
							data = new ArrayList<Map<Field,String>>();
							dometaDatasMap.put(dometa, data);
						}						
						// dometasInit then builds a new map of empty lists for the next batch.
						dometaDatasMap=null;						
						dometasInit();					
						currDometaDatas = null;
						currDometaDatas = new HashMap<Dometa,Map<Field,String>>();
						
						sDataMapPData = null;
						sDataMapPData = new HashMap<Map<Field,String>,Map<Field,String>>();
						
						for(Map<Field,String> keyMap : sDataMapPData.keySet()){
							 Map<Field,String> valueMap = sDataMapPData.get(keyMap);
							 if(valueMap!=null){valueMap.clear();valueMap=null;}
							 if(keyMap!=null)   {keyMap.clear();keyMap = null;}
						}
						count=0; 
					}				 
				 }							 		 
			}				
			else{					
				// Not a root end: check whether the tag closes a sub-Dometa record.
				Map<String,Object> returnMap = isSubDometaEndTag(qName);	
				boolean isSubDometaEndTag = (Boolean)returnMap.get("isSubDometaEndTag");
				Dometa subDometa =  (returnMap.get("dometaItem")==null?null:(Dometa)returnMap.get("dometaItem"));
				if(isSubDometaEndTag&&subDometa!=null){					
					Map<Field,String> subFieldData=currDometaDatas.get(subDometa);
					// A child is queued and linked to its parent's open record only when its
					// Dometa has a parent; because keys compare by content, a child whose values
					// equal an already linked child counts as a duplicate, is dropped and, for a
					// mapped Dometa, taken back out of count.
					if(subDometa.getField()!=null&&subDometa.getField().getDometa()!=null
							&&!sDataMapPData.containsKey(subFieldData)){
						List<Map<Field,String>> tableDataList=dometaDatasMap.get(subDometa);//从tableDatasMap中取出对应的tableDataList.					
						tableDataList.add(subFieldData);
						Dometa pDometa = subDometa.getField().getDometa();
						sDataMapPData.put(subFieldData, currDometaDatas.get(pDometa));
					}
					else{
						subFieldData =null;
						if(subDometa.getMapTableName()!=null&&!"".equals(subDometa.getMapTableName())){
							count--;
						}
						LOG.info(HcmLogger.packageMsg("文件"+this.fileName+"存在重复记录"+sDataMapPData.toString()));
					}
				}						
				else{
					Map<Field,String> map = null;					
					// Otherwise the tag is treated as a leaf; find which Dometa's field it is.
					returnMap = isSubDometaFieldEndTag(qName);	
					boolean isSubDometaFieldEndTag = (Boolean)returnMap.get("isSubDometaFieldEndTag");
					Field field = (returnMap.get("fieldItem")==null?null:(Field)returnMap.get("fieldItem"));
					// A field of a nested Dometa goes into that Dometa's open record; anything
					// else goes into the open root record.
					if(isSubDometaFieldEndTag&&field!=null){
						map=currDometaDatas.get(field.getDometa());//父Dometa里面的子表记录 
					}
					else{
						map=currDometaDatas.get(this.dometa);//当前dometa
					}	
					// A tag matching no field leaves field null, and nothing is stored.
					if(map!=null&&field!=null){
						// Encrypted fields are decrypted after decoding; empty text is stored as
						// it is.
						if(field.isEncrypt()&&content!=null&&!"".equals(content)){
							map.put(field,ToolsUtils.decrypt(content));
						}
						else{
							map.put(field,content);
						}			
					}					 
				}			
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// The pop sits outside the try, so the tag stack stays balanced even if handling above
		// threw; it pops only when the last open tag equals qName.
		String lastTag =getLastNotCloseTag(notCloseTags.toString());
		if(lastTag.equals(qName)) {
			notCloseTags.delete(notCloseTags.lastIndexOf("<"), notCloseTags.lastIndexOf(">")+1);
		}
		preTag=null;		
	}


	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if(preTag!=null){
			currentValue.append(ch, start, length);
		}	
	}

	@Override
	public void endDocument() throws SAXException {
		TransactionLog tlog = new TransactionLog();
		// Records left after the last full batch are inserted here; releaseCleanTableMap runs in
		// finally and the log is written afterward.
		if(dometaDatasMap.get(dometa).size()>0){
			try{
				baseDao.batchInsert(dometaDatasMap, tlog);
				LOG.info(HcmLogger.packageMsg("dataType "+this.dometa.getInp().getDataType()+" Successfully synchronized "+count+" records"));		
			}catch(Exception e){				
				e.printStackTrace();	
				String message= "data synchronized exception：" + e.getMessage();
				LOG.info(HcmLogger.packageMsg(message));
				if(notify !=null){
					message = ConvertUtil.convert2WarnStr(message,"parse.insert.error","parse.insert.error.deal");
					notify.warnning(message);
				}
			}finally{
				baseDao.releaseCleanTableMap();
			}
		
			insertLog(tlog);
		}
		else if(recordCount==0){
			LOG.info(HcmLogger.packageMsg("no data or data format error!"));
			if(notify !=null){
				String message = "Document match Record is null.";
				message = ConvertUtil.convert2WarnStr(message,"parse.insert.error","parse.insert.error.deal");
				notify.warnning(message);
			}
		}
		
		// Also reached when every record was already flushed by a full batch; the DAO's table map
		// is still released.
		if(dometaDatasMap.get(dometa).size()==0){
			baseDao.releaseCleanTableMap();
		}
	}
	
	/*
	 *  检查该Dometa的parentFieldName是否为空,防止出现MetaData中parent_field_name没有被赋值.
	 *  如果该Dometa的parent_field_name为空,则将当前标签的父标签作为该Dometa的parent_field_name
	 * */
	private void checkParentField(String qName){
		// Called from isDometaBeginTag before matching; on an element named like the root, a
		// missing parent field name is taken from the enclosing tag so the match can succeed.
		String lastNotCloseTag =getLastNotCloseTag(notCloseTags.toString());
		if(dometa.getObjectName().equalsIgnoreCase(qName) &&
			(dometa.getParentFieldName()==null||"".equals(dometa.getParentFieldName())))
		{
			dometa.setParentFieldName(lastNotCloseTag);
		}		
	}
	
	 //判断qName是否对应Dometa的开始标签
	private boolean isDometaBeginTag(String qName){
		boolean isDometaBeginTag=false;
		String lastNotCloseTag =getLastNotCloseTag(notCloseTags.toString());	
		checkParentField(qName);
		// Example: open tags "<data><list>" and qName "emp" match a root with object name "emp"
		// and parent field name "list". Names compare ignoring case, parent names exactly.
		if(dometa.getObjectName().equalsIgnoreCase(qName)&&
				lastNotCloseTag.equals(dometa.getParentFieldName()) ){
			isDometaBeginTag=true;
		}
		return isDometaBeginTag;
	}
	
	//判断qName是否对应DometaList里面的子Dometa开始tag
	private Map<String,Object> isSubDometaBeginTag(String qName){
		Map<String,Object> returnMap =new HashMap<String,Object>();
		String lastNotCloseTag =getLastNotCloseTag(notCloseTags.toString());	
		Set<Dometa> dometaSet =dometaDatasMap.keySet();
		boolean isSubDometaBeginTag =false;
		for(Dometa dometaItem : dometaSet){
			// The root is skipped so only isDometaBeginTag matches it; the first sub-Dometa in the
			// map's iteration order that matches wins.
			if(dometaItem==dometa) continue;
			String objName = dometaItem.getObjectName();
			if(objName.equalsIgnoreCase(qName)&&				
					lastNotCloseTag.equals(dometaItem.getParentFieldName())){
				isSubDometaBeginTag=true;
				returnMap.put("dometaItem", dometaItem);
				break;
			}
		}
		returnMap.put("isSubDometaBeginTag", isSubDometaBeginTag);		
		return returnMap;
	}
	
	/**判断qName是否对应DometaList里面的子Dometa结束tag:
	 * 如果存在对应该subDometa,则认为qName为该subDometa的结束tag;
	 * @param qName
	 * @return
	 */
	private Map<String,Object> isSubDometaEndTag(String qName){
		Map<String,Object> returnMap =new HashMap<String,Object>();
		boolean isSubDometaEndTag =false;
		Set<Dometa> dometaSet =dometaDatasMap.keySet();
		// Drops the last open tag, which is qName itself, and reads the one before it, e.g.
		// "<data><list><emp>" gives "list"; with qName the only open tag the enclosing name is
		// empty.
		String tempStr = notCloseTags.substring(0,notCloseTags.lastIndexOf("<"));
		String preLastTag="";
		if(tempStr.length()>0){	
			preLastTag = getLastNotCloseTag(tempStr);//获取notCloseTags上倒数第二个标签
			tempStr = tempStr.substring(0, tempStr.lastIndexOf("<"));
		}		
		for(Dometa dometaItem : dometaSet){
			if(dometaItem==dometa) continue;
			if(dometaItem.getObjectName().equalsIgnoreCase(qName)&&				
					preLastTag.equals(dometaItem.getParentFieldName())){
				isSubDometaEndTag =true;
				returnMap.put("dometaItem", dometaItem);
				break;
			}
		}			
		returnMap.put("isSubDometaEndTag", isSubDometaEndTag);
		return returnMap;		
	}
	
	private Map<String,Object> isSubDometaFieldEndTag(String qName){
		
		
		Map<String,Object> returnMap =new HashMap<String,Object>();
		boolean isSubDometaFieldEndTag =false;
		Set<Dometa> dometaSet =dometaDatasMap.keySet();
		// Same trimming as isSubDometaEndTag, one level further, to build "grandparent,parent";
		// with open tags "<data><emp><name>" ending name this yields "data,emp".
		String tempStr = notCloseTags.substring(0,notCloseTags.lastIndexOf("<"));
		String preLastNotCloseTag="";
		if(tempStr.length()>0){
			preLastNotCloseTag = getLastNotCloseTag(tempStr);
			tempStr = tempStr.substring(0, tempStr.lastIndexOf("<"));
		}		
		String prepreLastTag = getLastNotCloseTag(tempStr);
		prepreLastTag=prepreLastTag+","+preLastNotCloseTag;//获取notClosetags的最后第二和第三个tag
		
		// A Dometa whose own end tag this is gets its open record added to its list if not already
		// there; otherwise look for its field named qName whose two enclosing tags equal
		// "parentFieldName,objectName".
		for(Dometa dometaItem : dometaSet){
			if(dometaItem.getObjectName().equalsIgnoreCase(qName)&&				
					preLastNotCloseTag.equals(dometaItem.getParentFieldName())){				
				List<Map<Field,String>> tableDataList=dometaDatasMap.get(dometaItem);
				Map<Field,String> subFieldData =currDometaDatas.get(dometaItem);
				if(!tableDataList.contains(subFieldData)){
					tableDataList.add(subFieldData);//保存子表字段数据
				}
				continue;
			}
			else{
				List<Field> fieldList = dometaItem.getFields();
				for(int i=0;i<fieldList.size();i++){
					Field fieldItem =fieldList.get(i);
					Dometa parentDometa = fieldItem.getDometa();
					// Fields of parent-dometa type are not filled from tag text.
					if(Field.FIELD_PARENTDOMETA.equals(fieldItem.getFieldType())) continue;
					String dometaParentName=(dometaItem.getParentFieldName()==null?"":dometaItem.getParentFieldName())+","+dometaItem.getObjectName();
					if(fieldItem==null||fieldItem.isSubDometaField()||!fieldItem.getName().equalsIgnoreCase(qName)
						||!prepreLastTag.equals(dometaParentName) ) continue;					
					String parentFieldName = dometa.getParentFieldName();//当前字表对象所在对象的parentfieldname
					parentFieldName=parentFieldName==null?"":parentFieldName;
					// A field of the root's object directly under the root's element is a root
					// field, so the flag stays false and endElement stores it in the root record.
					if(parentDometa.getObjectName().equals(dometa.getObjectName())
							&&prepreLastTag.equals(parentFieldName+","+dometa.getObjectName())){
						isSubDometaFieldEndTag= false;	//当当前字表字段对象相等与当前objectName相等,且parentFieldName+objName相等,则是当前的字表结束tag.					
					}
					else{
						isSubDometaFieldEndTag=true;				
					}
					// The break leaves only this Dometa's field loop; the outer loop goes on, so a
					// later Dometa that also matches replaces fieldItem.
					returnMap.put("fieldItem",fieldItem);
					break;					
				}				 
			}
		}
		returnMap.put("isSubDometaFieldEndTag", isSubDometaFieldEndTag);	
		return returnMap;
	}
	
	
	private boolean isDometaEndTag(String qName){
		boolean isDometaEndTag=false;
		// The root's end tag is recognised by name and enclosing tag, e.g. "</emp>" while the tag
		// before it on the stack is "list".
		String tempStr = notCloseTags.substring(0,notCloseTags.lastIndexOf("<"));		
		String preLastTag="";
		if(tempStr.length()>0)
			preLastTag = getLastNotCloseTag(tempStr);
		if(dometa.getObjectName().equalsIgnoreCase(qName)&&
				preLastTag.equals(dometa.getParentFieldName())){
			isDometaEndTag=true;
		}		
		return isDometaEndTag;
	}
	
	private String getLastNotCloseTag(String tagMapStr) {
		String lastTag="";	
		// Returns the name between the last "<" and last ">", e.g. "<data><list>" gives "list",
		// and an empty string for an empty stack.
		if(tagMapStr.length()>0&&tagMapStr.lastIndexOf(">")>0)
			lastTag=tagMapStr.substring(tagMapStr.lastIndexOf("<") + 1,
					tagMapStr.lastIndexOf(">"));		
		return lastTag;		
	}
	
	/**
	 * 設置子表對象中主鍵的值.
	 */
	private void setSubDometaIDFieldValue(){	
		// For every child record linked to a parent record, copies the parent's key values into
		// the child's fields of the same name.
		List<Field> idFields = null;
		for(Dometa dometaItem : sortDometaList){
			if(dometaItem ==dometa) continue;
			List<Map<Field,String>> tableDataList=dometaDatasMap.get(dometaItem);				
			for(Map<Field,String> dometaDataMap : tableDataList){
				if(sDataMapPData.containsKey(dometaDataMap)){
					Map<Field,String>  pdataMap=sDataMapPData.get(dometaDataMap);
					Dometa pDometa=null;
					// The parent Dometa comes from the first field in the parent record that
					// reports one; map iteration order decides which.
					for(Field field : pdataMap.keySet()){
						pDometa=field.getDometa();
						if(pDometa!=null) break;
					}
					if(pDometa==null||pdataMap==null) continue;//判断pDometa，pdataMap是否为空			
					// With a mapped table only the primary key fields are copied, otherwise every
					// field of the parent.
					if(pDometa.getMapTableName()!=null&&!"".equals(pDometa.getMapTableName())){//判断父表对象是否有映射表.
						idFields = pDometa.getPkFields();
					}else{
						idFields = pDometa.getFields();
					}
					sDataMapPData.remove(dometaDataMap);//作为键的记录先移出，写入父表字段后按新内容放回
					for(Field field : idFields){
						List<Field>  subFields = dometaItem.getFields();
						for(Field subField : subFields){
							if(field.getName().equals(subField.getName())){					
								// Example: a parent key field "empId" holding "17" sets the
								// child's field "empId" to "17"; key fields with no same-name
								// child field are skipped.
								dometaDataMap.put(subField, pdataMap.get(field));
								break;
							}					
						}
					}						
					sDataMapPData.put(dometaDataMap, pdataMap);
				}		
			}			
		}			
	}
}
