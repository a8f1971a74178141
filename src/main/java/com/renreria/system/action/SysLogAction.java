/*
 * Serves the log management screens: two plain pages, a JSON grid of log rows read from one of
 * four database tables chosen by a type parameter, deletion of rows by id, JSON listings of the
 * files in the run-log and gather-log directories named by system properties, and viewing or
 * downloading one of those files. Handlers that write their own output return null, so Spring
 * renders no view for them. Database handlers open a connection from DBConnect and close it in
 * finally. File viewing and downloading both pass the requested path through isInLogDir, which
 * accepts only paths whose canonical form lies under one of the two configured directories.
 */
package com.renreria.system.action;

import com.renreria.framework.data.DataUtil;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.util.date.DateUtils;
import com.renreria.util.db.DbUtil;
import com.renreria.util.string.StringUtil;
import com.renreria.util.web.WebUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

/**
 * 日志管理Action
 */
@Controller
@RequestMapping("/sysLog.do")
public class SysLogAction {
	
	/**
	 * Shared logger; handlers call info with a message, the module label 日志管理 and the request,
	 * while readfile, fileCount and readToHtml log errors with an empty last argument because they
	 * have no request.
	 */
	private Log log = new LogCommon(SysLogAction.class);
	
	/**
	 * 设置请求页面路径常量
	 */
	private static final String MAIN_VIEW = "sys/log/main.jsp";
	/**
	 * LIST_VIEW receives typeId, and QUERY_VIEW receives the rendered file text as str plus
	 * typeId.
	 */
	private static final String LIST_VIEW = "sys/log/list.jsp";
	private static final String QUERY_VIEW = "sys/log/view.jsp";
	
	/**
	 * 日志管理界面
	 * @param request
	 * @param response
	 * @return ModelAndView
	 * @throws Exception
	 */
	@RequestMapping(params="method=main")
	public ModelAndView main(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("登录日志管理界面", "日志管理", request);
		ModelAndView modelAndView = new ModelAndView(MAIN_VIEW);
        return modelAndView;
    }

	/**
	 * 不同类型日志显示列表
	 * @param request
	 * @param response
	 * @return ModelAndView
	 * @throws Exception
	 */
	@RequestMapping(params="method=list")
	public ModelAndView list(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("登录日志列表界面", "日志管理", request);
		ModelAndView modelAndView = new ModelAndView(LIST_VIEW);
		// typeId is handed to the JSP after StringUtil.showNull and is not otherwise used here.
		String typeId = StringUtil.showNull(request.getParameter("typeId"));
		modelAndView.addObject("typeId", typeId);
        return modelAndView;
    }
	
