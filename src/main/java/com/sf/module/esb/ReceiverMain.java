/*
 * Runs one ESB request from the command line and prints the callback result. main reads JDBC
 * settings from configuration and copies six arguments into an InParam. createBiz wires a JdbcDAO
 * and a ConfigUtils into an HCMDefaultBizImpl. handle then either reprocesses on the calling
 * thread or runs a ProcessThread and waits for it, so main returns only after processing finishes.
 */
package com.sf.module.esb;

import com.sf.module.esb.biz.HCMDefaultBizImpl;
import com.sf.module.esb.biz.IDataTypeBiz;
import com.sf.module.esb.biz.INotify;
import com.sf.module.esb.biz.ProcessThread;
import com.sf.module.esb.dao.JdbcDAO;
import com.sf.module.esb.dto.InParam;
import com.sf.module.esb.util.ConfigUtils;
import com.sf.module.esb.util.HcmConst;
import com.sf.module.esb.util.ToolsUtils;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 启动类：代替SF的ESB监听程序，组装业务类，按命令行构造请求并打印回调结果
 * args: dataType fileName filePath timestamp tranMode isZip
 */
public class ReceiverMain {

	public static void main(String[] args) throws Exception {
		// With fewer than six arguments it prints usage and returns before any database setup;
		// arguments beyond the sixth are ignored.
		if (args.length < 6) {
			System.out.println("usage: dataType fileName filePath timestamp tranMode isZip");
			return;
		}
		DataSource dataSource = new DriverManagerDataSource(ToolsUtils.getConfig("jdbc.url"),
				ToolsUtils.getConfig("jdbc.username"), ToolsUtils.getConfig("jdbc.password"));
		InParam inp = new InParam();
		inp.setDataType(args[0]);
		inp.setFileName(args[1]);
		inp.setFilePath(args[2]);
		inp.setTimestamp(args[3]);
		inp.setTranMode(args[4]);
		inp.setIsZip(args[5]);
		handle(createBiz(dataSource), inp, new INotify() {
			public void success() {
				System.out.println("success");
			}

			public void warnning(String msg) {
				System.out.println("warning: " + msg);
			}
		});
	}

	public static HCMDefaultBizImpl createBiz(DataSource dataSource) {
		JdbcDAO dao = new JdbcDAO();
		dao.setDataSource(dataSource);
		HCMDefaultBizImpl biz = new HCMDefaultBizImpl();
		biz.setBaseDao(dao);
		biz.setConf(new ConfigUtils());
		return biz;
	}

	public static void handle(IDataTypeBiz biz, InParam inp, INotify inot) throws InterruptedException {
		// Only the reprocess constant takes this path; a null or any other mode goes to the thread
		// branch.
		if (HcmConst.TRANMODE_REPROCESS.equals(inp.getTranMode())) {
			biz.bigFileServiceReProcess(inp, inot);
		} else {
			ProcessThread thread = new ProcessThread(biz, inp, inot);
			thread.start();
			// join blocks until the worker ends, and throws InterruptedException if the waiting
			// thread is interrupted.
			thread.join();
		}
	}
}
