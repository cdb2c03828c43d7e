/*
 * Downloads a data type's files over SFTP, parses each XML file with a SAX handler chosen from the
 * type's Dometa definitions, stores the rows through the DAO, then writes a transaction log and
 * notifies the caller. doQuery and doExecption add timing and delegate to doReceive. doResend
 * flattens and orders the files before the same processing. The DAO is initialised with the Dometa
 * list before doFileProcess, and its connection is closed and released in finally. When
 * doFileProcess uses a thread pool, handleFile, insertLog and the shared DAO run on worker
 * threads.
 */
package com.sf.module.esb.biz;

import com.sf.module.esb.dao.IBaseDao;
import com.sf.module.esb.domain.Dometa;
import com.sf.module.esb.dto.InParam;
import com.sf.module.esb.dto.TransactionLog;
import com.sf.module.esb.util.ConfigUtils;
import com.sf.module.esb.util.ConvertUtil;
import com.sf.module.esb.util.HcmConst;
import com.sf.module.esb.util.HcmLogger;
import com.sf.module.esb.util.SftpTools;
import com.sf.module.esb.util.ToolsUtils;
import com.sf.module.esb.xmlHandler.ParseCompositeStructureHandler;
import com.sf.module.esb.xmlHandler.ParseDictHandler;
import com.sf.module.esb.xmlHandler.ParseSingleStructureHandler;
import com.sf.sftp.core.exception.SfSftpESBHostConnectionException;
import com.sf.sftp.core.exception.SfSftpLoadESBInfoPropertiesException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 默认业务实现类
 */
public class HCMDefaultBizImpl implements IDataTypeBiz {
	private static final Logger LOG = Logger
			.getLogger(HCMDefaultBizImpl.class.getName());
	/**
	 * A single DAO instance serves init, row writes, log inserts and cleanup, including calls made
	 * from worker threads in doFileProcess.
	 */
	private IBaseDao baseDao;
	private ConfigUtils conf;

	public void doExecption(InParam inParam, INotify inot) {
		LOG.info(HcmLogger.packageMsg("doExecption begin"));
		long startTime = System.currentTimeMillis();

		doReceive(inParam, inot);

		long endTime = System.currentTimeMillis();
		LOG.info(HcmLogger.packageMsg("doExecption end......exec time :"
				+ (endTime - startTime)));
	}

	public void doQuery(InParam inParam, INotify inot) {
		LOG.info(HcmLogger.packageMsg("doQuery begin"));
		long startTime = System.currentTimeMillis();

		doReceive(inParam, inot);

		long endTime = System.currentTimeMillis();
		LOG.info(HcmLogger.packageMsg("doQuery end......exec time :"+ (endTime - startTime)));
	}

	/**
	 * 接口下数
	 */
	public void doReceive(InParam inParam, INotify inot) {
		LOG.info(HcmLogger.packageMsg("doReceive begin"));
		long startTime = System.currentTimeMillis();

		// 更新配置文件
		List<Dometa> dometas = conf.getDometa(inParam, inot);
		// The Dometas are fetched before the try so that finally can release them even when the
		// download throws.
		try {
			// 下载文件
			List<File> filelist = SftpTools.downFile(inParam);
			// An empty or null download skips baseDao.init. It writes a FAIL log and sends a
			// warning, and finally still calls closeConnection and release.
			if (filelist != null && filelist.size() > 0) {
				// 初始化数据库操作对象
				baseDao.init(dometas);

				// 数据入库 , 解析xml 第一层是目录，里面还有最底层的xml报文 or 解析xml
				doFileProcess(filelist, inParam, inot);

				// 返回结果
				TransactionLog log = new TransactionLog();
				log.setLogType(TransactionLog.LOGTYPE_LOGFORALLSUCC);

				// Whether success is sent depends only on the boolean that baseDao.insertLog
				// returns for this all-success entry.
				boolean isAllSuccess = insertLog(inParam, log);
				if (isAllSuccess && inot != null) {
					inot.success();
				}
			}
			else {
				TransactionLog log = new TransactionLog();
				String message = "no files had bean downloaded!";
				log.setException(message);
				log.setStatus("FAIL");
				insertLog(inParam, log);
				
				if(inot != null){
					inot.warnning(inParam.getDataType() + "下载 sftp文件 异常，没有文件被下载！");
				}
			}
		} catch (Exception e) {
			// A null message becomes empty, so the contains check and the concatenations below
			// never see null.
			String message = (e.getMessage() == null) ? "" : e.getMessage();
			LOG.info(HcmLogger.packageMsg("exception：" + message));
			e.printStackTrace();
			
			// A download error is rewritten into warning text with its error and handling keys.
			// The rewritten text is also what later warnings and the FAIL log carry.
			if(message != null && message.contains("SftpClient downLoad  Error")){
				message = ConvertUtil.convert2WarnStr(
						"SftpClient downLoad  Error:" + message,
						"download.error","download.error.deal");
				
				if (inot != null) {
					inot.warnning(message);
				}
			}

			// These type-specific warnings are separate from the download check above, so one
			// exception can produce two warnings.
			if (e instanceof SfSftpESBHostConnectionException) {
				if (inot != null) {
					inot.warnning("SftpESBHost连接异常：" + message);
				}
			} else if (e instanceof SfSftpLoadESBInfoPropertiesException) {
				if (inot != null) {
					inot.warnning("加载 ESBInfoProperties 异常，请检查esb.properties.path的路径配置："
							+ message);
				}
			}

			TransactionLog log = new TransactionLog();
			log.setException(message);
			log.setStatus("FAIL");
			insertLog(inParam, log);
		} finally {
			// 关闭数据库
			baseDao.closeConnection();

			// 释放配置文件
			baseDao.release(dometas);

		}

		long endTime = System.currentTimeMillis();
		LOG.info(HcmLogger.packageMsg("doReceive end......exec time :"
				+ (endTime - startTime)));

	}

