/*
 * Exercises the save rules of the receive path against H2. The cases are a wildcard request spread
 * over several files, an encrypted field stored decrypted, clearing a whole table for one data
 * type, replacing rows per main id for another, insert-only sync, and the merge save type that
 * fills a temp table. Each test puts its files in a served folder of its own and reads the outcome
 * back with plain SQL.
 */
package com.sf.module.esb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sf.module.esb.util.ToolsUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.jupiter.api.Test;

class SaveRuleJobTest extends EsbTestSupport {

	@Test
	void filesOfAThreadedDometaAllArriveThroughThePool() throws Exception {
		// Four files of two JOB records each: the count reaches 8 only if every file's rows
		// arrive.
		for (int i = 1; i <= 4; i++) {
			put("job", "HR_JOB_" + i + ".xml", xml(record("JOB", "JOB_ID", "J" + i + "a"), record("JOB", "JOB_ID", "J" + i + "b")));
		}
		assertEquals(List.of("success"), run(request("HR_JOB", "HR_JOB_*.xml", "job", "0", "false")));
		assertEquals(List.of("8"), rows("select count(*) from HCM_JOB"));
	}

	@Test
	void encryptedFieldIsStoredDecrypted() throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// Encrypts the ID number the way the receiver is expected to reverse it: DES in ECB mode
		// with PKCS5 padding, keyed by the esb.decrypt_key setting, then Base64 encoded.
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(ToolsUtils.getConfig("esb.decrypt_key").getBytes(StandardCharsets.UTF_8))));
		String idCard = Base64.getEncoder().encodeToString(cipher.doFinal("110101199001011234".getBytes(StandardCharsets.UTF_8)));
		put("enc", "HR_EMP_ENC.xml", xml(record("EMP", "EMP_NO", "ENC1", "ID_CARD", idCard)));

		assertEquals(List.of("success"), run(request("HR_EMP", "HR_EMP_ENC.xml", "enc", "0", "false")));
		assertEquals(List.of("110101199001011234"), rows("select ID_CARD from HCM_EMP where EMP_NO='ENC1'"));
	}

	@Test
	void postTypeAllEmptiesTheTableOncePerRequest() throws Exception {
		put("post", "HR_POST_1.xml", xml(record("POST", "POST_ID", "P1"), record("POST", "POST_ID", "P2")));
		put("post", "HR_POST_2a.xml", xml(record("POST", "POST_ID", "P3")));
		put("post", "HR_POST_2b.xml", xml(record("POST", "POST_ID", "P4")));

		// The first request loads P1 and P2. The second request spans two files and must leave
		// only P3 and P4, so the table is emptied once for the request and not again between its
		// files.
		run(request("HR_POST", "HR_POST_1.xml", "post", "0", "false"));
		assertEquals(List.of("success"), run(request("HR_POST", "HR_POST_2*.xml", "post", "0", "false")));
		assertEquals(List.of("P3", "P4"), rows("select POST_ID from HCM_POST order by POST_ID"));
	}

	@Test
	void addPartAllReplacesTheRowsOfEachMainId() throws Exception {
		put("attend", "HR_ATTEND_1.xml", xml(record("ATTEND", "EMP_NO", "E1", "ATT_DATE", "d1"),
				record("ATTEND", "EMP_NO", "E1", "ATT_DATE", "d2"), record("ATTEND", "EMP_NO", "E2", "ATT_DATE", "d1")));
		put("attend", "HR_ATTEND_2.xml", xml(record("ATTEND", "EMP_NO", "E1", "ATT_DATE", "d3")));

		run(request("HR_ATTEND", "HR_ATTEND_1.xml", "attend", "0", "false"));
		// The second file holds only E1, so E1's old rows d1 and d2 give way to d3, while E2's d1
		// stays.
		assertEquals(List.of("success"), run(request("HR_ATTEND", "HR_ATTEND_2.xml", "attend", "0", "false")));
		assertEquals(List.of("E1|d3", "E2|d1"), rows("select EMP_NO, ATT_DATE from HCM_ATTEND order by EMP_NO"));
	}

	@Test
	void syncModeInitInsertsWithoutDeleting() throws Exception {
		put("leave", "HR_LEAVE_1.xml", xml(record("LEAVE", "LEAVE_ID", "L1", "DAYS", "3")));

		run(request("HR_LEAVE", "HR_LEAVE_1.xml", "leave", "0", "false"));
		// Receiving the same file twice leaves two identical L1 rows, so no delete comes before
		// the insert for this data type.
		assertEquals(List.of("success"), run(request("HR_LEAVE", "HR_LEAVE_1.xml", "leave", "0", "false")));
		assertEquals(List.of("L1|3", "L1|3"), rows("select LEAVE_ID, DAYS from HCM_LEAVE"));
	}

	@Test
	void mergeModeFillsTheTempTable() throws Exception {
		put("merge", "HR_EMP_MG.xml", xml(record("EMP", "EMP_NO", "MG1", "EMP_NAME", "Merged")));
		// The save type lives in the shared configuration, so it is reset in finally to keep later
		// tests from running in merge mode.
		ToolsUtils.getPropertiesConfigFile().setProperty("receive.saveType", "merge");
		try {
			run(request("HR_EMP", "HR_EMP_MG.xml", "merge", "0", "false"));
		} finally {
			ToolsUtils.getPropertiesConfigFile().setProperty("receive.saveType", "");
		}
		assertEquals(List.of("MG1|Merged"), rows("select EMP_NO, EMP_NAME from HCM_EMP_TEMP"));
		// a composite dometa's field of child rows has no column of its own
		assertTrue(biz.getConf().getDometa(request("HR_ORG", "HR_ORG_1.xml", "org", "0", "false"), null).get(0).getMergeTableSql()
				.contains("(SELECT  M.ORG_ID, M.ORG_NAME FROM HCM_ORG_TEMP M)"));
	}
}
