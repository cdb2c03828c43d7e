package com.sf.module.esb;

import com.sf.module.esb.biz.HCMDefaultBizImpl;
import com.sf.module.esb.biz.INotify;
import com.sf.module.esb.dto.InParam;
import com.sf.module.esb.stub.EsbSftpServer;
import com.sf.module.esb.util.ConfigUtils;
import com.sf.module.esb.util.ToolsUtils;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * One fixture for all tests: in-memory H2 with schema.sql and the TO_NUMBER script, the SFTP stand-in in-process
 * on a free port serving a temporary folder, and the biz as the start joins it.
 */
public abstract class EsbTestSupport {
	/**
	 * Each request takes the next value from this seed, so log rows of one request can be picked
	 * out by TIMESTAMP alone; the first request gets the seed plus one.
	 */
	private static final AtomicLong TIMESTAMP = new AtomicLong(20261210000000L);
	protected static Path served;
	protected static String esbInfoPath;
	protected static DataSource dataSource;
	protected static HCMDefaultBizImpl biz;

	@BeforeAll
	static synchronized void startFixture() throws Exception {
		if (biz != null) {
			return;
		}
		// Both download settings point into target, so downloaded files stay inside the build
		// folder.
		ToolsUtils.getPropertiesConfigFile().setProperty("esb.download_path_unix", "target/test-download");
		ToolsUtils.getPropertiesConfigFile().setProperty("esb.download_path", "target/test-download");
		served = Files.createTempDirectory("sftp-root");
		// Port 0 lets the system pick a free port; the port actually bound is read back with
		// getPort for the properties file.
		SshServer server = EsbSftpServer.start("127.0.0.1", 0, "esb", "esb", served);
		Path esbInfo = Paths.get("target/test-esbinfo.properties").toAbsolutePath();
		// These are the sftp.* keys the client reads host, port, user and password from.
		Files.writeString(esbInfo, "sftp.host=127.0.0.1\nsftp.port=" + server.getPort() + "\nsftp.user=esb\nsftp.password=esb\n");
		esbInfoPath = esbInfo.toString();
		// requests carry it; reprocess and upload read the setting
		ToolsUtils.getPropertiesConfigFile().setProperty("esb.properties.path", esbInfoPath);
		// DriverManagerDataSource opens a new connection on every call, and DB_CLOSE_DELAY=-1
		// keeps the in-memory database alive while no connection is open; without it each call
		// would find an empty database.
		dataSource = new DriverManagerDataSource("jdbc:h2:mem:esb;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "");
		update("RUNSCRIPT FROM 'classpath:/schema.sql'");
		update("RUNSCRIPT FROM 'classpath:/h2-to_number.sql'");
		biz = ReceiverMain.createBiz(dataSource);
		biz.getConf().setDometaFilePath(ConfigUtils.class.getResource("/dometa.xml").getPath());
	}

	/** a request for files in the served folder dir, with a timestamp of its own */
	protected static InParam request(String dataType, String fileName, String dir, String tranMode, String isZip) {
		InParam inp = new InParam();
		inp.setDataType(dataType);
		inp.setFileName(fileName);
		// The served folder is the SFTP root, so "/" + dir names dir directly under it.
		inp.setFilePath("/" + dir);
		// incrementAndGet is atomic, so requests built on different threads still get distinct
		// timestamps.
		inp.setTimestamp(String.valueOf(TIMESTAMP.incrementAndGet()));
		inp.setTranMode(tranMode);
		inp.setIsZip(isZip);
		inp.setEsbInfoPropPath(esbInfoPath);
		return inp;
	}

	/** hands the request to the start's path and returns what INotify heard: "success" or each warning */
	protected static List<String> run(InParam inp) throws Exception {
		return run(biz, inp);
	}

	protected static List<String> run(HCMDefaultBizImpl biz, InParam inp) throws Exception {
		// Synchronized so the list stays consistent if the callbacks come from several threads.
		List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		ReceiverMain.handle(biz, inp, new INotify() {
			public void success() {
				heard.add("success");
			}

			public void warnning(String msg) {
				heard.add(msg);
			}
		});
		return heard;
	}

	protected static Path put(String dir, String name, String content) throws Exception {
		// createDirectories does nothing when the folder exists, so several files can share one
		// dir; writeString overwrites a file of the same name.
		Path file = Files.createDirectories(served.resolve(dir)).resolve(name);
		Files.writeString(file, content);
		return file;
	}

	/** a zip in the served folder dir holding the named entries: name, content, name, content... */
	protected static void putZip(String dir, String zipName, String... entries) throws Exception {
		try (OutputStream out = Files.newOutputStream(Files.createDirectories(served.resolve(dir)).resolve(zipName));
				ZipOutputStream zip = new ZipOutputStream(out)) {
			// Entries alternate name and content; an odd count throws
			// ArrayIndexOutOfBoundsException on the last name.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
	}

	/** an XML document of the given records under a DATA root */
	protected static String xml(String... records) {
		// Records are joined without a separator and values are not escaped, so a value holding <
		// or & yields a document that is not well formed.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DATA>" + String.join("", records) + "</DATA>";
	}

	/** a record: tag, then field name and value pairs */
	protected static String record(String tag, String... fields) {
		StringBuilder sb = new StringBuilder("<" + tag + ">");
		// Same name and value pairing as putZip: an odd count throws on the last name.
		for (int i = 0; i < fields.length; i += 2) {
			sb.append("<").append(fields[i]).append(">").append(fields[i + 1]).append("</").append(fields[i]).append(">");
		}
		return sb.append("</").append(tag).append(">").toString();
	}

	/** each row's columns joined with | */
	protected static List<String> rows(String sql, String... params) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					List<String> cols = new ArrayList<String>();
					// Every column is read with getString, so numbers come back as text, e.g.
					// count(*) gives "8", and SQL null shows as "null" in the joined row.
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						cols.add(rs.getString(i));
					}
					rows.add(String.join("|", cols));
				}
			}
		}
		return rows;
	}

	/**
	 * execute rather than executeUpdate, so RUNSCRIPT goes through too; every parameter is bound
	 * as a string.
	 */
	protected static void update(String sql, String... params) throws Exception {
		try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ps.execute();
		}
	}
}
