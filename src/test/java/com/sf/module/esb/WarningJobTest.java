/*
 * Checks the warnings that reach INotify and the transaction log when a request goes wrong. The
 * cases are an unknown data type, a pattern that matches no file, a document without a matching
 * record or one that is not well formed, a value the table rejects, and a dometa file without an
 * id field.
 */
package com.sf.module.esb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sf.module.esb.biz.HCMDefaultBizImpl;
import com.sf.module.esb.dto.InParam;

import java.util.List;

import org.junit.jupiter.api.Test;

class WarningJobTest extends EsbTestSupport {

	@Test
	void dataTypeNotReceivedIsWarnedWithTheMessageText() throws Exception {
		List<String> heard = run(request("HR_UNKNOWN", "HR_EMP_R1.xml", "recv", "0", "false"));

		assertEquals(1, heard.size());
		assertTrue(heard.get(0).contains("The dataType of the request is not one this module receives."), heard.get(0));
	}

	@Test
	void fileNameMatchingNothingIsWarnedAndLoggedAsFail() throws Exception {
		InParam inp = request("HR_EMP", "HR_EMP_NONE_*.xml", "warn", "0", "false");

		assertEquals(List.of("HR_EMP下载 sftp文件 异常，没有文件被下载！"), run(inp));
		// The log keeps an English reason in EXCEPTION_STACKTRACE, while the warning heard by
		// INotify is the Chinese text above.
		assertEquals(List.of("FAIL|no files had bean downloaded!"),
				rows("select STATUS, EXCEPTION_STACKTRACE from TRANSACTION_LOG where TIMESTAMP=?", inp.getTimestamp()));
	}

	@Test
	void documentWithoutARecordOfTheDometaIsWarned() throws Exception {
		// The file parses, but its only record is OTHER, so the EMP dometa finds nothing to read.
		put("warn", "HR_EMP_EMPTY.xml", xml(record("OTHER", "EMP_NO", "X1")));

		List<String> heard = run(request("HR_EMP", "HR_EMP_EMPTY.xml", "warn", "0", "false"));
		assertTrue(heard.get(0).startsWith("Document match Record is null."), heard.get(0));
		assertTrue(heard.get(0).contains("The file holds no record of the dometa"), heard.get(0));

		// EMP is closed by EMPX, so parsing fails; exactly one warning is heard, and the file gets
		// a single FAIL row.
		put("warn", "HR_EMP_BROKEN.xml", "<DATA><EMP><EMP_NO>X2</EMP_NO></EMPX></DATA>");
		InParam inp = request("HR_EMP", "HR_EMP_BROKEN.xml", "warn", "0", "false");
		heard = run(inp);
		assertEquals(1, heard.size(), heard.toString());
		assertTrue(heard.get(0).contains("or is not well formed"), heard.get(0));
		assertEquals(List.of("HR_EMP_BROKEN.xml|FAIL"), rows("select FILENAME, STATUS from TRANSACTION_LOG where TIMESTAMP=?", inp.getTimestamp()));
	}

	@Test
	void badValueRollsTheFileBackWarnsAndLogsItsSqlAsFail() throws Exception {
		// BAD1 is valid, but abc in SALARY is rejected, and the whole file is rolled back, so
		// neither row remains.
		put("warn", "HR_EMP_BAD.xml", xml(record("EMP", "EMP_NO", "BAD1", "SALARY", "100"), record("EMP", "EMP_NO", "BAD2", "SALARY", "abc")));
		InParam inp = request("HR_EMP", "HR_EMP_BAD.xml", "warn", "0", "false");

		List<String> heard = run(inp);
		assertEquals(1, heard.size());
		assertTrue(heard.get(0).contains("The data of the file could not be written to the database."), heard.get(0));
		assertEquals(List.of(), rows("select EMP_NO from HCM_EMP where EMP_NO like 'BAD%'"));
		List<String> log = rows("select STATUS, CALLBACKSQL from TRANSACTION_LOG where TIMESTAMP=?", inp.getTimestamp());
		assertEquals(1, log.size());
		// The logged CALLBACKSQL is a DELETE FROM HCM_EMP that names BAD2, the record that failed.
		assertTrue(log.get(0).startsWith("FAIL|DELETE FROM HCM_EMP") && log.get(0).contains("'BAD2'"), log.get(0));

		// the failed file of a zip is logged under its own name: the request is still not all-success
		putZip("warn", "HR_EMP_BAD.zip", "1.xml", xml(record("EMP", "EMP_NO", "BAD3", "SALARY", "abc")));
		inp = request("HR_EMP", "HR_EMP_BAD.zip", "warn", "0", "true");
		heard = run(inp);
		assertEquals(1, heard.size(), heard.toString());
		assertEquals(List.of("1.xml|FAIL"), rows("select FILENAME, STATUS from TRANSACTION_LOG where TIMESTAMP=?", inp.getTimestamp()));
	}

	@Test
	void dometaWithoutIdFieldIsWarned() throws Exception {
		// A separate biz loads the dometa file that lacks an id field, so the fixture's shared biz
		// keeps its own configuration.
		HCMDefaultBizImpl noIdBiz = ReceiverMain.createBiz(dataSource);
		noIdBiz.getConf().setDometaFilePath(getClass().getResource("/noid-dometa.xml").getPath());

		List<String> heard = run(noIdBiz, request("HR_EMP", "HR_EMP_NONE_*.xml", "warn", "0", "false"));
		assertTrue(heard.get(0).contains("a dometa must have id field(s),but dometa \"EMP\""), heard.get(0));
		assertTrue(heard.get(0).contains("A dometa has no id field."), heard.get(0));
		// When asked directly, a dometa set rejected for lacking an id field gives an empty list.
		assertEquals(List.of(), noIdBiz.getConf().getDometa(request("HR_EMP", "HR_EMP_NONE_*.xml", "warn", "0", "false"), null));
	}
}
