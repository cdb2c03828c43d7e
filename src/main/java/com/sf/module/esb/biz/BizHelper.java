/*
 * Opens each file inside every directory in the list and passes its stream to the callback with a
 * combined label, then deletes each top-level entry. A plain file in the list is not parsed; it is
 * only deleted.
 */
package com.sf.module.esb.biz;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * 工具类
 */
public class BizHelper {

	public static void processFiles(List<File> filelist, String fileName,
			ICallBack callBack) {
		for (File file : filelist) {
			if (file.isDirectory()) {
				File[] empfiles = file.listFiles();
				if (empfiles != null && empfiles.length > 0) {
					for (File empfile : empfiles) {

						InputStream is = null;
						try {
							is = new FileInputStream(empfile);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						// The label is the given name, one space, then the inner file name; for
						// example "a.zip" and "1.xml" give "a.zip 1.xml".
						String zipNameWithXMLName = fileName + " "+ empfile.getName();
						try {
							// A file that could not be opened leaves is null and is skipped. Parse
							// and read errors are printed, and the loop moves on to the next file.
							if (is != null) {
								callBack.parserFile(is, zipNameWithXMLName);
							}
						} catch (SAXException e) {
							e.printStackTrace();

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			file.delete();
		}
	}

}