	/**
	 * 调度日志、登录日志、用户操作日志以及采集操作日志等数据显示
	 * @param request
	 * @param response
	 * @return ModelAndView
	 * @throws Exception
	 */
	@RequestMapping(params="method=getGridJson")
    public ModelAndView getGridJson(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html;charset=utf-8");
        String type = StringUtil.showNull(request.getParameter("type")); //日志类型，区分不同操作日志
        String organid = StringUtil.showNull(request.getParameter("organid")); //单位编码，以参数传入SQL
        List<Object> params = new ArrayList<Object>();
        Connection conn = null;
        String sql = "";
        String json = "";
        try {
        	conn = new DBConnect().getConnect();
        	// Type 1 reads every scheduler row with no unit filter and no bound parameter; types 2
        	// and 3, and any other value including empty, filter by USERUNITID and bind organid as
        	// the single parameter, so the value never enters the SQL text.
        	if("1".equals(type)){
        		//调度定时日志
        		sql = " SELECT LOGID,LOGTYPE,JOBNAME,JOBGROUP,TRIGGERNAME,TRIGGERGROUP,LOGCONTENT,JOBDATAMAP,LOGTIME,PREFIRETIME,NEXTFIRETIME FROM MT_LOG_QUARTZ_OPT " +
			    	  "  ORDER BY LOGTIME DESC  ";
        	}else if("2".equals(type)){
        		//用户登陆日志表,按照登录时间倒序排列
	        	sql = new StringBuilder(" SELECT LOGID,USERNAME,USERLOGINID,USERUNITNAME,USERDEPTNAME,USERIP,LOGINTIME,LASTOPTTIME,LOGOUTTIME FROM MT_LOG_USER_LOGIN ")
	        			  .append("  WHERE USERUNITID=?").append(" ORDER BY LOGINTIME DESC  ").toString();
	        	params.add(organid);
	        }else if("3".equals(type)){
	        	//用户操作日志表
	    		sql = new StringBuilder(" SELECT L.LOGID,L.LOGTYPE,L.USERNAME,L.USERLOGINID,L.USERUNITNAME,L.USERDEPTNAME,L.OPTFUN, L.LOGCONTENT,L.OPTSQL,L.LOGTIME,L.USERIP ")
	    			  .append(" FROM MT_LOG_USER_OPT L ")
	    			  .append(" WHERE USERUNITID=?").append(" ORDER BY L.LOGTIME DESC  ").toString();
	        	params.add(organid);
	        }else{
		        //采集操作日志表
		        sql = new StringBuilder(" SELECT L.LOGID,L.LOGTYPE,L.USERNAME,L.USERLOGINID,L.USERUNITNAME,L.USERDEPTNAME,L.OPTFUN, L.LOGCONTENT,L.OPTSQL,L.LOGTIME,L.USERIP ")
	        			  .append(" FROM MT_LOG_GATHER_OPT L ")
	        			  .append(" WHERE USERUNITID=?").append(" ORDER BY L.LOGTIME DESC  ").toString();
	        	params.add(organid);
	        }
            // DataUtil builds the grid JSON from the SQL, the parameters and the request, and the
            // result is written straight to the response.
            json = new DataUtil().getGridJsonData(conn, request, response, sql, params);
            WebUtil.writeHtml(response, json);
        } catch (Exception e) {
            // A failure before writeHtml is only logged, so the client gets an empty body.
            log.error(e.getMessage(), e);
        } finally {
        	DbUtil.close(conn);
        }
        return null;
    }
	
