/*
 * Loads a spreadsheet with jxl from a directory and gives read access to its sheets, rows and
 * columns. It can also log every sheet, bulk-insert one sheet into a database table, save uploaded
 * multipart files, and pull `${...}` names out of a string. State lives in the instance:
 * `uploadFile` records the saved name in `strFileName`, and `init` opens that file into `workBook`
 * and `sheets`. Every reader and `writeExcelToDatabase` needs `init` first, and `destroy` clears
 * the loaded state again.
 */
package com.renreria.util.excel;

import com.renreria.util.common.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class ExcelUtil {

	/**
	 * 日志句柄
	 */
	private Logger log = Logger.getLogger(ExcelUtil.class);

	/**
	 * Excel文件路径名称
	 */
	private String strFilePath;

	/**
	 * 导入数据Excel文件名称
	 */
	private String strFileName;
	/**
	 * 文件内容类型
	 */
	private String strFileType;
	/**
	 * workBook
	 */
	private Workbook workBook;

	/**
	 * Sheet文件
	 */
	private Sheet sheets[];

	public String getStrFilePath() {
		return strFilePath;
	}

	public void setStrFilePath(String strFilePath) {
		this.strFilePath = strFilePath;
	}

	public String getStrFileName() {
		return strFileName;
	}

	public void setStrFileName(String strFileName) {
		this.strFileName = strFileName;
	}

	public String getStrFileType() {
		return strFileType;
	}

	public void setStrFileType(String strFileType) {
		this.strFileType = strFileType;
	}

	/**
	 * Opens `strFilePath + strFileName` by plain concatenation, so a path set by the caller must
	 * end with a separator. A null or empty path falls back to the same temp directory that
	 * `uploadFile` writes to. An empty file name or a missing file throws before any workbook is
	 * read.
	 */
	public void init() throws Exception {
		if (strFilePath == null || "".equals(strFilePath)) {
			String strWarPath = Path.getWarPath();
			strFilePath = strWarPath + "../"
					+ "tempExlImp/";
		}
		if (strFileName != null && !"".equals(strFileName)) {
			File f = new File(strFilePath + strFileName);
			if (!f.exists()) {
				throw new Exception("文件[" + strFilePath + strFileName
						+ "]不存在，装载失败！");
			}
			workBook = Workbook.getWorkbook(new FileInputStream(strFilePath
					+ strFileName));
			sheets = workBook.getSheets();

		} else {
			throw new Exception("文件名为空，装载失败！");
		}
	}

	/**
	 * Nulls `workBook` and `sheets` even when closing fails, so readers throw NullPointerException
	 * until `init` runs again.
	 */
	public void destroy() {
		if (workBook != null) {
			try {
				workBook.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				e.printStackTrace();
			} finally {
				workBook = null;
				sheets = null;
			}
		}
	}

	/**
	 * Before `init` or after `destroy`, `sheets` is null and this throws NullPointerException.
	 */
	public int getSheetCounts() throws Exception {
		return sheets.length;
	}

	/**
	 * Indexes are zero-based; an index outside the sheet count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getSheetName(int index) throws Exception {
		return sheets[index].getName();
	}

	public int getSheetRows(int index) throws Exception {
		return sheets[index].getRows();
	}

	public int getSheetCols(int index) throws Exception {
		return sheets[index].getColumns();
	}

	/**
	 * 获取某一Sheet某一行的数据
	 * 
	 * @param sheetNum
	 *            Sheet序号
	 * @param rowNum
	 *            行序号
	 * @return
	 */
	public String getRowContents(int sheetNum, int rowNum) throws Exception {
		// Joins cell texts with commas and does no quoting, so cells "a", "" and "c" give "a,,c".
		// A cell that itself holds a comma cannot be told apart from two cells.
		StringBuffer sb = new StringBuffer();
		Sheet sheet = sheets[sheetNum];
		int columns = sheet.getColumns();

		Cell cell = null;
		for (int col = 0; col < columns; col++) {
			// jxl takes (column, row), so the loop walks across one row.
			cell = sheet.getCell(col, rowNum);
			sb.append(cell.getContents());
			if (col < columns - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	public String[] getRowContentArrays(int sheetNum, int rowNum)
			throws Exception {
		Sheet sheet = sheets[sheetNum];
		int columns = sheet.getColumns();

		Cell cell = null;
		// The array length is the sheet's column count, so short rows still yield one entry per
		// column.
		String[] rowContents = new String[columns];
		for (int col = 0; col < columns; col++) {
			cell = sheet.getCell(col, rowNum);
			rowContents[col] = cell.getContents();
		}

		return rowContents;
	}

	/**
	 * 获取某一Sheet某一列的数据
	 * 
	 * @param sheetNum
	 *            Sheet序号
	 * @param colNum
	 *            列序号
	 * @return
	 */
	public String getColContents(int sheetNum, int colNum) throws Exception {
		StringBuffer sb = new StringBuffer();
		Sheet sheet = sheets[sheetNum];
		int rows = sheet.getRows();

		Cell cell = null;
		for (int row = 0; row < rows; row++) {
			cell = sheet.getCell(colNum, row);
			sb.append(cell.getContents());
			if (row < rows - 1) {
				sb.append(",");
			}
		}

		return sb.toString();
	}

	public String[] getColContentArrays(int sheetNum, int colNum)
			throws Exception {
		Sheet sheet = sheets[sheetNum];
		int rows = sheet.getRows();

		Cell cell = null;
		String[] colContents = new String[rows];
		for (int row = 0; row < rows; row++) {
			cell = sheet.getCell(colNum, row);
			colContents[row] = cell.getContents();
		}

		return colContents;
	}

	/**
	 * 输出Excel文件内容到日志文件
	 * 
	 * @throws Exception
	 */
	public void showAllSheets() throws Exception {
		for (int sheetCount = 0; sheetCount < sheets.length; sheetCount++) {
			List<String> list = new ArrayList<String>();
			// Each logged line below holds one column's values from top to bottom, not one row.
			Sheet sheet = workBook.getSheet(sheetCount);
			log.info("*************************************");
			log.info("name:" + sheet.getName());
			log.info("colums:" + sheet.getColumns());
			log.info("rows:" + sheet.getRows());
			Cell cell = null;
			for (int j = 0; j < sheet.getColumns(); j++) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < sheet.getRows(); i++) {
					cell = sheet.getCell(j, i);
					sb.append(cell.getContents());
					if (i < sheet.getRows() - 1) {
						sb.append(",");
					}
				}
				list.add(sb.toString());
			}

			for (String ss : list) {
				log.info(ss);
			}

		}
	}

	/**
	 * 将Excel文件插入到数据库
	 * 
	 * @param conn
	 *            数据库连接
	 * @param strTable
	 *            目标表名
	 * @param strTableFields
	 *            目标字段名列表，字段在列表中的位置即其在EXCEL文件中的列号(起始为0)
	 * @param sheetNum
	 *            Excel文件SHEET号
	 * @param fromRowNum
	 *            Excel起始行号(起始值为0：表示从第一行开始读取)
	 * @throws Exception
	 */
	public void writeExcelToDatabase(Connection conn, String strTable,
			String strTableFields, int sheetNum, int fromRowNum)
			throws Exception {
		if (conn == null || conn.isClosed()) {
			throw new Exception("数据库链接不可用！");
		}
		// A null table or field string throws NullPointerException here rather than the message
		// exception.
		if ("".equals(strTable.trim())) {
			throw new Exception("导入数据表不能为空！");
		}
		if ("".equals(strTableFields.trim())) {
			throw new Exception("导入数据表字段不能为空！");
		}
		// Blank entries keep their slot, which maps fields to Excel columns by position. For
		// "name,,age", `fieldColList` is [0,2] and `tableFieldList` is "name,age", so columns 0
		// and 2 are read.
		String tableFields[] = strTableFields.trim().split(",");
		String strSql = "";
		List<Integer> fieldColList = new ArrayList<Integer>();
		String tableFieldList = "";
		for (int fieldIndex = 0; fieldIndex < tableFields.length; fieldIndex++) {
			if (!"".equals(tableFields[fieldIndex].trim())) {
				fieldColList.add(fieldIndex);
				tableFieldList = tableFieldList + tableFields[fieldIndex].trim()
						+ ",";
			}
		}
		if (tableFieldList.endsWith(",")) {
			tableFieldList = tableFieldList.substring(0,
					tableFieldList.length() - 1);
		}
		// 检测数据库表当中是否存在指定的字段名称
		try {
			// `WHERE 1=2` returns no rows, but the query still fails if the table or any field
			// does not exist; that failure is rethrown as a plain Exception.
			strSql = " SELECT " + tableFieldList + " FROM " + strTable
					+ " WHERE 1=2 ";
			conn.createStatement().execute(strSql);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw new Exception(ex.getMessage());
		}
		// 获取插入数据SQL
		String strInsertSql = "INSERT INTO " + strTable + "(" + tableFieldList
				+ ") VALUES(";
		// Adds one placeholder per kept field, so two fields give "VALUES(?,?)".
		for (int filedIndex = 0; filedIndex < fieldColList.size(); filedIndex++) {
			strInsertSql = strInsertSql + "?" + ",";
		}
		if (strInsertSql.endsWith(",")) {
			strInsertSql = strInsertSql.substring(0, strInsertSql.length() - 1);
		}
		strInsertSql = strInsertSql + ")";

		// 获取指定表的列类型列表
		ResultSetMetaData rsmd = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Integer> fieldColTypeList = new ArrayList<Integer>();
		try {
			// Re-runs the probe query only for its metadata. Columns come back in select order, so
			// entry i of `fieldColTypeList` is the SQL type of the i-th kept field.
			ps = conn.prepareStatement(strSql);
			rs = ps.executeQuery();
			if (rs == null) {
				throw new Exception("无法获取" + strTable + "表信息");
			}
			rsmd = rs.getMetaData();
			for (int column = 0; column < fieldColList.size(); column++) {
				fieldColTypeList.add(rsmd.getColumnType(column + 1));
			}
			if (rsmd == null) {
				throw new Exception("无法获取" + strTable + "表的字段信息");
			}
			rs.close();
			ps.close();

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new Exception(e.getMessage());
		}

		// 批量插入EXCEL文件中的数据
		ps = conn.prepareStatement(strInsertSql);

		// Rows before `fromRowNum` are skipped; for example, 1 skips a single header row.
		int rows = sheets[sheetNum].getRows();
		try {
			// With auto-commit off, all rows are committed together, or all rolled back if any row
			// fails.
			conn.setAutoCommit(false);
			for (int dataRow = fromRowNum; dataRow < rows; dataRow++) {
				for (int column = 0; column < fieldColList.size(); column++) {
					String value = sheets[sheetNum].getCell(
							fieldColList.get(column), dataRow).getContents()
							.trim();
					int fieldType = fieldColTypeList.get(column);
					switch (fieldType) {
					// An empty cell gives 0 and an unparsable one gives -1 after logging. "12"
					// gives 12, while "12.5" fails `Integer.valueOf` and gives -1.
					case Types.INTEGER:
						Integer intValue = 0;
						if (value != null && !value.equals("")) {
							try {
								intValue = Integer.valueOf(value);
							} catch (Exception e) {
								log.error(e.getMessage(), e);
								intValue = -1;
							}
						} else {
							intValue = 0;
						}
						ps.setInt(column + 1, intValue);
						break;
					case Types.FLOAT:
					case Types.NUMERIC:
					case Types.DECIMAL:
					case Types.DOUBLE:
						// Removes grouping commas and rounds to two decimals through "#0.00".
						// "1,234.567" becomes 1234.567, then "1234.57", then 1234.57. An empty
						// cell gives 0.00 and an unparsable one gives -0.01.
						Double dblValue = 0.00;
						if (value != null && !value.equals("")) {
							try {
								dblValue = Double
										.valueOf(new DecimalFormat("#0.00")
												.format(Double
														.parseDouble(value
																.replaceAll(",",
																		""))));
							} catch (Exception e) {
								log.error(e.getMessage(), e);
								dblValue = -0.01;
							}
						} else {
							dblValue = 0.00;
						}
						ps.setDouble(column + 1, dblValue);
						break;
					case Types.CHAR:
					case Types.VARCHAR:
						ps.setString(column + 1, value);
						break;
					// Types with no case here, such as dates, are bound as text and left to the
					// driver to convert.
					default:
						ps.setString(column + 1, value);
						break;
					}
				}
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			try {
				conn.rollback();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				e.printStackTrace();
			}
			ex.printStackTrace();
			throw new Exception(ex.getMessage());
		} finally {
			// Auto-commit is set back to true whatever it was before the call.
			ps.close();
			conn.setAutoCommit(true);
		}
	}

	/**
	 * 上传导入数据Excel文件到服务器临时文件
	 * 
	 * @param request
	 * @return
	 */
	public boolean uploadFile(HttpServletRequest request) {
		// Reads the request as a stream and saves each non-empty file part to the temp directory
		// under its base name. `strFileName` ends up as the last saved name, so a following `init`
		// loads that file. Any exception is logged and turns the result to false.
		boolean result = true;
		String strWarPath = Path.getWarPath();
		String saveFilePath = strWarPath
				+ "../" + "tempExlImp/";
		try {
			// 判断请求的内容是否为上传文件
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			if (isMultipart) {
				// 建立Servlet 文件上传
				ServletFileUpload upload = new ServletFileUpload();
				FileItemIterator iter = upload.getItemIterator(request);
				while (iter.hasNext()) {
					FileItemStream item = iter.next();
					InputStream stream = item.openStream();
					if (item.isFormField()) {
						continue;
					} else {
						// Parts whose stream reports no available bytes, such as an empty file
						// input, are skipped.
						if (stream.available() == 0) {
							continue;
						}
						String fileName = item.getName();
						if (fileName != null) {
							// Strips directory parts sent by some clients, so "C:\data\a.xls"
							// becomes "a.xls".
							fileName = FilenameUtils.getName(fileName);
							strFileName = fileName;
						}
						// The true flag makes `Streams.copy` close the output file after copying.
						Streams.copy(stream, new FileOutputStream(saveFilePath
								+ fileName), true);
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取表达式中以${...}定义的所有变量
	 * 
	 * @param str
	 * @return
	 */
	public static final String[] getVaribles(String str) {
		// Returns null for null or empty input, and an empty array when no `${` occurs. An
		// unclosed `${` makes `indexOf` return -1 and `substring` throw.
		if (str == null || str.equals("")) {
			return null;
		} else {
			int start = 0;
			int end = 0;
			int count = 0;
			// Each variable takes at least the three characters `${}`, so length/3 slots bound the
			// count. For "a${x}b${yy}" (length 11) that gives 3 slots, and the scan finds "x" then
			// "yy".
			String[] found = new String[str.length() / 3];
			while ((start = str.indexOf("${", end)) != -1) {
				end = str.indexOf("}", start);
				found[count++] = str.substring(start + 2, end);
			}
			// Copies the matches into an array of exactly the found count.
			String[] names = new String[count];
			for (int j = 0; j < count; j++) {
				names[j] = found[j];
			}
			return names;
		}
	}

}
