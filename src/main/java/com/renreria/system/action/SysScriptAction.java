/*
 * A Spring controller, chosen by the "method" request parameter, that manages script files under
 * the web application's WEB-INF/classes/com/tws/script directory. It mirrors them as SysScript
 * rows that form a tree: cpath holds a node's full path, path holds a directory and pid holds the
 * parent row's id. main and resetTree walk the directory with findDir and insert any missing rows.
 * edit shows file text read by filetoString; editSave writes it back through writeFile and stores
 * a Base64 copy; saveFile copies an uploaded attachment into the tree; delete removes both file
 * and row. Paths that are written are first checked by isInScriptDir, and every handler closes its
 * own connection in finally.
 */
package com.renreria.system.action;

import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.widgets.attach.Attach;
import com.renreria.system.service.script.SysScript;
import com.renreria.system.service.script.SysScriptService;
import com.renreria.util.common.Path;
import com.renreria.util.db.DbUtil;
import com.renreria.util.encrypt.Base64Util;
import com.renreria.util.file.FileUtil;
import com.renreria.util.string.StringUtil;
import com.renreria.util.web.WebUtil;
import com.renreria.system.service.attach.AttachService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller 
@RequestMapping(value = "/sysScript.do")
public class SysScriptAction 
{
	/**
	 * Info entries carry a message, a table label and the request; error entries carry the
	 * exception.
	 */
	private Log log = new LogCommon(SysScriptAction.class);
	
	/**
	 * JSP views returned by main, edit and list respectively.
	 */
	private static final String MAIN_VIEW = "sys/script/main.jsp";
	private static final String EDIT_VIEW = "sys/script/edit.jsp";
	private static final String LIST_VIEW = "sys/script/list.jsp";
	
	/**
	 * 主页
	 */
	@RequestMapping(params = "method=main")
	public ModelAndView main(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		log.info("进入脚本管理主界面", "脚本管理表", request);
		
		ModelAndView modelAndView = new ModelAndView(MAIN_VIEW);
		String scriptId = StringUtil.showNull(request.getParameter("scriptId"));		
		// An empty scriptId is sent to the view as "0".
		if (scriptId.equals("")) {
			scriptId = "0";
		}
		Connection conn = null;
		try{
	      	conn = new DBConnect().getConnect();	      		      
	        SysScriptService sysScriptService = new SysScriptService();
	        // The root of the script tree; the same expression is rebuilt in resetTree, findDir
	        // and isInScriptDir, so all four must change together.
	        String toPath = Path.getWarPath() + "/WEB-INF/classes/" + "com/tws/script";  //默认在com.tws.script包下面创建文件
	        SysScript script = (SysScript) sysScriptService.queryByCPath(conn, new String[] { toPath });
	        // Each visit to the main page adds rows for files or folders that were put on disk
	        // since the last walk; findDir logs its own errors and does not throw them.
	        findDir(request, response, toPath);
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}finally{
			DbUtil.close(conn);
		}	
		modelAndView.addObject("scriptId", scriptId);
		return modelAndView;
	}
	
	@RequestMapping(params = "method=list")
	public ModelAndView list(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		log.info("进入脚本管理列表界面", "脚本管理表", request);
		
		ModelAndView modelAndView = new ModelAndView(LIST_VIEW);
		String scriptId = StringUtil.showNull(request.getParameter("scriptId"));
		modelAndView.addObject("scriptId", scriptId);
		return modelAndView;
	}
	
