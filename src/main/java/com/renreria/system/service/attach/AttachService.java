/*
 * Keeps attachment records in MT_COM_ATTACH (or in a table set with setTableId) and their files on
 * disk, using one connection given by the caller. None of its statements commits, so the caller
 * controls the transaction. Files go under ATTACH_FILE_PATH plus a folder for each index table,
 * and each file is named by its attach id. update moves the current row and file into
 * MT_COM_ATTACH_HIST with the next version number, then saves the new content under the old attach
 * id. remove deletes rows together with their files, and for the main table it also deletes the
 * history rows that share the fileId. Most methods catch and print exceptions and return -1, null
 * or an empty list instead of throwing.
 */
package com.renreria.system.service.attach;

import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.framework.widgets.attach.Attach;
import com.renreria.system.service.file.FileService;
import com.renreria.util.common.Path;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class AttachService {
	/**
	 * This is set once, when the class loads, by the static block below.
	 */
	public static String ATTACH_FILE_PATH = "";
	public static final String ATTACH_FILE_DEFAULT_FOLDER = "other/";
	private  String tableId = "mt_com_attach"; //默认附件表，历史表用来记录某个附件的多个版本
	/**
	 * The caller owns this connection; nothing in this class closes it.
	 */
	private Connection conn = null;
	
	/**
	 * 初始化附件存储路径
	 */
	static {
		ATTACH_FILE_PATH = UTILSysProperty.getProp("ATTACHFILEPATH");
		if (ATTACH_FILE_PATH == null || ATTACH_FILE_PATH.equals("")) {
			// Without the ATTACHFILEPATH property, files go to an attach/ folder under the war
			// path.
			ATTACH_FILE_PATH = Path.getWarPath() + "attach/";
		}else{
			// A configured path always ends up ending in '/': for example "D:/files" becomes
			// "D:/files/". A path ending in a backslash also gets '/' added.
			if(ATTACH_FILE_PATH.lastIndexOf("/") != ATTACH_FILE_PATH.length() - 1){
				ATTACH_FILE_PATH = ATTACH_FILE_PATH + "/";
			}
		}
	}

	public void setTableId(String tableId){
		// An empty string leaves the default table in place.
		if(!"".equals(tableId)){
			this.tableId = tableId;
		}
	}
	public AttachService(Connection conn) {
		this.conn = conn;
	}
	
	

	/**
	 * 更新附件：原附件转入历史表，新文件以原附件ID保存
	 * 
	 * @param histAttach
	 * @param userId
	 * @throws Exception
	 */
	public void update(Attach histAttach,String userId) throws Exception {
		DbUtil db = new DbUtil(conn);
		String fileId = histAttach.getFileId();
		
		// fileId ties together all versions of one attachment, so it finds the row that is current
		// now.
		String sql = "select attachid from mt_com_attach where fileid=? ";
		String attachId = db.queryForString(sql,new String[]{fileId});
		// The main table is named here on purpose, whatever tableId is set to.
		Attach attach = getAttach("mt_com_attach", attachId);//这里是数据库中已存在的文件
		// This deletes the old row and renames its file, which frees both the attach id and the
		// file name for the new version.
		saveHistory(attach,userId);//保存到历史表
		//不要误删
		String uuid = attach.getAttachId();
		String histAttachFile = histAttach.getAttachFile();
		// The new version takes over the old attach id as its id and its file name, so anything
		// that refers to that id now gets the newest content.
		histAttach.setAttachId(uuid);
		histAttach.setAttachFile(uuid);

		histAttach.setUpdateUser(userId);
		histAttach.setUpdateTime(StringTools.getCurDatetime());
		try {
			// The uploaded file, stored under its own name, is copied to the old id's name in the
			// same folder: path/tmp1 becomes path/<old id>.
			File storefile = new File(histAttach.getAttachFilePath()	+ histAttachFile);
			File file = new File(histAttach.getAttachFilePath() + uuid);
			new com.renreria.system.service.file.FileService().copyFile(storefile, file);
		} catch (Exception e) {
			throw e;
		}
		// Inserting with the old id works only because saveHistory has already deleted that row.
		save(histAttach);
	}

	/**
	 * 保存附件
	 * 
	 * @param attach
	 * @return
	 */
	public int save(Attach attach) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int result = -1;
		try {
			String sql = "insert into MT_COM_ATTACH(  \tATTACHID, ATTACHNAME, ATTACHFILE, ATTACHFILEPATH, ATTACHTYPE,  \tUPDATEUSER, UPDATETIME, INDEXTABLE, INDEXMETADATA, INDEXID,  \tPROPERTY,FILESIZE ,FILEID ) values (?,?,?,?,?, ?,?,?,?,?, ?,?,? )";

			ps = conn.prepareStatement(sql);
			ps.setString(1, attach.getAttachId());
			ps.setString(2, attach.getAttachName());
			ps.setString(3, attach.getAttachFile());
			ps.setString(4, attach.getAttachFilePath());
			ps.setString(5, attach.getAttachType());
			ps.setString(6, attach.getUpdateUser());
			ps.setString(7, attach.getUpdateTime());
			ps.setString(8, attach.getIndexTable());
			ps.setString(9, attach.getIndexMetadata());
			ps.setString(10, attach.getIndexId());
			ps.setString(11, attach.getProperty());
			// The numeric size is stored as a string, the same as every other column.
			ps.setString(12, String.valueOf(attach.getFileSize()));
			ps.setString(13, attach.getFileId());
			result = ps.executeUpdate();

			// ATTACHTXT is written by a separate update after the insert; the method returns only
			// the insert's row count, or -1 on failure.
			sql = "update MT_COM_ATTACH set ATTACHTXT = ? where ATTACHID = ? ";
			ps = conn.prepareStatement(sql);
			ps.setString(1, attach.getAttachTxt());
			ps.setString(2, attach.getAttachId());
			ps.execute();
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
			DbUtil.close(rs);
			DbUtil.close(ps);
		}
		return result;
	}

	/**
	 * 保存附件的历史版本
	 * 
	 * @param attach
	 * @param userId
	 * @return
	 */
	public int saveHistory(Attach attach, String userId) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int result = -1;
		try {
			int verid = 0;
			// With no earlier history, MAX gives SQL NULL, getInt reads it as 0, and the first
			// version becomes 1. With versions 1 and 2 already stored, the next is 3.
			String sql = "SELECT MAX(verid) verid FROM MT_COM_ATTACH_HIST WHERE fileid = ? ";
			ps = conn.prepareStatement(sql);
			ps.setString(1, attach.getFileId());
			rs = ps.executeQuery();
			if (rs.next()) {
				verid = rs.getInt(1);
			}
			DbUtil.close(rs);
			DbUtil.close(ps);

			// This new id is both the history row's id and its file name.
			String newuuid = StringTools.getUUID();
			int ii = 1;

			sql = "insert into MT_COM_ATTACH_HIST(  \tATTACHID, ATTACHNAME, ATTACHFILE, ATTACHFILEPATH, ATTACHTYPE,  \tUPDATEUSER, UPDATETIME, INDEXTABLE, INDEXMETADATA, INDEXID,  \tPROPERTY,FILESIZE ,ATTACHTXT,FILEID, userid,\t\tapplytime,verid ) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,? )";

			ps = conn.prepareStatement(sql);
			ps.setString(ii++, newuuid);
			ps.setString(ii++, attach.getAttachName());

			ps.setString(ii++, newuuid);
			ps.setString(ii++, attach.getAttachFilePath());
			ps.setString(ii++, attach.getAttachType());
			ps.setString(ii++, attach.getUpdateUser());
			ps.setString(ii++, attach.getUpdateTime());
			ps.setString(ii++, attach.getIndexTable());
			ps.setString(ii++, attach.getIndexMetadata());
			ps.setString(ii++, attach.getIndexId());
			ps.setString(ii++, attach.getProperty());
			ps.setString(ii++, String.valueOf(attach.getFileSize()));
			ps.setString(ii++, attach.getAttachTxt());
			ps.setString(ii++, attach.getFileId());
			ps.setString(ii++, userId);
			ps.setString(ii++, StringTools.getCurDatetime());
			ps.setString(ii++, ++verid + "");
			result = ps.executeUpdate();

			String oldFilePath = attach.getAttachFilePath()
					+ attach.getAttachId();
			File oldFile = new File(oldFilePath);
			// The file is renamed inside the same folder from the old attach id to newuuid, so the
			// history row points at it.
			oldFile.renameTo(new File(attach.getAttachFilePath()
					+ newuuid));

			{
				// The current row leaves the main table, and the method returns this delete's row
				// count.
				sql = " delete from MT_COM_ATTACH "
						+ " where ATTACHID = ?";
				ps = conn.prepareStatement(sql);
				ps.setString(1, attach.getAttachId());
				result = ps.executeUpdate();
			}

		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
			DbUtil.close(rs);
			DbUtil.close(ps);
		}
		return result;
	}

	/**
	 * 附件列表
	 * 
	 * @param indexTable
	 * @param indexId
	 * @return
	 */
	public List<Attach> getAttachList(String indexTable, String indexId) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Attach> list = new ArrayList<Attach>();
		try {
			 String sql = 
			 "select ATTACHID  from MT_COM_ATTACH "
			 + " where 1=1 "
			 + " and INDEXTABLE=? and INDEXID=? "
			 + " order by UPDATETIME ";
			ps = conn.prepareStatement(sql);
			ps.setString(1, indexTable);
			ps.setString(2, indexId);
			rs = ps.executeQuery();
			Attach attach = null;
			while (rs.next()) {
				// Each id is reloaded through getAttach, which reads from the current tableId,
				// while this list query always reads MT_COM_ATTACH.
				attach = getAttach(rs.getString(1));
				list.add(attach);
			}
			return list;
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
			DbUtil.close(rs);
			DbUtil.close(ps);
		}
		return list;
	}

	/**
	 * 某个表的某个附件
	 * 
	 * @param tableId
	 * @param attach
	 * @throws Exception
	 */
	public int remove(String tableId, Attach attach) throws Exception {
		PreparedStatement ps = null;
		int result = -1;
		if (attach == null)
			return result;
		try {
			// The table name goes into the SQL text as given, not as a bind parameter.
			String sql = " delete from  "+tableId+ " where ATTACHID = ?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, attach.getAttachId());
			result = ps.executeUpdate();

			// 删除物理文件
			if (result > 0) {
				File file = new File(attach.getAttachFilePath() + attach.getAttachFile());
				if (file.exists())
					file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbUtil.close(ps);
		}
		return result;
	}

	/**
	 * 附件 页面附件，包括历史附件
	 * 
	 * @param attach
	 * @throws Exception
	 */
	public int remove(Attach attach) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int result = -1;
		if (attach == null)
			return result;
		try {
			remove(tableId,attach);
			// The history purge runs only while the main table is in use; each history row with
			// the same fileId is loaded and removed along with its file.
			if(tableId.equals("mt_com_attach")){
				String sql = "select * from mt_com_attach_hist where fileid = ? ";
				ps = conn.prepareStatement(sql);
				ps.setString(1, attach.getFileId());
				rs = ps.executeQuery();
				while (rs.next()) {
					String attachId = rs.getString("attachId");
					remove("mt_com_attach_hist",getAttach("mt_com_attach_hist",attachId));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbUtil.close(ps);
		}
		return result;
	}

	/**
	 * 某个表的附件列表
	 * 
	 * @param indexTable
	 * @param indexId
	 * @throws Exception
	 */
	public void remove(String indexTable, String indexId) throws Exception {
		List<Attach> list = getAttachList(indexTable, indexId);
		int attachlistSize = list.size();
		// A failure on one attachment is printed and does not stop the rest from being removed.
		for (int i = 0; i < attachlistSize; i++) {
			Attach attach = list.get(i);
			try {
				remove(attach);
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}
	}

	/**
	 * 取得某个附件的文件，文件不存在时返回null
	 * 
	 * @param attach
	 * @return
	 * @throws Exception
	 */
	public File getAttachFile(Attach attach) throws Exception {
		File file = new File(getAttachFilePath(attach));
		if(!file.exists()) return null;
		return file;
	}

	/**
	 * 取得附件的物理文件路径
	 * 
	 * @param attach
	 * @return
	 * @throws Exception
	 */
	public String getAttachFilePath(Attach attach) throws Exception {
		String filePath = "";
		if (attach != null) {
			filePath = attach.getAttachFilePath();
			// A stored path ending in '/' or '\' is a folder, so the attach id is added:
			// "/data/doc/" and "abc" give "/data/doc/abc". Any other path counts as the full file
			// path. An empty stored path makes charAt throw, and a null attach gives "".
			switch (filePath.charAt(filePath.length() - 1)) {
			case '/':
			case '\\':
				filePath = attach.getAttachFilePath() + attach.getAttachId();
				break;
			default:
				break;
			}
		}
		return filePath;
	}

	/**
	 * 把附件的存储文件写回本地附件目录（附件路径/索引表/附件ID），供按本地路径读取文件（如文书模板）
	 * 
	 * @param attach
	 * @throws Exception
	 */
	public void reFreshLocalFile(Attach attach) throws Exception {
		File storefile = new File(getAttachFilePath(attach));
		// The copy goes to ATTACH_FILE_PATH/<indexTable>/<attachId>.
		File file = new File(ATTACH_FILE_PATH + attach.getIndexTable() + "/" + attach.getAttachId());
		// Copying is skipped when the stored file is missing or when both paths resolve to the
		// same file, which would otherwise mean copying a file onto itself.
		if (storefile.exists() && !storefile.getCanonicalPath().equals(file.getCanonicalPath())) {
			new FileService().copyFile(storefile, file);
		}
	}

	/**
	 * 某个表某条记录的附件（有多个时取最新上传的一个），没有时返回null
	 * 
	 * @param indexTable
	 * @param indexId
	 * @return
	 * @throws Exception
	 */
	public Attach getAttachByIndexId(String indexTable, String indexId) throws Exception {
		// Sorted newest first, so the first row is the latest upload.
		String sql = "select ATTACHID from MT_COM_ATTACH where INDEXTABLE=? and INDEXID=? order by UPDATETIME desc";
		String attachId = new DbUtil(conn).queryForString(sql, new String[]{indexTable, indexId});
		return attachId == null ? null : getAttach(attachId);
	}

	/**
	 * 取得某个具体的附件对象
	 * 
	 * @param attachId
	 * @return
	 * @throws Exception
	 */
	public Attach getAttach(String attachId) throws Exception {
		return getAttach(tableId,attachId);
	}

	/**
	 * 取得某个具体的附件对象
	 * 
	 * @param tableId
	 * @param attachId
	 * @return
	 * @throws Exception
	 */
	public Attach getAttach(String tableId,String attachId) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Attach attach = null;
		try {
			// The table name is joined into the SQL text. The method returns null when no row
			// matches or the query fails.
			String sql = " select  \tATTACHID, ATTACHNAME, ATTACHFILE, ATTACHFILEPATH, ATTACHTYPE,  \tUPDATEUSER, UPDATETIME, INDEXTABLE, INDEXMETADATA, INDEXID,  \tPROPERTY,FILESIZE,ATTACHTXT,FILEID  from  "+tableId+" where ATTACHID = ?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, attachId);
			rs = ps.executeQuery();
			if (rs.next()) {
				attach = new Attach();
				attach.setAttachId(rs.getString(1));
				attach.setAttachName(rs.getString(2));
				attach.setAttachFile(rs.getString(3));
				attach.setAttachFilePath(rs.getString(4));
				attach.setAttachType(rs.getString(5));
				attach.setUpdateUser(rs.getString(6));
				attach.setUpdateTime(rs.getString(7));
				attach.setIndexTable(rs.getString(8));
				attach.setIndexMetadata(rs.getString(9));
				attach.setIndexId(rs.getString(10));
				attach.setProperty(rs.getString(11));
				attach.setFileSize(rs.getLong(12));
				attach.setAttachTxt(rs.getString(13));
				attach.setFileId(rs.getString(14));
			}
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
			DbUtil.close(rs);
			DbUtil.close(ps);
		}
		return attach;
	}

	/**
	 * 把oldIndexTable的附件复制给另外
	 * 
	 * @param oldIndexTable
	 * @param oldIndexId
	 * @param indexTable
	 * @param indexId
	 */
	public void copyAttach(String oldIndexTable, String oldIndexId, String indexTable, String indexId) {
		copyAttach(oldIndexTable, oldIndexId, indexTable, indexId, "");
	}

	/**
	 * 把oldIndexTable的附件复制给另外
	 * 
	 * @param oldIndexTable
	 * @param oldIndexId
	 * @param indexTable
	 * @param indexId
	 * @param userId
	 */
	public void copyAttach(String oldIndexTable, String oldIndexId, String indexTable, String indexId, String userId) {

		List<Attach> l = getAttachList(oldIndexTable, oldIndexId);
		for (Attach attach : l) {
			String path = attach.getAttachFilePath();
			String attachId = attach.getAttachId();
			String filename = attach.getAttachName();
			// The source's attach id is passed as the fileId argument, so copyAttachFile finds the
			// source file by its id-based name.
			copyAttachFile(indexTable, indexId, path, attachId, filename, userId);
		}
	}

	/**
	 * 把某个表的附件复制
	 * 
	 * @param indexTable
	 * @param indexId
	 * @param path
	 * @param fileId
	 * @param filename
	 */
	public void copyAttachFile(String indexTable, String indexId, String path, String fileId, String filename) {
		copyAttachFile(indexTable, indexId, path, fileId, filename, "");
	}

	/**
	 * 把某个表的附件复制
	 * 
	 * @param indexTable
	 * @param indexId
	 * @param path
	 * @param fileId
	 * @param filename
	 * @param userId
	 */
	public void copyAttachFile(String indexTable, String indexId, String path, String fileId, String filename, String userId) {
		try {
			String attachId = StringTools.getUUID();
			String attachFilePath = ATTACH_FILE_PATH;
			// With an empty indexTable, the copy goes into the shared "other/" folder.
			if (!"".equals(indexTable)) {
				attachFilePath += indexTable + "/";
			} else {
				attachFilePath += ATTACH_FILE_DEFAULT_FOLDER;
			}

			long fileSize = 0;
			String fname = filename;
			// A non-empty fileId names the source file on disk; otherwise the display name is
			// used.
			if(!fileId.equals("")){
				fname = fileId;
			}
			File storefile = new File(path + fname);
			// File.length gives 0 for a missing source, so a missing file is recorded with size 0.
			fileSize = storefile.length();

			// The target folder is created when needed, before the copy.
			if (!(new File(attachFilePath)).exists())
				(new File(attachFilePath)).mkdirs();
			String swapfile = attachFilePath + attachId;
			File file = new File(swapfile);

			new FileService().copyFile(storefile, file);

			Attach attach = new Attach();
			// Both attachFile and attachId get the new uuid, which matches the folder-plus-id
			// naming that getAttachFilePath expects.
			attach.setAttachFile(attachId);
			attach.setAttachFilePath(attachFilePath);
			attach.setAttachId(attachId);
			attach.setAttachName(filename);
			attach.setUpdateTime(StringTools.getCurDatetime());
			attach.setUpdateUser(userId);
			attach.setIndexTable(indexTable);
			attach.setIndexId(indexId);
			attach.setFileSize(fileSize);
			
			save(attach);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
}