	/**
	 * 根据选择类型， 删除对应数据，支持以逗号分隔的多条删除
	 * @param request
	 * @param response
	 * @return ModelAndView
	 * @throws Exception
	 */
	@RequestMapping(params="method=del")
    public ModelAndView del(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String,String> resultMap = new HashMap<String,String>();
        // logId and type are read raw, without showNull.
        String logId = request.getParameter("logId");
        String type = request.getParameter("type");
        Connection conn = null;
        try {
            conn = new DBConnect().getConnect();
            String table = "";
    		String remark = "";
    		// The codes here map differently from getGridJson: 4 selects the gather table, and
    		// every other value, including 3, selects the user operation table.
    		if("1".equals(type)){
    			table = "MT_LOG_QUARTZ_OPT";
    			remark = "调度日志";
    		}else if("2".equals(type)){
    			table =  "MT_LOG_USER_LOGIN";
    			remark = "登录日志";
    		}else if("4".equals(type)){
    			table =  "MT_LOG_GATHER_OPT";
    			remark = "采集日志";
    		}else{
    			table = "MT_LOG_USER_OPT";
    			remark = "操作日志";
    		}
    		log.info("删除"+remark, "日志管理", request);
    		// A comma-separated logId is deleted one id per call on the same connection, e.g.
    		// "7,9" deletes 7 then 9; a missing logId throws at indexOf and takes the failure
    		// path.
    		if(logId.indexOf(",")!=-1){
    			String[] logid = logId.split(",");
    			for(int i=0;i<logid.length;i++){
            		DbUtil.executeDelete(conn, table, "logid", logid[i]);
            	}
    		}else{
    			DbUtil.executeDelete(conn, table, "logid", logId);
    		}
    		resultMap.put("result", "1");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The catch marks failure with result 0 and adds the error text; success leaves only
            // result 1.
            resultMap.put("result", "0");
            resultMap.put("error", StringUtil.left(e.getMessage(), 500));
        } finally {
        	DbUtil.close(conn);
        }
        // JSONArray.fromObject wraps the map in a one-element array, e.g. [{"result":"1"}].
        WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));
        return null;
    }
	
    /**
     * 输出运行日志文件列表的JSON数据
     */
	@RequestMapping(params="method=getGridJsonToFile")
	public ModelAndView getGridJsonToFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("获取运行日志列表信息", "日志管理", request);
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		// readfile and fileCount both scan this directory, so totalCount is the number of regular
		// files listed.
		String filepath = UTILSysProperty.getProp("RUNLOGPATH");
		list = readfile(filepath);
		int num = fileCount(filepath);
		// The output has the shape
		// {"results":[{FILENAME,FILEABSOLUTEPATH,PATH},...],"totalCount":n}, built by
		// concatenating strings around the json-lib array.
		String treeJson = "{\"results\":";
		treeJson += JSONArray.fromObject(list).toString();
		treeJson += ",\"totalCount\":" + num + "}";
		out.write(treeJson);
		log.info("运行日志列表："+treeJson, "日志管理", request);
		if (out != null) {
			out.flush();
			out.close();
		}
		return null;
    }
	
	/**
     * 输出采集日志文件列表的JSON数据
     */
	@RequestMapping(params="method=getGatherLog")
	public ModelAndView getGatherLog(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("获取采集日志文件列表信息", "日志管理", request);
		response.setContentType("text/html;charset=utf-8");
		PrintWriter out = response.getWriter();
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		// Same flow as getGridJsonToFile, but over GATHERLOGPATH.
		String filepath = UTILSysProperty.getProp("GATHERLOGPATH");
		list = readfile(filepath);
		int num = fileCount(filepath);
		String treeJson = "{\"results\":";
		treeJson += JSONArray.fromObject(list).toString();
		treeJson += ",\"totalCount\":" + num + "}";
		out.write(treeJson);
		log.info("采集日志列表："+treeJson, "日志管理", request);
		if (out != null) {
			out.flush();
			out.close();
		}
		return null;
    }
	
	/**
	 * 日志文件-查看
	 * @param request
	 * @param response
	 * @return ModelAndView
	 * @throws Exception
	 */
	@RequestMapping(params="method=goViewLog")
    public ModelAndView goViewLog(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView modelAndView = new ModelAndView(QUERY_VIEW);
        // fileAbsolutePath comes from the client; readToHtml rejects it unless it lies under a
        // configured log directory.
        String fileAbsolutePath = request.getParameter("fileAbsolutePath");
        String typeId = StringUtil.showNull(request.getParameter("typeId"));
        log.info("下载日志信息:"+fileAbsolutePath, "日志管理", request);
        String str = "";
        // Both branches decode the file as GBK.
        if(typeId.equalsIgnoreCase("5")){
        	str = readToHtml(fileAbsolutePath,"GBK");
        }
        else{
        	str = readToHtml(fileAbsolutePath,"GBK");
        }
         
        modelAndView.addObject("str", str);
        modelAndView.addObject("typeId", typeId);
        return modelAndView;
    }
	
	/**
	 * 列出目录下的文件信息（文件名、绝对路径、路径）
	 * @param filepath 目录路径
	 * @return 文件信息列表
	 */
	private List<Map<String,String>> readfile(String filepath){
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		try {
			File file = new File(filepath);
			File readfile = null;
			// A missing path or a plain file yields an empty list rather than an error.
			if(file.isDirectory()){
				String[] filelist = file.list();
				for(int i=0;i<filelist.length;i++){
					readfile = new File(filepath+"/"+filelist[i]);
					if(readfile.isFile()){
						Map<String,String> map = new HashMap<String, String>();
						String date = DateUtils.getCurrentDate();
						// Only the displayed name of cmaudit.log changes, gaining the current date
						// between "cmaudit.log." and ".log"; both path entries still point at the
						// real file.
						if(readfile.getName().equals("cmaudit.log")){
							map.put("FILENAME", "cmaudit.log."+date+".log");
						}else{
							map.put("FILENAME", readfile.getName());
						}
						map.put("FILEABSOLUTEPATH", readfile.getAbsolutePath());
						map.put("PATH", readfile.getPath());
						list.add(map);
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged, and whatever entries were collected so far are returned.
			log.error(e.getMessage(), e, "日志管理", "");
		}
		return list;
	}
	
	/**
	 * 统计目录下的文件个数
	 * @param filepath 目录路径
	 * @return 文件个数
	 */
	private int fileCount(String filepath){
		int num = 0;
		try {
			File file = new File(filepath);
			File readfile = null;
			if(file.isDirectory()){
				String[] filelist = file.list();
				for(int i=0;i<filelist.length;i++){
					readfile = new File(filepath+"/"+filelist[i]);
					// Counts with the same isFile test as readfile, so the two agree as long as
					// the directory does not change between the calls.
					if(readfile.isFile()){
						num++;
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e, "日志管理", "");
		}
		return num;
	}
	
	/**
	 * 判断文件是否位于运行日志或采集日志目录下
	 * @param filepath 文件路径
	 * @return 是否位于日志目录下
	 */
	private boolean isInLogDir(String filepath) throws IOException {
		if (filepath == null) {
			return false;
		}
		// getCanonicalPath resolves ".." segments and symbolic links, so a path such as
		// base/../other is judged by where it really points.
		String target = new File(filepath).getCanonicalPath();
		String[] bases = {UTILSysProperty.getProp("RUNLOGPATH"), UTILSysProperty.getProp("GATHERLOGPATH")};
		for (String base : bases) {
			// An unset property is skipped instead of being compared.
			if (base == null) {
				continue;
			}
			String dir = new File(base).getCanonicalPath();
			// The trailing separator stops a sibling with a shared prefix from passing: with base
			// /var/logs, /var/logs2/a.log fails against /var/logs/ while /var/logs/a.log passes.
			if (!dir.endsWith(File.separator)) {
				dir = dir + File.separator;
			}
			if (target.startsWith(dir)) {
				return true;
			}
		}
		return false;
	}
	
	private String readToHtml(String filepath,String enCode) throws IOException{
		StringBuffer sb = new StringBuffer("<p>");
		BufferedReader reader = null;  
		try {
			// A rejected path is raised as FileNotFoundException, so it takes the same catch as an
			// unreadable file and the result stays an empty <p></p>.
			if (!isInLogDir(filepath)) {
				throw new FileNotFoundException(filepath);
			}
			File file = new File(filepath);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),enCode));  
			String tempString = null;  
			while ((tempString = reader.readLine()) != null) {  
				sb.append("<h3>");
				// Each line is HTML-escaped before wrapping, so a line holding a<b shows as the
				// text a&lt;b instead of opening a tag.
				sb.append(HtmlUtils.htmlEscape(tempString)).append("</h3><br/>");
			}  
			reader.close();
		} catch (IOException e) {
			log.error(e.getMessage(),e, "日志管理", "");;
		} 
		sb.append("</p>");
		return sb.toString();
	}
	
	/**
	 * 下载日志文件
	 * @param request
	 * @param response
	 * @return ModelAndView
	 * @throws Exception
	 */
	@RequestMapping(params="method=download")
    public ModelAndView download(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html;charset=utf-8");
        String fileName = StringUtil.showNull(request.getParameter("fileName"));
        String filePath = StringUtil.showNull(request.getParameter("filePath"));
        log.info("下载日志文件:"+fileName+",路径:"+filePath, "日志管理", request);
        // URL-encoding in UTF-8 turns the name into ASCII before it goes into the
        // Content-disposition header, e.g. "a b.log" becomes "a+b.log".
        fileName = URLEncoder.encode(fileName,"UTF-8");
        File downFile = new File(filePath);
        // The file must both exist and lie under a log directory; otherwise a script that raises
        // an alert in the parent window is written, and no file is sent.
        if (!downFile.exists() || !isInLogDir(filePath)) {
        	PrintWriter out = response.getWriter();
            out.println("<script language=javascript>");
            out.println("\twindow.parent.alert(\"下载文件失败，找不到对应文件，请联系管理员！\");");
            out.println("</script>");
            out.close();
            return null;
        } 
        fileName = new String(fileName.getBytes("GBK"), "iso8859-1");//解决下载的中文乱码出现
        response.setContentType("application/x-msdownload");
        response.setHeader("Content-disposition", "attachment; filename="+ fileName);
        
        OutputStream os = response.getOutputStream();  
        BufferedInputStream bis = null;    
        bis = new BufferedInputStream(new FileInputStream(new File(filePath)));
        // Copies in 1024-byte blocks and writes only the len bytes each read returned, so the last
        // partial block is not padded.
        byte[] b = new byte[1024];//1k为单位递交，每次1k
        
        int len; 
        while ((len = bis.read(b)) != -1) {  
        	os.write(b, 0, len);  
        }  
        os.flush();
        bis.close();
        os.close();
        return null;
    }
}
