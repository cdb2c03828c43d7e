/*
 * Covers composite and dictionary dometas. An ORG record with nested DEPT records is split between
 * HCM_ORG and HCM_DEPT. A dictionary file whose records carry several tags fills one HCM_DICT
 * table per tag.
 */
package com.sf.module.esb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class StructureJobTest extends EsbTestSupport {

	@Test
	void compositeFileFillsParentAndChildTablesWithTheParentIdOnEachChild() throws Exception {
		// Written by hand because record() only writes flat fields; the DEPTS wrapper nests the
		// child records inside each ORG.
		put("org", "HR_ORG_1.xml", xml(
				"<ORG><ORG_ID>O1</ORG_ID><ORG_NAME>Head Office</ORG_NAME><DEPTS>"
						+ record("DEPT", "DEPT_ID", "D1", "DEPT_NAME", "IT") + record("DEPT", "DEPT_ID", "D2", "DEPT_NAME", "HR")
						+ "</DEPTS></ORG>",
				"<ORG><ORG_ID>O2</ORG_ID><ORG_NAME>Branch</ORG_NAME><DEPTS>"
						+ record("DEPT", "DEPT_ID", "D3", "DEPT_NAME", "Sales") + "</DEPTS></ORG>"));

		assertEquals(List.of("success"), run(request("HR_ORG", "HR_ORG_1.xml", "org", "0", "false")));
		assertEquals(List.of("O1|Head Office", "O2|Branch"), rows("select ORG_ID, ORG_NAME from HCM_ORG order by ORG_ID"));
		// Each DEPT row carries the ORG_ID of the ORG it was nested in, for example D3 under O2.
		assertEquals(List.of("D1|IT|O1", "D2|HR|O1", "D3|Sales|O2"),
				rows("select DEPT_ID, DEPT_NAME, ORG_ID from HCM_DEPT order by DEPT_ID"));
	}

	@Test
	void dictionaryTablesAreCreatedWhenMissingAndEachEmptiedOnceThenRefilled() throws Exception {
		put("dict", "HR_DICT_1.xml", xml(record("SEX", "CODE", "M", "NAME", "Male"), record("SEX", "CODE", "F", "NAME", "Female"),
				record("NATION", "CODE", "CN", "NAME", "China")));
		assertEquals(List.of("success"), run(request("HR_DICT", "HR_DICT_1.xml", "dict", "0", "false")));
		assertEquals(List.of("F|Female", "M|Male"), rows("select CODE, NAME from HCM_DICT_SEX order by CODE"));
		assertEquals(List.of("CN|China"), rows("select CODE, NAME from HCM_DICT_NATION"));

		put("dict", "HR_DICT_2.xml", xml(record("SEX", "CODE", "M", "NAME", "Man"), record("NATION", "CODE", "JP", "NAME", "Japan"),
				record("NATION", "CODE", "KR", "NAME", "Korea")));
		assertEquals(List.of("success"), run(request("HR_DICT", "HR_DICT_2.xml", "dict", "0", "false")));
		// The second file replaces each table's contents: SEX loses F and keeps only M, now Man,
		// and NATION loses CN. NATION keeps both JP and KR, so each table is emptied once per
		// request, not once per record.
		assertEquals(List.of("M|Man"), rows("select CODE, NAME from HCM_DICT_SEX"));
		assertEquals(List.of("JP|Japan", "KR|Korea"), rows("select CODE, NAME from HCM_DICT_NATION order by CODE"));
	}
}