	/**
	 * 重发
	 */
	public void doResend(InParam inParam, INotify inot) {
		LOG.info(HcmLogger.packageMsg("doResend begin"));

		// 更新配置文件
		List<Dometa> dometas = conf.getDometa(inParam, inot);
		try {

			List<File> filelist = SftpTools.downFile(inParam);
			// Unlike doReceive, an empty download writes no log and sends no notice.
			if (filelist != null && filelist.size() > 0) {

				// 按压缩包的名称排序
				Comparator<File> comparator = new Comparator<File>() {
					@Override
					public int compare(File f1, File f2) {
						return f1.getName().compareToIgnoreCase(f2.getName());
					}
				};
				Collections.sort(filelist, comparator);

				// 解压后的文件名进行排序
				Long[] lfNames = null;
				Map<Long, File> fileMap = new HashMap<Long, File>();
				int idx = 0;
				List<File> newFileList = new ArrayList<File>();
				for (File file : filelist) {
					if (file.isDirectory()) {
						File[] empfiles = file.listFiles();
						if (empfiles != null && empfiles.length > 0) {
							// Each directory's entries are keyed by the number before the first
							// dot and sorted numerically. For example, "3.xml" and "20.xml" give 3
							// then 20, while a name sort would put "20.xml" first. A name with no
							// dot or a non-numeric prefix throws and ends the resend in the catch
							// block.
							lfNames = new Long[empfiles.length];
							idx = 0;
							for (File empfile : empfiles) {
								String fName = empfile.getName().substring(0,
										empfile.getName().indexOf("."));
								lfNames[idx] = Long.parseLong(fName);
								// Two entries with the same number keep only the one put last, and
								// that file is added once for each duplicate.
								fileMap.put(lfNames[idx], empfile);
								idx++;
							}
							Arrays.sort(lfNames);

							for (int i = 0; i < lfNames.length; i++) {
								newFileList.add(fileMap.get(lfNames[i]));
							}
						}
					} else {
						newFileList.add(file);
					}
				}

				if (newFileList != null && newFileList.size() > 0) {
					// 初始化数据库操作对象
					baseDao.init(dometas);

					// 数据入库 , 解析xml 第一层是目录，里面还有最底层的xml报文 or 解析xml
					doFileProcess(newFileList, inParam, inot);

					// 返回结果
					TransactionLog log = new TransactionLog();
					log.setLogType(TransactionLog.LOGTYPE_LOGFORALLSUCC);

					boolean isAllSuccess = insertLog(inParam, log);
					if (isAllSuccess && inot != null) {
						inot.success();
					}

					// handleFile already deletes a file after a parse that threw nothing, so this
					// pass mostly removes files whose parse failed. The downloaded directories are
					// not deleted here.
					for (File file : newFileList) {
						file.delete();
					}
				}
			}

		} catch (Exception e) {
			// Unlike doReceive, the message may stay null here and there is no properties-load
			// warning.
			String message = e.getMessage();

			if(message != null && message.contains("SftpClient downLoad  Error")){
				message = ConvertUtil.convert2WarnStr(
						"SftpClient downLoad  Error:" + message,
						"download.error","download.error.deal");
				if (inot != null) {
					inot.warnning(message);
				}
			}
			if (e instanceof SfSftpESBHostConnectionException) {
				if (inot != null) {
					inot.warnning("SftpESBHost连接异常：" + message);
				}
			}

			TransactionLog log = new TransactionLog();
			log.setException(message);
			log.setStatus("FAIL");
			insertLog(inParam, log);
		} finally {
			// 关闭数据库
			baseDao.closeConnection();

			// 释放配置文件
			baseDao.release(dometas);
		}

	}