	/**
	 * 脚本管理数据维护界面
	 */
	@RequestMapping(params = "method=edit")
	public ModelAndView edit(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		log.info("进入脚本管理编辑界面", "脚本管理表", request);
		
		ModelAndView view = new ModelAndView(EDIT_VIEW);
		String editType = StringUtil.showNull(request.getParameter("editType"));
		String id = StringUtil.showNull(request.getParameter("id"));
		String scriptId = StringUtil.showNull(request.getParameter("scriptId"));
		Connection conn = null;
		try
		{
			conn = new DBConnect().getConnect();
			SysScriptService sysScriptService = new SysScriptService();
			SysScript sysScript = (SysScript)sysScriptService.query(conn, new Object[]{id});
			SysScript sysScript1 = (SysScript)sysScriptService.query(conn, new Object[]{scriptId});
			// No row for id means add mode. The new record takes its directory from the node
			// selected by scriptId: a name containing ".js" is a file, so its parent path is used;
			// otherwise the node is a folder, so its cpath is used. For example, selecting
			// R/a/x.js gives R/a, and selecting folder R/a also gives R/a.
			if(sysScript == null)
			{	
				editType = "add";
				sysScript = new SysScript();
				if(sysScript1.getFname().indexOf(".js")!= -1){
					sysScript.setPath(sysScript1.getPath());
				}else{
					sysScript.setPath(sysScript1.getCpath());
				}
			}else
			{
				editType = "update";
				//读取文件的内容
				String fileContent = filetoString(sysScript.getCpath());
				System.out.println(fileContent);
				sysScript.setFileContent(fileContent);
			}
			view.addObject("sysScript", sysScript);
		}catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}finally
		{
			DbUtil.close(conn);
		}	
		// These are added outside the try, so the view still receives them when loading fails.
		view.addObject("editType", editType);
		view.addObject("id", id);
		view.addObject("scriptId", scriptId);
		return view;
	}

	/**
	 * 保存修改或新增信息
	 */
	@RequestMapping(params = "method=editSave")
	public ModelAndView editSave(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		Map<String, String> resultMap = new HashMap<String, String>();
		// Request parameters are bound onto a SysScript, including cpath and the edited
		// fileContent.
		SysScript sysScript = WebUtil.handleRequestParams(SysScript.class, request);
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			// Auto-commit is off so the row update is either committed or rolled back in the
			// catch.
			conn.setAutoCommit(false);
			if(sysScript!=null){
				String str = sysScript.getFileContent();			
				// Reverses the page markup: "&nbsp;" becomes a carriage return and "<BR>" a
				// newline, so "a<BR>b<BR>" becomes "a\nb\n".
				str = str.replace("&nbsp;", "\r");
				str = str.replace("<BR>", "\n");
				// cpath comes from the request, so it must resolve inside the script root;
				// otherwise the exception reaches the catch and the reply is result 0.
				if (!isInScriptDir(sysScript.getCpath())) {
					throw new RuntimeException("文件路径无效！");
				}
				//写文件
				writeFile(sysScript.getCpath(),str);
				
				//写数据库
		        String strs = Base64Util.encodeFromStr(str, "UTF-8");
		        // The file holds plain text and the row holds its Base64 form. Because the file is
		        // written before the update, a later rollback leaves the new text on disk.
		        sysScript.setFileContent(strs);
			}	
			
			SysScriptService sysScriptService = new SysScriptService();
			LogInfo logInfo = new LogInfo(request);
			sysScriptService.setLogInfo(logInfo);
			sysScriptService.update(conn, sysScript);
			
			conn.commit();
			conn.setAutoCommit(true);
			resultMap.put("result", "1");   //保存成功返回1
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			DbUtil.rollback(conn);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}
		// The reply is a one-element JSON array such as [{"result":"1"}]; returning null means no
		// view is resolved.
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		return null;
	}
	
	/**
	 * 删除选中的脚本管理记录
	 */
	@RequestMapping(params = "method=delete")
	public ModelAndView delete(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Map<String, String> resultMap = new HashMap<String, String>();
		String id = StringUtil.showNull(request.getParameter("id"));
		Connection conn = null;
		
		try
		{
			conn = new DBConnect().getConnect();
			SysScriptService sysScriptService = new SysScriptService();
			// The row is looked up by id, and its cpath names the file or folder on disk.
			SysScript sysScript1 = (SysScript)sysScriptService.query(conn, new Object[]{id});
			LogInfo logInfo = new LogInfo(request);
			sysScriptService.setLogInfo(logInfo);
			File file = new File(sysScript1.getCpath());		
			// The row is deleted only when the path exists on disk; a missing file gives result 0
			// and keeps the row.
			if(file.exists()){
				file.delete();
				sysScriptService.delete(conn, sysScript1);
				resultMap.put("result", "1");   //删除成功返回1
			}else{
				resultMap.put("result", "0"); //删除失败返回0
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			resultMap.put("result", "0");
			conn.rollback();
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		}
		finally
		{
			DbUtil.close(conn);
		}	
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		return null;
	}
	
	/**
	 * 重新生成树
	 */
	@RequestMapping(params = "method=resetTree")
	public ModelAndView resetTree(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Map<String, String> resultMap = new HashMap<String, String>();
		
		Connection conn = null;
		
		try
		{
			conn = new DBConnect().getConnect();
			SysScriptService sysScriptService = new SysScriptService();
			LogInfo logInfo = new LogInfo(request);
			sysScriptService.setLogInfo(logInfo);
			// Every row is cleared, then the tree is rebuilt from the root. findDir works on its
			// own connection, not this one.
			sysScriptService.deleteAll(conn);
			String toPath = Path.getWarPath() + "/WEB-INF/classes/" + "com/tws/script";  //默认在com.tws.script包下面创建文件
			findDir(request, response, toPath);
			resultMap.put("result", "1");   //保存成功返回1
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			resultMap.put("result", "0");
			conn.rollback();
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		}
		finally
		{
			DbUtil.close(conn);
		}
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		return null;
	}
	
	/* 递归遍历文件目录方法  */
	private void findDir(HttpServletRequest request, HttpServletResponse response,String path) throws Exception{
		// Each call, including every recursive one, opens and closes its own connection. Rows are
		// inserted only beneath a parent that already has a row, so the walk fills the tree
		// top-down.
		Connection conn = null;
		try{
			conn = new DBConnect().getConnect();	      		      
	        SysScriptService sysScriptService = new SysScriptService();
	        String toPath = Path.getWarPath() + "/WEB-INF/classes/" + "com/tws/script";  //默认在com.tws.script包下面创建文件
	        File dir=new File(path);
	        SysScript sysScript1 = (SysScript)sysScriptService.queryByCPath(conn, new String[] { path });
			//判断数据是否存在，不存在就添加
	        if(sysScript1==null && path.equals(toPath)){
	        	String fname = toPath.substring(toPath.lastIndexOf("/")+1);
	        	SysScript sysScripts = new SysScript();
	        	sysScripts.setCpath(toPath);
	        	sysScripts.setPath(path);
	        	sysScripts.setPid("0");
	        	sysScripts.setFname(fname);
	        	sysScriptService.add(conn, sysScripts);
	        }
	        // A path that is not a directory adds nothing and only prints its name at the end.
	        if(dir.isDirectory()){
	        	System.out.println("获取文件夹下的集合");
	        	//获取文件夹下的集合
		        String[] children = dir.list();
		        for(int i=0; i<children.length; i++) {
		        	String chidPath = path+'/'+children[i];
		        	File child = new File(chidPath);
		        	if(child.isDirectory())
		        	{
		        		SysScript sysScript2 = new SysScript();
		        		//判断数据是否存在，不存在就添加  		 
		        		if(chidPath !=null && sysScript1 != null)
		        		{		   
		        			String fname = chidPath.substring(chidPath.lastIndexOf("/")+1);
		        			SysScript sysScript4 = (SysScript)sysScriptService.queryByCPath(conn, new String[] { chidPath });
		        			if(sysScript4 == null){
					        	sysScript2.setCpath(chidPath);
					        	sysScript2.setPath(sysScript1.getPath());
					        	sysScript2.setPid(sysScript1.getId());
					        	sysScript2.setFname(fname);
					        	sysScriptService.add(conn, sysScript2);
							}		   
		        			// The recursion handles this child's own children and files.
		        			findDir(request, response,chidPath); 
		        		}else{
		        			// On the first walk the root row is inserted after sysScript1 was
		        			// read, so its children land here. The parent is looked up again by
		        			// the folder path, now found, and each child gets that folder as path
		        			// and its id as pid.
		        			String fname = chidPath.substring(chidPath.lastIndexOf("/")+1);   //文件夹名
		        			int index = chidPath.lastIndexOf("/");
		        			String paths = chidPath.substring(0, index);
		        			SysScript sysScript4 =(SysScript) sysScriptService.queryByCPath(conn, new String[] { paths });
		        			if(sysScript4!=null){
		        				SysScript sysScripts = (SysScript)sysScriptService.queryByCPath(conn, new String[] { chidPath });
		        				if(sysScripts==null){
		        					sysScript2.setCpath(chidPath);
		        					sysScript2.setPath(paths);
		        					sysScript2.setPid(sysScript4.getId());
		        					sysScript2.setFname(fname);
		        					sysScriptService.add(conn, sysScript2);
		        				}
		        			}
		        			findDir(request, response,chidPath);   //递归：在遍历一遍
		        		}
		        	}
		        	else
		        	{
		        		// A file gets a row only when its folder has one: R/a/x.js becomes fname
		        		// x.js, path R/a and pid of R/a's row.
		        		System.out.println("文件-----读取"+child.getName());		
		        		SysScript sysScript5 = new SysScript();
		        		SysScriptService sysScriptService1 = new SysScriptService();
		        		int index = chidPath.lastIndexOf("/");
	        			String paths = chidPath.substring(0, index);
						//查询当前文件的文件夹是否存在
	        			SysScript sysScript4 = (SysScript)sysScriptService.queryByCPath(conn, new String[] { paths });
	        			if(sysScript4!=null){
	        				String filePath = paths +"/"+ child.getName();
	        				SysScript sysScripts = (SysScript)sysScriptService.queryByCPath(conn, new String[] { filePath });
	        				if (sysScripts == null) {					    			        
					        	sysScript5.setCpath(filePath);
					        	sysScript5.setPath(paths);
					        	sysScript5.setFname(child.getName());
					        	sysScript5.setPid(sysScript4.getId());
					        	sysScriptService1.add(conn, sysScript5);
	        				}
	        			}
		        	}    	
		        }
		        // The return skips the print below, which is reached only for non-directories.
		        return;
	        }
	        System.out.println("文件夹"+dir.getName());	
		}catch(Exception e){
			// Errors are only logged, so callers such as resetTree still report result 1.
			log.error(e.getMessage(), e);
		}
		finally{
			DbUtil.close(conn);
		}
	}
	
	/**
	 * 保存选择文件
	 */
	@RequestMapping(params = "method=saveFile")
	public ModelAndView saveFile(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		Map<String, String> resultMap = new HashMap<String, String>();
		String indexId = StringUtil.showNull(request.getParameter("attachId"));
		String indexTable = StringUtil.showNull(request.getParameter("indexTable"));
		String path = StringUtil.showNull(request.getParameter("path"));
		String scriptId = StringUtil.showNull(request.getParameter("scriptId"));
		System.out.println(path);
		Connection conn = null;
		try 
		{
			conn = new DBConnect().getConnect();
			conn.setAutoCommit(false);
			AttachService attachService = new AttachService(conn);
			// The attachment is looked up by its table and id; a missing record throws, and a
			// record whose file is gone returns result 0.
			Attach attach = attachService.getAttachByIndexId(indexTable, indexId);
			if(attach == null)
			{
				throw new RuntimeException("找不到文件！");				
			}
			String attachPath = attachService.getAttachFilePath(attach);
			File file = new File(attachPath);
			if(!file.exists()){
				resultMap.put("result", "0");
				resultMap.put("error", "找不到文件！");
			}else{
				SysScriptService sysScriptService = new SysScriptService();
				SysScript sysScript1 = (SysScript)sysScriptService.query(conn, new String[] { scriptId });
				String toPath = "";
				String pid = "";
				// The same ".js" rule as edit. A selected file puts the copy beside it, with its
				// parent path and pid; a selected folder puts the copy inside it, with its cpath
				// and id. Folder R/a with id 7 and attachment y.js gives R/a/y.js with pid 7.
				if(sysScript1.getFname().indexOf(".js")!= -1){  //判断是否为js文件
					path = sysScript1.getPath();
					pid = sysScript1.getPid();
					toPath = path +"/"+ attach.getAttachName();
				}else{
					path = sysScript1.getCpath();
					pid = sysScript1.getId();
					toPath = path +"/"+ attach.getAttachName();
				}
				// The attachment name is part of the checked path, so a name that resolves outside
				// the root is rejected.
				if (!isInScriptDir(toPath)) {
					throw new RuntimeException("文件路径无效！");
				}
				// 创建file对象
				File newFile = new File(toPath); 
				FileUtil.copyFile(file, newFile);	
				// Copying over an existing name keeps its row and replaces only the file.
				SysScript sysScript3 = (SysScript)sysScriptService.queryByCPath(conn, new String[] { toPath });
				if(sysScript3 == null)
				{
					SysScript sysScript = new SysScript();
					sysScript.setCpath(toPath);
					sysScript.setPath(path);
					sysScript.setPid(pid);
					sysScript.setFname(attach.getAttachName());
					sysScriptService.add(conn, sysScript);
				}
				// Commit runs only on the branch that added rows; the not-found branch has nothing
				// to commit.
				conn.commit();
				resultMap.put("result", "1");   //保存成功返回1
			}	
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			DbUtil.rollback(conn);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
		return null;
	}
	
	//判断路径是否位于脚本目录下
	private static boolean isInScriptDir(String path) throws Exception
	{
		if (path == null) {
			return false;
		}
		// Both paths are made canonical, so ".." parts and links are resolved before comparing.
		// Path.startsWith compares whole name elements, so ".../scripts2" does not match
		// ".../script", while the root itself counts as inside.
		File base = new File(Path.getWarPath() + "/WEB-INF/classes/" + "com/tws/script").getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}
	
	//文件转String
	public String filetoString(String path)
	{
		
		FileInputStream file=null ;
		BufferedReader reader = null;
		InputStreamReader inputFileReader = null;
		// Lines are read as UTF-8 and their terminators dropped, so "\r\n" and "\n" both become
		// "<BR>". "a\nb" becomes "a<BR>b<BR>". On an IOException the method returns null.
		String content ="";
		String tempString = null;
		try {
			file = new FileInputStream(path) ;
			inputFileReader = new InputStreamReader(file,"utf-8"); // 建立一个输入流对象reader
	        reader = new BufferedReader(inputFileReader);          // 建立一个对象，它把文件内容转成计算机能读懂的语言
            //一次读入一行，直到读入null为文件结束1
            while ((tempString = reader.readLine()) != null) {
                content = content + tempString+"<BR>";
            }
            reader.close();
            return content;
		} catch (IOException e) {
			e.printStackTrace();
		}finally {  
	            if (reader != null) {  
	                try {  
	                    reader.close();  
	                } catch (IOException e) {  
	                }  
	            }  
	        }  
		return null;
		
	}
	//写文件
	public  void writeFile(String path,String fileContent)
	{
	    try {
	        File f = new File(path);
	        // A missing file is created with its parent folders. FileOutputStream then replaces
	        // any existing content with the UTF-8 text.
	        if (!f.exists()) {
	            f.getParentFile().mkdirs();  //新建文件所在的文件夹
	            f.createNewFile();
	        }
	        OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream(f),"utf-8");   /*写到txt的字符编码，读入的utf-8编码*/
	        BufferedWriter writer = new BufferedWriter(write);
	         writer.write(fileContent);
	         writer.close();
	   
	    } catch (Exception e) {
	    	// Failures are rethrown unchecked, so editSave rolls back and reports result 0.
	    	throw new RuntimeException(e.getMessage(), e);
	    }
	}
}
