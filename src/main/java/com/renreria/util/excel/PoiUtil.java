/*
 * Fills placeholders in a .docx template and writes the result to a file; on the Excel side it
 * only reads one cell as displayed text. Both generators collect every paragraph of the body and
 * of table cells, nested tables included, and pass each one through replace. The table generator
 * first expands the rows for each named list, then fills plain placeholders across the whole
 * document.
 */
package com.renreria.util.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;

/**
 * POI 工具：读取 Excel 单元格文本；以 .docx 模板生成 Word 文档。
 * 模板中的变量写作 ${字段}（同 ExcelUtil）；表格模板行中的变量写作 ${数据名.字段}，
 * 该行按数据的每一行复制一次。
 */
public class PoiUtil {

	/**
	 * 单元格按其显示格式的文本，行或单元格不存在时为空串
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	public static String getCellString(Row row, int col) {
		if (row == null || row.getCell(col) == null) {
			return "";
		}
		// DataFormatter gives the cell as Excel shows it, e.g. 3 in a cell formatted 0.00 reads
		// "3.00".
		return new DataFormatter().formatCellValue(row.getCell(col));
	}

	/**
	 * 以模板生成 Word：${字段} 换成 map 中的值，生成的文件为 path + fileName（模板可以就是这个文件）
	 * 
	 * @param templateFile
	 * @param path
	 * @param fileName
	 * @param map
	 * @throws Exception
	 */
	public static void createWordFromTemplate(String templateFile, String path, String fileName, Map map) throws Exception {
		// open reads the template into memory and closes its stream before save writes, which is
		// what lets the output overwrite the template file.
		XWPFDocument doc = open(templateFile);
		for (XWPFParagraph p : getParagraphs(doc.getParagraphs(), doc.getTables())) {
			replace(p, "", map);
		}
		save(doc, path, fileName);
	}

	/**
	 * 以表格模板生成 Word：listmap 的每个数据名，含 ${数据名.字段} 的表格行按数据的每一行复制并填值，
	 * map 不为空时再同 createWordFromTemplate 填入 ${字段}
	 * 
	 * @param templateFile
	 * @param path
	 * @param fileName
	 * @param map
	 * @param listmap
	 * @throws Exception
	 */
	public static void createDocumentFromTableTemplate(String templateFile, String path, String fileName, Map map,
			Map<String, List<Map>> listmap) throws Exception {
		XWPFDocument doc = open(templateFile);
		for (Map.Entry<String, List<Map>> entry : listmap.entrySet()) {
			String prefix = entry.getKey() + ".";
			for (XWPFTable table : doc.getTables()) {
				// Rows go from last to first, so inserting copies after row i and then removing
				// row i never shifts rows still to visit. E.g. a template row at 2 with three data
				// rows gets copies at 3, 4 and 5, which move to 2, 3 and 4 after the removal.
				for (int i = table.getRows().size() - 1; i >= 0; i--) {
					XWPFTableRow row = table.getRow(i);
					if (!getText(row).contains("${" + prefix)) {
						continue;
					}
					// A null or empty list still removes the template row, leaving no rows for
					// that name.
					List<Map> data = entry.getValue() == null ? new ArrayList<Map>() : entry.getValue();
					for (int j = 0; j < data.size(); j++) {
						// Each copy takes a deep copy of the row's XML, so filling one copy leaves
						// the template row and the other copies unchanged.
						XWPFTableRow newRow = new XWPFTableRow((CTRow) row.getCtRow().copy(), table);
						for (XWPFParagraph p : getParagraphs(new ArrayList<XWPFParagraph>(), newRow)) {
							replace(p, prefix, data.get(j));
						}
						table.addRow(newRow, i + 1 + j);
					}
					table.removeRow(i);
				}
			}
		}
		if (map != null) {
			for (XWPFParagraph p : getParagraphs(doc.getParagraphs(), doc.getTables())) {
				replace(p, "", map);
			}
		}
		save(doc, path, fileName);
	}

	private static XWPFDocument open(String templateFile) throws Exception {
		InputStream in = new FileInputStream(templateFile);
		try {
			return new XWPFDocument(in);
		} finally {
			in.close();
		}
	}

	private static void save(XWPFDocument doc, String path, String fileName) throws Exception {
		// mkdirs creates missing folders. path needs a trailing separator because fileName is
		// appended directly, e.g. "out/" + "a.docx".
		new File(path).mkdirs();
		OutputStream out = new FileOutputStream(path + fileName);
		try {
			doc.write(out);
		} finally {
			out.close();
		}
	}

	/** 段落连同表格（含嵌套表格）各单元格中的段落 */
	private static List<XWPFParagraph> getParagraphs(List<XWPFParagraph> paragraphs, List<XWPFTable> tables) {
		List<XWPFParagraph> list = new ArrayList<XWPFParagraph>(paragraphs);
		for (XWPFTable table : tables) {
			for (XWPFTableRow row : table.getRows()) {
				list.addAll(getParagraphs(new ArrayList<XWPFParagraph>(), row));
			}
		}
		return list;
	}

	private static List<XWPFParagraph> getParagraphs(List<XWPFParagraph> list, XWPFTableRow row) {
		for (XWPFTableCell cell : row.getTableCells()) {
			list.addAll(getParagraphs(cell.getParagraphs(), cell.getTables()));
		}
		return list;
	}

	private static String getText(XWPFTableRow row) {
		StringBuilder text = new StringBuilder();
		for (XWPFParagraph p : getParagraphs(new ArrayList<XWPFParagraph>(), row)) {
			text.append(p.getText());
		}
		return text.toString();
	}

	/** 把段落中的 ${prefix键} 换成 map 的值；变量可能被 Word 拆在几个 run 中，故先把文本并入第一个 run */
	private static void replace(XWPFParagraph p, String prefix, Map map) {
		String text = p.getText();
		List<XWPFRun> runs = p.getRuns();
		if (!text.contains("${" + prefix) || runs.isEmpty()) {
			return;
		}
		for (Object key : map.keySet()) {
			Object value = map.get(key);
			// Every map key is tried, and null values become "". With prefix "rows." and key name,
			// ${rows.name} is replaced.
			text = text.replace("${" + prefix + key + "}", value == null ? "" : value.toString());
		}
		// If nothing matched, the runs and their formatting are left as they were.
		if (text.equals(p.getText())) {
			return;
		}
		// Runs after the first are removed from the end so indexes stay valid; the whole paragraph
		// then takes the first run's formatting.
		for (int i = runs.size() - 1; i > 0; i--) {
			p.removeRun(i);
		}
		runs.get(0).setText(text, 0);
	}
}
