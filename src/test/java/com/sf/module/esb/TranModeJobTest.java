/*
 * Checks how a request's tranMode steers the receive path: mode 1 over several zips, modes 2 and 3
 * plus an unlisted 7, and mode 4, which reruns requests already logged as received.
 */
package com.sf.module.esb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sf.module.esb.dto.InParam;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TranModeJobTest extends EsbTestSupport {

	@Test
	void resendHandlesTheZipsInNameOrderAndTheirFilesInNumericOrder() throws Exception {
		List<String> entries = new ArrayList<String>();
		for (int i = 1; i <= 12; i++) {
			entries.add(i + ".xml");
			// All twelve entries rewrite RS1 and RS2, so RS1's final name shows which entry ran
			// last. Numeric order ends at 12.xml, whereas name order would end at 9.xml.
			entries.add(xml(record("EMP", "EMP_NO", "RS1", "EMP_NAME", "Name" + i), record("EMP", "EMP_NO", "RS2", "EMP_NAME", "Zip1")));
		}
		putZip("resend", "HR_EMP_RS_01.zip", entries.toArray(new String[0]));
		putZip("resend", "HR_EMP_RS_02.zip", "1.xml", xml(record("EMP", "EMP_NO", "RS2", "EMP_NAME", "Zip2")));

		assertEquals(List.of("success"), run(request("HR_EMP", "HR_EMP_RS_*.zip", "resend", "1", "true")));
		// RS2 ends as Zip2, so HR_EMP_RS_02.zip was handled after HR_EMP_RS_01.zip.
		assertEquals(List.of("RS1|Name12", "RS2|Zip2"),
				rows("select EMP_NO, EMP_NAME from HCM_EMP where EMP_NO like 'RS%' order by EMP_NO"));
	}

	@Test
	void queryExceptionAndUnknownModesReceiveAndLogUnderTheirOwnMode() throws Exception {
		// Each pair holds the requested mode and the TRANMODE expected in the log: 2 and 3 are
		// logged as given, and 7 is logged as 0.
		for (String[] mode : new String[][] { { "2", "2" }, { "3", "3" }, { "7", "0" } }) {
			put("modes", "HR_EMP_M" + mode[0] + ".xml", xml(record("EMP", "EMP_NO", "M" + mode[0], "EMP_NAME", "Mode" + mode[0])));
			InParam inp = request("HR_EMP", "HR_EMP_M" + mode[0] + ".xml", "modes", mode[0], "false");

			assertEquals(List.of("success"), run(inp));
			assertEquals(List.of("Mode" + mode[0]), rows("select EMP_NAME from HCM_EMP where EMP_NO=?", "M" + mode[0]));
			assertEquals(List.of("SUCC|" + mode[1], "ALL|" + mode[1]),
					rows("select STATUS, TRANMODE from TRANSACTION_LOG where TIMESTAMP=? order by STATUS desc", inp.getTimestamp()));
		}
	}

	@Test
	void reprocessRerunsTheReceivedRequestsAndFlagsThem() throws Exception {
		put("reprocess", "HR_EMP_RP.xml", xml(record("EMP", "EMP_NO", "RP1", "EMP_NAME", "Reprocessed")));
		InParam inp = request("HR_EMP", "HR_EMP_RP.xml", "reprocess", "4", "false");
		// Seeds a RECE row with the request's timestamp; mode 4 reruns this row.
		update("insert into TRANSACTION_LOG (FILENAME, FILEPATH, STATUS, TRANMODE, DATATYPE, TIMESTAMP, ISZIP) values (?, ?, 'RECE', '4', 'HR_EMP', ?, 'false')",
				inp.getFileName(), inp.getFilePath(), inp.getTimestamp());

		assertEquals(List.of("success"), run(inp));
		assertEquals(List.of("Reprocessed"), rows("select EMP_NAME from HCM_EMP where EMP_NO='RP1'"));
		// The rerun adds SUCC and ALL rows with no REPROCESS flag and marks the seeded RECE row
		// with Y.
		assertEquals(List.of("SUCC|null", "RECE|Y", "ALL|null"), rows(
				"select STATUS, REPROCESS from TRANSACTION_LOG where FILENAME='HR_EMP_RP.xml' and TRANMODE='4' order by STATUS desc"));
	}
}
