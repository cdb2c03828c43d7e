/*
 * Checks the SftpTools file helpers against the fixture's SFTP server and a local temp folder: an
 * upload into a served subfolder, zipping two files, then deleting them.
 */
package com.sf.module.esb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sf.module.esb.util.SftpTools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

class FileToolsTest extends EsbTestSupport {

	@Test
	void sendFilePutsTheFileUnderTheRemotePath() throws Exception {
		// Creates the remote folder first, so the upload has a target directory on the served
		// side.
		Files.createDirectories(served.resolve("outbox"));
		Path file = Files.writeString(Files.createTempDirectory("up").resolve("PAY_1.txt"), "payroll");

		SftpTools.sendFile(file.toFile(), "/outbox");
		assertEquals("payroll", Files.readString(served.resolve("outbox/PAY_1.txt")));
	}

	@Test
	void zipWritesTheFilesAndDeleteFilesRemovesThem() throws Exception {
		Path dir = Files.createTempDirectory("zip");
		File[] files = { Files.writeString(dir.resolve("a.xml"), "A").toFile(), Files.writeString(dir.resolve("b.xml"), "BB").toFile() };
		SftpTools tools = new SftpTools();

		tools.zip(files, dir.resolve("ab.zip").toString());
		List<String> entries = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(dir.resolve("ab.zip").toFile())) {
			zip.stream().forEach(e -> entries.add(e.getName() + "=" + e.getSize()));
		}
		// Entry sizes match the content lengths, 1 byte for "A" and 2 for "BB", so each file is
		// stored whole under its bare name, in array order.
		assertEquals(List.of("a.xml=1", "b.xml=2"), entries);

		tools.deleteFiles(files);
		assertFalse(files[0].exists() || files[1].exists());
	}
}
