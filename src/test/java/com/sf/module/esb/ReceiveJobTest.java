/*
 * Runs receive requests end to end through ReceiverMain.handle. A plain XML file and then a zipped
 * one are fetched from the served folder, their EMP records must land in HCM_EMP, and the
 * transaction log gets one row per file plus a request-wide ALL row. A second test checks that the
 * dometas built for one request still point at that request's InParam after another thread
 * configures a request of the same data type.
 */
package com.sf.module.esb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sf.module.esb.domain.Dometa;

import com.sf.module.esb.dto.InParam;

import java.util.List;

import org.junit.jupiter.api.Test;

class ReceiveJobTest extends EsbTestSupport {

	/**
	 * Sorting by STATUS descending puts the per-file SUCC row ahead of the request's ALL row.
	 */
	private static final String LOG_OF = "select FILENAME, STATUS from TRANSACTION_LOG where TIMESTAMP=? order by STATUS desc";

	@Test
	void receivesTheRecordsOfAnXmlFileAndOfAZip() throws Exception {
		put("recv", "HR_EMP_R1.xml", xml(record("EMP", "EMP_NO", "R1", "EMP_NAME", "Zhang San"),
				record("EMP", "EMP_NO", "R2", "EMP_NAME", "Li Si")));
		InParam inp = request("HR_EMP", "HR_EMP_R1.xml", "recv", "0", "false");

		assertEquals(List.of("success"), run(inp));
		assertEquals(List.of("R1|Zhang San", "R2|Li Si"),
				rows("select EMP_NO, EMP_NAME from HCM_EMP where EMP_NO like 'R%' order by EMP_NO"));
		assertEquals(List.of("HR_EMP_R1.xml|SUCC", "HR_EMP_R1.xml|ALL"), rows(LOG_OF, inp.getTimestamp()));

		putZip("recv", "HR_EMP_R2.zip", "1.xml", xml(record("EMP", "EMP_NO", "R3", "EMP_NAME", "Wang Wu"),
				record("EMP", "EMP_NO", "R4", "EMP_NAME", "Zhao Liu")));
		inp = request("HR_EMP", "HR_EMP_R2.zip", "recv", "0", "true");

		assertEquals(List.of("success"), run(inp));
		assertEquals(List.of("R3|Wang Wu", "R4|Zhao Liu"),
				rows("select EMP_NO, EMP_NAME from HCM_EMP where EMP_NO in ('R3', 'R4') order by EMP_NO"));
		// For a zip, the per-file row takes the entry's name, 1.xml, while the ALL row keeps the
		// zip's own name.
		assertEquals(List.of("1.xml|SUCC", "HR_EMP_R2.zip|ALL"), rows(LOG_OF, inp.getTimestamp()));
	}

	@Test
	void aRequestKeepsItsOwnParametersWhenAnotherOfItsDataTypeStarts() throws Exception {
		InParam first = request("HR_EMP", "HR_EMP_A.xml", "recv", "0", "false");
		List<Dometa> dometas = biz.getConf().getDometa(first, null);
		Thread other = new Thread(() -> biz.getConf().getDometa(request("HR_EMP", "HR_EMP_B.xml", "recv", "0", "false"), null));
		other.start();
		other.join();

		assertSame(first, dometas.get(0).getInp());
	}
}
