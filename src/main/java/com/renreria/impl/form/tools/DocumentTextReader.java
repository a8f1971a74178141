package com.renreria.impl.form.tools;

import com.renreria.util.file.FileUtil;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.ooxml.extractor.ExtractorFactory;

/**
 * 读取上传文档的文本（存入附件表 mt_com_attach 的 ATTACHTXT，供全文检索）
 */
public class DocumentTextReader {

	/**
	 * 文档的文本：按客户端文件名的扩展名，.txt 按 UTF-8 读取，.doc/.docx/.xls/.xlsx 由 POI 抽取，其余类型为空串
	 * 
	 * @param documentPath 服务器上保存的文件
	 * @param fileName 客户端文件名
	 * @return
	 * @throws Exception
	 */
	public String getDocumentString(String documentPath, String fileName) throws Exception {
		String ext = FilenameUtils.getExtension(fileName).toLowerCase();
		if ("txt".equals(ext)) {
			return FileUtil.readFile(documentPath, "UTF-8");
		}
		if (ext.matches("docx?|xlsx?")) {
			POITextExtractor extractor = ExtractorFactory.createExtractor(new File(documentPath));
			try {
				return extractor.getText();
			} finally {
				extractor.close();
			}
		}
		return "";
	}
}