	/**
	 * Only the first Dometa decides the handler. Dictionary types get the whole list, while
	 * composite and single types get just that first entry. An empty list throws from get(0).
	 */
	private DefaultHandler createHandler(InParam inp, String fileName,
			INotify inot, List<Dometa> dometas) {
		DefaultHandler handler = null;
		// 解析到的一对多类型定义
		Dometa dometa = dometas.get(0);

		// 字典结构
		if (dometa.isDict()) {
			handler = new ParseDictHandler(baseDao, dometas, fileName, inot);
		}
		// 有从结构的处理方式
		else if (dometa.isCompositeStructure()) {
			handler = new ParseCompositeStructureHandler(baseDao, dometa,
					fileName, inot);
		}
		// 单结构
		else {
			handler = new ParseSingleStructureHandler(baseDao, dometa,
					fileName, inot);
		}

		return handler;
	}

	/**
	 * 业务 单个文件做处理 调解析类
	 */
	private void handleFile(File empfile, InParam inp, INotify inot,
			List<Dometa> dometas) {

		InputStream is = null;
		// The caught exception is kept so that the log and warning are issued once, after the
		// stream is closed.
		Exception failure = null;
		try {
			is = new FileInputStream(empfile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			// An unopenable file returns here. finally skips the close, and no failure log is
			// written because failure is still null.
			if (is == null) {
				return;
			}
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// 禁止解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();

			// 根据配置文件中dataType 找到对应的实现处理类
			String dometaName = ToolsUtils.getConfig("dataType."
					+ inp.getDataType());
			// Without a dataType.<type> setting, nothing is parsed, but the file is still deleted
			// below.
			if (dometaName != null && !"".equals(dometaName)) {

				DefaultHandler handler = createHandler(inp, empfile.getName(),
						inot, dometas);
				parser.parse(is, handler);
			}

			// 处理完后删除目录记录
			empfile.delete();
		} catch (SAXException e) {
			// Reaching any catch skips the delete above, so the failed file stays on disk.
			failure = e;
			String errorMsg = e.getMessage();
			if(errorMsg.contains("Content is not allowed in prolog")){
				LOG.info(HcmLogger.packageMsg("parse download files error,please check these files are xml file or file content whether have special characters! "));				
			}
			
			e.printStackTrace();
		} catch (IOException e) {
			failure = e;
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			failure = e;
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// 文件解析或读取失败：记录失败日志并告警，本次请求不再视为全部成功
		if (failure != null) {
			// Each failed file writes its own FAIL entry. Under the pool this runs on a worker
			// thread.
			String message = "parse file " + empfile.getName() + " error：" + failure.getMessage();
			TransactionLog log = new TransactionLog();
			log.setException(message);
			log.setStatus("FAIL");
			insertLog(inp, log);
			if (inot != null) {
				inot.warnning(ConvertUtil.convert2WarnStr(message, "data.badformat.error", "data.badformat.error.deal"));
			}
		}

	}

	/**
	 * 文件处理
	 */
	private void doFileProcess(List<File> filelist, final InParam inp,
			final INotify inot) throws Exception {
		LOG.info(HcmLogger.packageMsg("doFileProcess begin"));

		if (filelist == null || filelist.size() <= 0) {
			return;
		}

		// 数据保存方式
		String saveType = ToolsUtils.getConfig("receive.saveType");

		// 更新配置文件
		final List<Dometa> dometas = conf.getDometa(inp, inot);
		// 解析配置对象，并不对数据校验，父表类型和子表类型
		boolean isDict = false;
		// nThreads takes the first positive thread count found across the Dometas, and isDict ends
		// up as the value of the last Dometa in the list.
		int nThreads = 0;
		if (dometas != null && dometas.size() > 0) {
			// 遍历dometa 解析到的子表类型dometa 补充到dometas
			List<Dometa> subdometas = new ArrayList<Dometa>();
			for (Dometa dometa : dometas) {
				isDict = dometa.isDict();
				subdometas.addAll(Dometa.getAllDometas(dometa));
				if (nThreads == 0 && dometa.getThreads() > 0) {
					nThreads = dometa.getThreads();
				}
			}
			// Sub-type Dometas are appended to the same list, after the parents. Checks, handlers
			// and mergeData then see them, and get(0) in createHandler still sees the first
			// parent.
			dometas.addAll(subdometas);
		}

		// 检验dometa与数据库
		if ("merge".equals(saveType)) {
			baseDao.checkTempTable(dometas);
		}
		baseDao.checkDataBaseType(dometas);

		// Zero means no thread count was configured. It becomes 1, which forces inline handling.
		nThreads = (nThreads == 0) ? 1 : nThreads;
		ExecutorService threadPool = null;
		// The pool is created only when the post type is not ALL, the type is not a dictionary and
		// more than one thread is set. The loop's inline test is the exact negation of this, so
		// execute is never called on a null pool.
		if (!"ALL".equals(inp.getPostType()) && !isDict && nThreads > 1) {
			threadPool = Executors.newFixedThreadPool(nThreads);
		}

		// 第一层是目录，里面还有最底层的xml报文
		for (final File file : filelist) {
			if (file != null && file.isDirectory()) {

				File[] empfiles = file.listFiles();
				// Empty or unreadable directories are skipped without a log.
				if (empfiles == null || empfiles.length == 0)
					continue;

				for (final File empfile : empfiles) {

					if ("ALL".equals(inp.getPostType()) || isDict
							|| nThreads <= 1) {
						handleFile(empfile, inp, inot, dometas);
						LOG.info(HcmLogger.packageMsg("dataType "
								+ inp.getDataType() + " sync end a file"));
					} else {
						Runnable run = new Runnable() {
							public void run() {
								handleFile(empfile, inp, inot, dometas);
								LOG.info(HcmLogger.packageMsg("dataType "
										+ inp.getDataType() + " sync end a file"));
							}
						};
						threadPool.execute(run);
					}
				}
			}
			// 只有报文调用
			else if (file != null && file.isFile()) {
				if ("ALL".equals(inp.getPostType()) || isDict || nThreads <= 1) {
					handleFile(file, inp, inot, dometas);
					LOG.info(HcmLogger.packageMsg("dataType "
							+ inp.getDataType() + " sync end a file"));
				} else {
					Runnable run = new Runnable() {
						public void run() {
							handleFile(file, inp, inot, dometas);
							LOG.info(HcmLogger
									.packageMsg("dataType "
											+ inp.getDataType()
											+ " sync end a file"));
						}
					};
					threadPool.execute(run);
				}
			}
		}
		if (threadPool != null) {
			threadPool.shutdown();
			// The method yields until every submitted file finishes, so mergeData runs only after
			// all workers have written.
			while (!threadPool.isTerminated()) {
				Thread.yield();
			}
		}

		if ("merge".equals(saveType)) {
			baseDao.mergeData(dometas);
		}
	}

	/**
	 * Fills the log from the request and inserts it. If the log carries exception text, that text
	 * is also stored against the request. Exceptions are printed and swallowed, and false is
	 * returned if the insert itself throws.
	 */
	private boolean insertLog(InParam inParam, TransactionLog log) {
		boolean isAllSuccess = false;
		try {
			log.setFileName(inParam.getFileName());
			log.setFilePath(inParam.getFilePath());
			log.setTranmode(inParam.getTranMode());
			log.setDataType(inParam.getDataType());
			log.setTimeStamp(inParam.getTimestamp());
			log.setIsZip(inParam.getIsZip());
			log.setMd5(inParam.getMd5());
			isAllSuccess = baseDao.insertLog(log);
			
			if(log.getException() != null && !"".equals(log.getException())) {
				baseDao.updateTransactionLogException(inParam, log.getException());
			}
		} catch (Exception e) {
			LOG.info(HcmLogger.packageMsg("insert TransactionLog Exception......."));
			e.printStackTrace();
		}
		return isAllSuccess;
	}

	
	public IBaseDao getBaseDao() {
		return baseDao;
	}

	public void setBaseDao(IBaseDao baseDao) {
		this.baseDao = baseDao;
	}

	public ConfigUtils getConf() {
		return conf;
	}

	public void setConf(ConfigUtils conf) {
		this.conf = conf;
	}

	/**
	 * Replays each logged request found for inParam through doReceive. Each replay uses reprocess
	 * mode and a timestamp of the current time in yyyyMMddHHmmss form.
	 */
	@Override
	public void bigFileServiceReProcess(InParam inParam, INotify inot) {
		if(inParam == null){
			return;
		}
		
		List<TransactionLog> serviceLogs = baseDao.getTransactionLogsFromThis(inParam);
		if(serviceLogs == null || serviceLogs.size() == 0){
			LOG.info(HcmLogger.packageMsg("no big file service request logs found!"));
			return;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		for(TransactionLog transactionLog : serviceLogs){
			InParam inp = new InParam();
			inp.setFileName(transactionLog.getFileName());
			inp.setFilePath(transactionLog.getFilePath());
			inp.setDataType(transactionLog.getDataType());
			inp.setIsZip(transactionLog.getIsZip());
			inp.setMd5(transactionLog.getMd5());
			inp.setTranMode(HcmConst.TRANMODE_REPROCESS);
			String timestamp = sdf.format(new Date());	
			inp.setTimestamp(timestamp);
			doReceive(inp,inot);
		}
		
		// The flag is set once, after every replay has returned, whatever the replays recorded in
		// their logs.
		baseDao.updateTransactionLogReProcessFlag(inParam,"Y");
		
	}
}
