/*
 * Receives each opened file stream and its label from BizHelper.processFiles for parsing.
 */
package com.sf.module.esb.biz;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * 回调方法解析压缩包
 */
interface ICallBack {

	void parserFile(InputStream downloadInputStream, String fileName)
			throws SAXException, IOException;

}
