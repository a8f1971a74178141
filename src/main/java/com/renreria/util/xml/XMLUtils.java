/*
 * Converts between XML text and other forms: it writes strings to files as UTF-8, builds element
 * strings by concatenation, and renders a JDBC ResultSet or a list of row maps as ADO Recordset
 * XML, a schema section followed by one z:row element per row. Every DOM-based helper parses
 * through parseText, which turns off external entity and DTD loading, and then reads, sets or
 * re-encodes nodes by XPath. showXml walks a document depth-first, keeps a name element's text per
 * sibling group, and writes each later content element as base64-decoded, gunzipped bytes to a
 * file whose path resolveOutputPath keeps inside the target directory.
 */
package com.renreria.util.xml;

import com.renreria.util.encrypt.Base64Util;
import com.renreria.util.file.FileUtil;
import com.renreria.util.string.StringUtil;
import com.renreria.util.zip.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtils {
	private static final Log Log = LogFactory.getLog(XMLUtils.class);
	
	/**
	 * Writes the string as UTF-8 to the fixed path c:/test.xml, replacing any existing file; any
	 * failure is logged and rethrown wrapped in a RuntimeException.
	 */
	public void createXmlFile(String xmlString){
		try {
			File file = new File("c:/test.xml");
			FileOutputStream fileWriter = new FileOutputStream(file);
			OutputStreamWriter outStreamWriter = new OutputStreamWriter(fileWriter, "UTF-8");

			PrintWriter print = new PrintWriter(outStreamWriter);
			print.write(xmlString);
			print.close();
		} catch (Exception e) {
			Log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same as the instance overload but with a caller-given path; the file is created or
	 * truncated.
	 */
	public static void createXmlFile(String path,String xmlString){
		try {
			File file = new File(path);
			FileOutputStream fileWriter = new FileOutputStream(file);
			OutputStreamWriter outStreamWriter = new OutputStreamWriter(fileWriter, "UTF-8");

			PrintWriter print = new PrintWriter(outStreamWriter);
			print.write(xmlString);
			print.close();
		} catch (Exception e) {
			Log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	// Cdata节点组装
	public static String createXmlCdataNode(String NodeId, String NodeText) {
		// NodeText is placed unescaped inside the CDATA section, so it must not itself contain
		// "]]>", which would end the section early.
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(NodeId).append(">").append("<![CDATA[").append(NodeText)
				.append("]]>").append("</").append(NodeId).append(">");
		return sb.toString();
	}
	

	// 非Cdata节点组装
	public static String createXmlNode(String NodeId, String NodeText) {
		// Neither name nor text is escaped, so text holding "<" or "&" must already be escaped,
		// for example with replaceXMLSpecialChar.
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(NodeId).append(">").append(NodeText).append("</").append(
				NodeId).append(">");
		return sb.toString();
	}

	/**
	 * Turns the five XML-special characters into hex character references so the value can sit
	 * inside a single-quoted attribute, as the row builders below need; for example "a<b" becomes
	 * "a&#x3c;b".
	 */
	public static  String replaceXMLSpecialChar(String xml) {
		// "&" goes first; otherwise the "&" inside entities made by later steps would be escaped
		// again, turning "<" into "&#x26;#x3c;".
		xml = xml.replace("&", "&#x26;");
		xml = xml.replace("'", "&#x27;");
		xml = xml.replace("<", "&#x3c;");
		xml = xml.replace(">", "&#x3e;");
		xml = xml.replace("\"", "&#x22;");
		return xml;
	}

	// 解析xml字符串，不加载外部实体
	private static Document parseText(String strXml) throws DocumentException {
		// The three features stop the reader from fetching external general entities, external
		// parameter entities and an external DTD; a parser that does not support one only logs a
		// warning and parsing still goes on.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			Log.warn(e.getMessage(), e);
		}
		return reader.read(new InputSource(new StringReader(strXml)));
	}
	

	// 由结果集生成ADO Recordset格式的xml字符串
	public static String createXmlString(ResultSet rs) throws Exception {
		ResultSetMetaData rsmd = null;
		StringBuffer sb = new StringBuffer();
		// Output is the schema part, one s:AttributeType per column with rs:number running from 1,
		// then the rs:data part with one z:row per remaining cursor row; the cursor is advanced to
		// its end.
		rsmd = rs.getMetaData();
		sb.append("<xml xmlns:s='uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882' xmlns:dt='uuid:C2F41010-65B3-11d1-A29F-00AA00C14882' xmlns:rs='urn:schemas-microsoft-com:rowset' xmlns:z='#RowsetSchema'>");
		sb.append("<s:Schema id='RowsetSchema'> <s:ElementType name='row' content='eltOnly' rs:updatable='true'>");
		// Both arrays get one extra slot so that index i matches the 1-based JDBC column number;
		// slot 0 stays unused.
		String[] colName = new String[rsmd.getColumnCount()+1];
		String[] colLable = new String[rsmd.getColumnCount()+1];
		for(int i=1; i<=rsmd.getColumnCount(); i++){
			colName[i] = rsmd.getColumnName(i);
			colLable[i] = rsmd.getColumnLabel(i);
			
			sb.append("<s:AttributeType name='").append(rsmd.getColumnName(i)).append("' rs:number='").append(i).append("' ");
			if(rsmd.isNullable(i)==ResultSetMetaData.columnNullable){
				sb.append(" rs:nullable='true'");
			}
			sb.append(" rs:writeunknown='true' rs:basecatalog='xxx' rs:basetable='xxx' rs:basecolumn='" + colName[i] + "'");
			sb.append(" >");
			// The column's type name is mapped to String, Int or Float, each with its own
			// datatype, length and precision attributes.
			switch(DataTypeUtils.objectTypeToDbType(rsmd.getColumnTypeName(i))){
				case String:
					sb.append(" <s:datatype dt:type='string' rs:dbtype='str'");
					sb.append(" dt:maxlength='").append(rsmd.getColumnDisplaySize(i)).append(1).append("'");
					break;
				case Int:
					sb.append(" <s:datatype dt:type='int'");
					sb.append(" dt:maxlength='4'");
					sb.append(" rs:precision='10'");
					break;
				case Float:
					sb.append(" <s:datatype dt:type='float'");
					sb.append(" dt:maxlength='8'");
					sb.append(" rs:precision='15'");
					break;
			}
			sb.append(" rs:fixedlength='true' />");
			sb.append(" </s:AttributeType>");
			
		}
		sb.append("<s:extends type='rs:rowbase'/>");
		sb.append("</s:ElementType>");
		sb.append("</s:Schema>");
		sb.append("<rs:data>");

		// Each non-null value becomes an attribute named after the column with its escaped text;
		// null columns are left out of the row entirely.
		while (rs.next()) {
			sb.append("<z:row ");
			for(int i=1; i<colName.length; i++){
				//按字段名取值出错时，改用字段标签取值
				try{
					if (rs.getString(colName[i]) != null) {
						sb.append(colName[i]).append("='").append(
								replaceXMLSpecialChar(rs.getString(colName[i]))).append("' ");
					}	
				}catch(Exception e){
					if (rs.getString(colLable[i]) != null) {
						sb.append(colName[i]).append("='").append(
								replaceXMLSpecialChar(rs.getString(colLable[i]))).append("' ");
					}				
				}
			}
			sb.append(" />");
		}
		sb.append("</rs:data>");
		sb.append("</xml>");
		
		Log.debug(sb.toString());
		return sb.toString();
	}

	// 由数据列表生成ADO Recordset格式的xml字符串
	public static String createXmlString(List<Map<String, Object>> list, List<DataField> fields) throws Exception {
		StringBuffer sb = new StringBuffer();
		// Field names are first taken from fields in upper case; fieldType keeps the declared type
		// under that upper-case name.
		List<String> fieldName = new LinkedList<String>();
		Map<String, String> fieldType = new HashMap<String, String>();
		for (int i = 0; i < fields.size(); i++) {
			DataField field = fields.get(i);
			fieldType.put(field.getFieldName().toUpperCase(), field.getFieldType());
			fieldName.add(field.getFieldName().toUpperCase());
		}
		// With at least one row, the columns become the keys of the first row map in that map's
		// iteration order, with their case unchanged, so a type is found in fieldType only for
		// keys already in upper case.
		if (list.size() > 0) {
			fieldName.clear();
			Map<String, Object> map = list.get(0);
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				fieldName.add(entry.getKey());
			}
		}
		sb.append("<xml xmlns:s='uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882' xmlns:dt='uuid:C2F41010-65B3-11d1-A29F-00AA00C14882' xmlns:rs='urn:schemas-microsoft-com:rowset' xmlns:z='#RowsetSchema'>");
		sb.append("<s:Schema id='RowsetSchema'> <s:ElementType name='row' content='eltOnly' rs:updatable='true'>");
		String[] colName = new String[fieldName.size() + 1];

		for (int i = 1; i <= fieldName.size(); i++) {
			colName[i] = fieldName.get(i - 1);

			sb.append("<s:AttributeType name='").append(fieldName.get(i - 1)).append("' rs:number='").append(i).append(
					"' ");
			// Unlike the ResultSet version, every column is declared nullable and string columns
			// get a fixed maxlength.
			sb.append(" rs:nullable='true'");
			sb.append(" rs:writeunknown='true' rs:basecatalog='xxx' rs:basetable='xxx' rs:basecolumn='" + colName[i] + "'");
			sb.append(" >");
			switch (DataTypeUtils.objectTypeToDbType(StringUtil.showNull(fieldType.get(fieldName.get(i - 1))))) {
				case String:
					sb.append(" <s:datatype dt:type='string' rs:dbtype='str'");
					sb.append(" dt:maxlength='40001'");
					break;
				case Int:
					sb.append(" <s:datatype dt:type='int'");
					sb.append(" dt:maxlength='4'");
					sb.append(" rs:precision='10'");
					break;
				case Float:
					sb.append(" <s:datatype dt:type='float'");
					sb.append(" dt:maxlength='8'");
					sb.append(" rs:precision='15'");
					break;
			}
			sb.append(" rs:fixedlength='true' />");
			sb.append(" </s:AttributeType>");
		}

		sb.append("<s:extends type='rs:rowbase'/>");
		sb.append("</s:ElementType>");
		sb.append("</s:Schema>");
		sb.append("<rs:data>");

		for (int index = 0; index < list.size(); index++) {
			sb.append("<z:row ");
			for (int i = 1; i < colName.length; i++) {
				// A value that StringUtil.showNull turns into an empty string is left out of the
				// row, just as null is in the ResultSet version.
				String value = StringUtil.showNull(list.get(index).get(colName[i]));

				if (!value.equals("")) {
					sb.append(colName[i]).append("='").append(replaceXMLSpecialChar(value)).append("' ");
				}
			}
			sb.append(" />");
		}
		sb.append("</rs:data>");
		sb.append("</xml>");
		return sb.toString();
	}

	// 以xpath方式在xml字符串中取节点文本值
	public static String getNoteTextFromXpath(String strXml, String path) {
		// Returns the text of the first node the XPath selects, or "" when nothing matches; any
		// parse or XPath error is printed and also yields "".
		String NoteText = "";
		Document doc = null;
		try {
			doc = parseText(strXml);
			XPath xpath = DocumentHelper.createXPath(path);
			List list = xpath.selectNodes(doc);
			if (list.size() > 0) {
				Node node = (Node) list.get(0);
				NoteText = node.getText();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return NoteText;
	}

	// 以xpath方式在xml字符串中一组节点文本值
	public  static List<String> getAllNoteTextFromXpath(String strXml, String path) {
		// Collects the text of every selected node in document order; after an error it returns
		// whatever was collected up to that point, which after a parse error is an empty list.
		List<String> NoteTestList = new LinkedList<String>();
		Document doc = null;
		try {
			doc = parseText(strXml);
			XPath xpath = DocumentHelper.createXPath(path);
			List list = xpath.selectNodes(doc);
			for(int index = 0 ; index<list.size(); index++){
				Node node = (Node) list.get(index);
				NoteTestList.add(node.getText());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return NoteTestList;
	}
	
	// 以节点名在xml字符串中取节点文本值
	public  static List<String> getNoteTextFromNoteName(String strXml, String NodeName) {
		// Plain substring search: only exact "<name>" tags without attributes are found, and each
		// must be followed by its closing tag, or substring throws. For "<a>x</a><a>y</a>" and
		// name "a", i=0, j=4, i becomes 3 and "x" is taken; the next search from 3 finds 8, j=12,
		// giving "y"; the third search returns -1 and ends the loop.
		List<String> NoteTestList = new LinkedList<String>();
		int i = 0;
		int j = 0;
		while (i>=0) {
			// 获取节点值
			i = strXml.indexOf("<"+NodeName+">",i);
			j = strXml.indexOf("</"+NodeName+">",i);
			if (i >= 0) {
				// Skips past the opening tag: the name plus the two characters "<" and ">".
				i = i + NodeName.length() + 2;
				NoteTestList.add(strXml.substring(i, j));
			}
		}
		return NoteTestList;
	}
	
	// 以节点名在xml字符串中取节点文本值(只取第一个节点的文本)
		public  static String getFirstNoteTextFromNoteName(String strXml, String NodeName) {
			// Same search as getNoteTextFromNoteName but stops after the first match, returning ""
			// when the opening tag is absent.
			String NoteText = "";
			int i = 0;
			int j = 0;
			// 获取节点值
			i = strXml.indexOf("<"+NodeName+">",i);
			j = strXml.indexOf("</"+NodeName+">",i);
			if (i >= 0) {
				i = i + NodeName.length() + 2;
				NoteText = (strXml.substring(i, j));
			}
			return NoteText;
		}

	// 以xpath方式在xml字符串中设置节点文本值
	public static String setNoteTextFromXpath(String strXml, String path,
			String newText) {
		// Sets the text of the first node the XPath selects and returns the root element
		// serialized again; when nothing matches the document comes back unchanged apart from that
		// serialization.
		Document doc = null;
		try {
			doc = parseText(strXml);
			XPath xpath = DocumentHelper.createXPath(path);
			List list = xpath.selectNodes(doc);
			if (list.size() > 0) {
				Node node = (Node) list.get(0);
				node.setText(newText);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String result = doc.getRootElement().asXML();
		
		//将<nsrsbh/>等空节点展开为<nsrsbh></nsrsbh>
		Pattern pattern=Pattern.compile("<\\w+/>"); 
		Matcher matcher=pattern.matcher(result);
		while(matcher.find()){
			String temp = matcher.group();
			String temp2 = temp.substring(1, temp.length()-2);//去掉"<"和"/>"
			result = result.replace(temp, "<"+temp2+"></"+temp2+">");
		}
		
		return result;
	}

	// 以指定编码将xml字符串写入文件
	public static void writeXml(String strXml, String filePath, String encoding) throws Exception {
		// The string is parsed and written again so the file's declaration and bytes both use the
		// given encoding rather than the string's own declaration.
		Document doc = parseText(strXml);
		//导出的xml字串格式
		OutputFormat format = new OutputFormat();
		format.setEncoding(encoding);
		//导出的文件路径
		XMLWriter  writer = new XMLWriter(new FileOutputStream(filePath), format);
		//写文件
		writer.write(doc);
		writer.close();
	}
	
	// 读取xml字符串，获取xml节点内容,如果为zhengwenContent或者attachFileContent,就把内容输出到文件，文件名为filePath+(zhengwenName或者attachFileName)
		public static void showXml(String strXml,String filePath) throws Exception {
			// fileName must come from a zhengwenName or attachFileName element before a content
			// element is reached; this branch runs only when the root has no child elements.
			String fileName="";//要保存文件的文件名
			Document doc = parseText(strXml);
			// 获取根节点元素对象
			Element root = doc.getRootElement();
			Iterator iterator = root.elementIterator();
			if(iterator.hasNext()) {
				readXml(iterator,filePath);
				}else {
					//二级节点
					if(root.getName().equals("zhengwenName")||root.getName().equals("attachFileName"))
					{
						fileName=root.getText();
					}
					//把xml节点内容输出到文件
					if(root.getName().equals("attachFileContent")||root.getName().equals("zhengwenContent"))
					{
						FileUtil.writeFile(new ZipUtil().ungzipBytes(Base64Util.decode(root.getText())), resolveOutputPath(filePath, fileName));
					}else{
					Log.info(root.getName()+ ":"+root.getText());
					}
				}
		}
		
		// 拼接输出文件路径，并确认其位于filePath所指目录之内
		private static String resolveOutputPath(String filePath, String fileName) throws IOException {
			// filePath acts as a prefix of the output path: if it ends in a separator it is the
			// directory, otherwise its last part is a file-name prefix and its parent is the
			// directory. For "/out/doc_" and "a.txt" the path is "/out/doc_a.txt" with base
			// "/out".
			String dir = filePath == null ? "" : filePath;
			File base;
			if (dir.isEmpty()) {
				base = new File(".");
			} else if (dir.endsWith("/") || dir.endsWith("\\")) {
				base = new File(dir);
			} else {
				base = new File(dir).getAbsoluteFile().getParentFile();
			}
			String basePath = base.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			String path = dir + fileName;
			String targetPath = new File(path).getCanonicalPath();
			// The canonical target must be the base itself or lie below it; a fileName such as
			// "../x" with filePath "/out/" resolves to "/x" and is refused with an IOException.
			if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
				throw new IOException("Invalid file name: " + fileName);
			}
			// The joined path is returned as built, not in canonical form.
			return path;
		}
		
		private static void readXml(Iterator headIterator,String filePath) throws Exception{
			// Each call has its own fileName, so a name element applies only to later content
			// elements among the same siblings; nested groups start again with "", and names seen
			// inside them do not carry back up.
			String fileName="";//要保存文件的文件名
			while (headIterator.hasNext()) {//循环次数表示节点的个数
				Element rooElement = (Element) headIterator.next();
				Iterator headIterator1 = rooElement.elementIterator();
				// Elements with children are walked depth-first; only leaf elements are checked
				// for name or content and logged.
				if(headIterator1.hasNext()){//有子节点，就继续读取
					readXml(headIterator1,filePath);
				}else {
					//二级节点
					if(rooElement.getName().equals("zhengwenName")||rooElement.getName().equals("attachFileName"))
					{
						fileName=rooElement.getText();
					}
					//把xml节点内容输出到文件
					if(rooElement.getName().equals("attachFileContent")||rooElement.getName().equals("zhengwenContent"))
					{
						FileUtil.writeFile(new ZipUtil().ungzipBytes(Base64Util.decode(rooElement.getText())), resolveOutputPath(filePath, fileName));
					}else{
						Log.info(rooElement.getName()+ ":"+rooElement.getText());
					}
				}
			}
		}
}
