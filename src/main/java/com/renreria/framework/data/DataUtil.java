/*
 * Builds the JSON behind tree, tree-grid, grid and combo-box widgets, either from SQL templates
 * kept per autoid in MT_SYS_AUTOHINTSELECT or from an AutoHitSelect class named by the autoid. A
 * definition row holds strinitsql for the top level, strsql for the children of one node passed as
 * $1, and strchecksql for checked state; refer, refer1 and refer2 fill $2 to $4. Placeholders
 * become ? markers through bind, session constants are pasted in by TransAutoConstant, and rows
 * map to JSON through JSONArray, with column 1 as id and column 2 as text. Methods that open their
 * own DBConnect close it; those given a Connection leave it open.
 */
package com.renreria.framework.data;

import com.renreria.framework.data.autoHitSelect.AutoHitSelect;
import com.renreria.framework.data.autoHitSelect.AutoHitSelectService;
import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.framework.widgets.grid.ExtGridService;
import com.renreria.framework.widgets.grid.GridSql;
import com.renreria.util.db.DbUtil;
import com.renreria.util.string.StringUtil;
import com.renreria.util.web.WebUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

public class DataUtil {
    /**
     * Catch blocks in this class log through this logger instead of rethrowing, so a failure
     * reaches the caller only as an empty string, an ERROR| text from combox, or a response left
     * unwritten.
     */
    private Log log = new LogCommon(DataUtil.class);


    /**
     * Opens a connection for this one call, delegates to the connection overload and closes the
     * connection in finally even when the delegate fails. Returns "" when the connection cannot be
     * opened, and passes on the delegate's null when the JSON was already written to the response.
     */
    public String getTreeJsonData(HttpServletRequest request, HttpServletResponse response) {
        String treeJson = "";
        Connection conn = null;
        try {
            DBConnect dbConn = new DBConnect();
            conn = dbConn.getConnect();
            treeJson = getTreeJsonData(conn,request,response);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            DbUtil.close(conn);
        }
        return treeJson;
    }

    /**
     * Serves one tree request. Class or js: autoids hand the request to an AutoHitSelect that
     * writes its own JSON, and null is returned. Otherwise the three templates come from request
     * attributes or are loaded by autoid. A multilevel load-all request for the root writes the
     * complete nested tree and returns null. Any other request returns, unwritten, a JSON array of
     * the level under node (the top level for root), with leaf, checked, disabled and iconCls
     * flags. The connection is used but not closed.
     */
    public String getTreeJsonData(Connection conn,HttpServletRequest request, HttpServletResponse response) {
        String treeJson = "";
        long beginTime = System.currentTimeMillis();
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        ResultSetMetaData rsmd = null;
        String sql = "";
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        // Icon class names indexed by the integer in a row's iCls or leafICls column; when the
        // list is null or empty the icon step is skipped for every column.
        List<String> treeIconList = UTILSysProperty.SysMapProperty.get("TREEICONLIST");
        Map<String,String> requestParams = new HashMap<String, String>();
        try {
            //获取查询参数
            String node = StringUtil.showNull(request.getParameter("node"));//树的根节点
            String autoid = StringUtil.showNull(request.getParameter("autoid"));//树的定义ID
            String loadAll = StringUtil.showNull(request.getParameter("loadAll"));//是否全部加载
            String attr = StringUtil.showNull(request.getParameter("attr"));//字段属性
            String multilevel = StringUtil.showNull(request.getParameter("multilevel"));//是否多级模式
            String treeGrid = StringUtil.showNull(request.getParameter("treeGrid"));//是否为 TreeGrid 为true为TREEGRID，否则为tree
            String checked = StringUtil.showNull(request.getParameter("checked"));//是否为 多选模式 为true为可多选，否则不可多选
            String refer = StringUtil.showNull(request.getParameter("refer"));//参照字段一
            String refer1 = StringUtil.showNull(request.getParameter("refer1"));//参照字段二
            String refer2 = StringUtil.showNull(request.getParameter("refer2"));//参照字段三
            String refer3 = StringUtil.showNull(request.getParameter("refer3"));//参照字段四
            
            // The templates are read from request attributes rather than parameters, which is how
            // the treeSqls overload passes them in; an empty strinitsql triggers the table lookup
            // further down.
            String strinitsql = StringUtil.showNull(request.getAttribute("strinitsql"));//初始化SQL用于在第一次载入数据时获取数据的抽象语句
            String strsql = StringUtil.showNull(request.getAttribute("strsql"));//树的SQL用于在每一次点开树时获取下级SQL抽象语句
            String strchecksql = StringUtil.showNull(request.getAttribute("strchecksql"));//是否选定SQL用于在是否选定功能的SQL抽象语句
           
            //把获取的查询参数放到Map中，在递归时可以不用每次都获取
            requestParams.put("node", node);
            requestParams.put("autoid", autoid);
            requestParams.put("attr", attr);
            requestParams.put("loadAll", loadAll);
            requestParams.put("multilevel", multilevel);
            requestParams.put("treeGrid", treeGrid);
            requestParams.put("checked", checked);
            requestParams.put("refer", refer);
            requestParams.put("refer1", refer1);
            requestParams.put("refer2", refer2);
            requestParams.put("refer3", refer3);
            
            requestParams.put("strinitsql", strinitsql);
            requestParams.put("strsql", strsql);
            requestParams.put("strchecksql", strchecksql);
            
            //树显示的级别
            String pathLevel = StringUtil.showNull(request.getParameter("pathLevel"));//树的显示级别
            requestParams.put("pathLevel", pathLevel);
            // pathLevel 1 or 2 marks a list or a two-level tree: below the root no child query is
            // run and each node is returned as a leaf.
            boolean testNext=true; //是否检查下一级
            if (pathLevel.equals("1") || pathLevel.equals("2")){
            	//树显示的级别是2、1（列表），都取消下一级检查 
            	testNext=false;
            }
            
            //获取AutoId中的所有SQL字段信息 
            if (autoid != null && !"".equals(autoid)) {
                // An autoid holding a dot after its first character is taken as a class name, and
                // one starting with js: selects the script-backed class; both skip the SQL tables
                // and let the AutoHitSelect build the JSON from the request itself.
                if (autoid.toLowerCase().indexOf(".") > 0 ||  autoid.toLowerCase().startsWith("js:")) {
                    AutoHitSelect autoHitSelect = null;
                    //标明返回的是tree数据，在子类中处理
                    request.setAttribute("dataType", "tree");
                    if (autoid.toLowerCase().startsWith("js:")) { 
                        //后台处理用JsAutoHitSelect
                    	autoHitSelect=(AutoHitSelect) Class.forName("com.renreria.impl.javaScript.JsAutoHitSelect").newInstance();
                    } else {
                        // Class.forName with initialize false only loads the class, and
                        // newInstance then initializes it; asSubclass throws ClassCastException
                        // for a class that is not an AutoHitSelect, which the catch below logs
                        // before "" is returned.
                        autoHitSelect =Class.forName(autoid, false, AutoHitSelect.class.getClassLoader()).asSubclass(AutoHitSelect.class).newInstance();
                    }
                    
                    // When multilevel is "false" or loadAll is "true", the class is called only
                    // for a node starting with root, and requests for other nodes return null with
                    // nothing written. In the remaining multilevel case every request is passed to
                    // the class.
                    String jsonStr="";
                    //树多级处理
                    if(multilevel.equalsIgnoreCase("false")) {
                        //非多级时只在根节点由基础组件中处理
                        if (node.startsWith("root")) {
                            jsonStr = autoHitSelect.getJsonData(request,response);
                            WebUtil.writeHtml(response, jsonStr);
                        }
                        return null;
                    }
                    else if(loadAll.equalsIgnoreCase("true")) {
                        if (node.startsWith("root")) {
                            jsonStr = autoHitSelect.getJsonData(request,response);
                            WebUtil.writeHtml(response, jsonStr);
                        }
                        return null;
                    }
                    
                    jsonStr = autoHitSelect.getJsonData(request,response);
                    WebUtil.writeHtml(response, jsonStr);
                    return null;
                }
                //获得AUTHINTSELECT定义的数据
                if (strinitsql.equals("")) {
                    // Reads the three templates of the definition; with no matching row they stay
                    // empty, none of the tree queries run, and the method returns "[]".
                    String strSql = "select strinitsql,strsql,strchecksql from MT_SYS_AUTOHINTSELECT where id=?";
                    ps = conn.prepareStatement(strSql);
                    ps.setString(1, autoid);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                    	strinitsql = rs.getString(1);
                    	strsql = rs.getString(2);
                    	strchecksql = rs.getString(3);
                    }
                }
                //把获取的查询参数放到Map中，在递归时可以不用每次都获取
                requestParams.put("strinitsql", strinitsql);
                requestParams.put("strsql", strsql);
                requestParams.put("strchecksql", strchecksql);
            }
            
            // Everything that queries the tree needs strinitsql; an empty one leads straight to
            // the "[]" result.
            if (!strinitsql.equals("")) {
                //把获取的查询参数放到Map中，在递归时可以不用每次都获取
                UserSession us = (UserSession) request.getSession().getAttribute("userSession");
                // A missing session is replaced by a fresh UserSession, so the four user values
                // below come from its getters instead of failing; they are stored for the
                // recursive builder, which has no request.
                if (us == null) {
                    us = new UserSession();
                }
                String strCurUserId = us.getUserId();
                String  curDepartmentid = us.getUserDepartmentId();;
                String  curUnitId= us.getUserOrganId();;
                // The controlling-unit value is read from getUserOrganId, the same getter as the
                // unit value, so $CURUNITID and $CURCTLUNITID end up with the same text.
                String  curCtlUnitId = us.getUserOrganId();;
                requestParams.put("strCurUserId", strCurUserId);
    			requestParams.put("curDepartmentid", curDepartmentid);
        		requestParams.put("curUnitId", curUnitId);
        		requestParams.put("curCtlUnitId", curCtlUnitId);
                sql = strinitsql; //通常为根节点
                //树多级处理
                if(!multilevel.equalsIgnoreCase("false")) {
                    //树多级 全部加载 
                    if (loadAll.equalsIgnoreCase("true") && node.startsWith("root")) {
                        //递归时没有request，先替换系统常量
                        requestParams.put("strinitsql", TransAutoConstant(request, strinitsql));
                        // The recursive builder has no request, so TransAutoConstant is applied to
                        // all three templates here, before they go into the map it reads.
                        requestParams.put("strsql", TransAutoConstant(request, StringUtil.showNull(strsql)));
                        requestParams.put("strchecksql", TransAutoConstant(request, StringUtil.showNull(strchecksql)));
                        // Builds the whole tree in one call, starting from the root level and
                        // nesting each branch's nodes under a children key; the result is written
                        // here and null returned.
                        treeJson = getTreeJsonData(conn,requestParams, "root");
                        // The recursive builder stores each double quote in node text and column
                        // values as ~~; this replace turns every ~~ into backslash-quote, an
                        // escaped quote inside a JSON string, so a text of 5"x arrives as 5\"x.
                        treeJson = treeJson.replaceAll("~~", "\\\\\"");
                        WebUtil.writeHtml(response, treeJson);
                        long endTime = System.currentTimeMillis();
                        // Elapsed time is logged in whole seconds by integer division, so 1999 ms
                        // is logged as 1.
                        log.debug("此次获取Json数据共使用：" + (endTime - beginTime) / 1000 + "秒....");
                        return null;
                    }
                }
                // Collects the ? values in the order their markers stand in the SQL; bind inserts
                // each value at its marker's position, so $2 may be bound before or after $1 and
                // the list still lines up.
                List<Object> params = new ArrayList<Object>();
                if (!"".equals(node)) {
                    if (node.startsWith("root")) {
                        sql = strinitsql;
                    } else {
                        // An expanded node uses the child template with the node id as $1; e.g.
                        // strsql "select id,name from t where pid='$1'" and node 12 give "select
                        // id,name from t where pid=?" with params [12].
                        sql = bind(strsql, 1, node, params);
                    }
                }
                String oralSql = sql;
                if (sql != null && !"".equals(sql)) {
                	
                    // refer, refer1 and refer2 fill $2, $3 and $4 of whichever template was
                    // chosen; bind leaves a template without the marker unchanged and adds nothing
                    // to params.
                    if (refer != null) {
                        sql = bind(sql, 2, refer, params);
                    }
                    if (refer1 != null) {
                        sql = bind(sql, 3, refer1, params);
                    }
                    if (refer2 != null) {
                        sql = bind(sql, 4, refer2, params);
                    }    
                         
                    // Session constants are pasted into the SQL as text, not as ? markers, so
                    // params is not affected by this step.
                    sql = TransAutoConstant(request,sql);
                    
                    ps2 = DbUtil.prepare(conn, sql, params.toArray());
                    rs2 = ps2.executeQuery();
                    rsmd = rs2.getMetaData();
                    // Each row becomes one node: column 1 gives id, column 2 gives text and qtip,
                    // and other columns are added only through attr, treeGrid or the icon rule
                    // below.
                    while (rs2.next()) {
                        Map<String,Object> treeMap = new LinkedHashMap<String,Object>();
                        treeMap.put("text", rs2.getString(2));
                        treeMap.put("id", rs2.getString(1));
                        treeMap.put("qtip", rs2.getString(2));

                        List<Object> oralParams = new ArrayList<Object>();
                        // To learn whether this node has children, the child template is bound
                        // with the row's own id into a fresh parameter list, separate from the one
                        // of the query being read.
                        oralSql = bind(strsql, 1, rs2.getString(1), oralParams);
                        if (refer != null) {
                            oralSql = bind(oralSql, 2, refer, oralParams);
                        }                        
                        if (refer1 != null) {
                            oralSql = bind(oralSql, 3, refer1, oralParams);
                        }                        
                        if (refer2 != null) {
                            oralSql = bind(oralSql, 4, refer2, oralParams);
                        }    
						oralSql = TransAutoConstant(request,oralSql);
                        boolean isLeaf = false;
                        // A root-level node always runs the child query: any row back makes it a
                        // branch, none makes it a leaf. Below the root the query runs only while
                        // testNext holds; otherwise the node is a leaf without querying.
                        if (node.startsWith("root")) {
                            Object[] test = DbUtil.getOneObject2Array(conn, oralSql, oralParams.toArray());
                            if (test == null) {
                                treeMap.put("leaf", true);
                                isLeaf = true;
                            } else {
                                treeMap.put("leaf", false);
                            }
                        } else {
                        	if (testNext) {
                        		//第2级
                                Object[] test = DbUtil.getOneObject2Array(conn, oralSql, oralParams.toArray());
                                if (test == null) {
                                    treeMap.put("leaf", true);
                                    isLeaf = true;
                                } else {
                                    treeMap.put("leaf", false);
                                }
                        	}else{
                        		//第3级，表示是最后一级
                                treeMap.put("leaf", true);
                                isLeaf = true;
                        	}                        	
						}
                        // multilevel exactly "false" overrides the result above and marks every
                        // node a leaf, after the child query has already run.
                        if (multilevel.equals("false")){
                            //树形非多级树，leaf字段默认
                            treeMap.put("leaf", true);
                            isLeaf = true;
                        }
                        for (int index = 1; index <= rsmd.getColumnCount(); index++) {
                            // attr is a comma list of labels compared without case by wrapping
                            // both sides in commas: attr "code,Name" becomes ",CODE,NAME,", which
                            // contains ",NAME," for a label name but not ",NAM," for a label nam.
                            if (!attr.equals("") && (new StringBuilder(",").append(attr).append(",").toString().toUpperCase().indexOf(new StringBuilder(",").append(rsmd.getColumnLabel(index).toUpperCase()).append(",").toString()) > -1)) {
                                treeMap.put(rsmd.getColumnLabel(index), rs2.getString(rsmd.getColumnLabel(index)));
                            }
                            //如果为treeGrid则所有字段都要返回
                            if (treeGrid.equals("true")) {
                                // treeGrid "true" copies every column under its label, in addition
                                // to any attr match.
                                treeMap.put(rsmd.getColumnLabel(index), rs2.getString(rsmd.getColumnLabel(index)));
                            }

                            //树动态显示图标功能
                            if(treeIconList!=null&&treeIconList.size()>0){
                                String IconCls="";
                                int IconIndex=-1;
                                if (isLeaf) {
                                    //对iCls与leafICls进行处理，自动变换图标    至于其它字段，程序员可从数据中获取进行处理
                                    if (rsmd.getColumnLabel(index).equalsIgnoreCase("leafICls")) {
                                        try{
                                            IconIndex=Integer.parseInt(rs2.getString(rsmd.getColumnLabel(index)));
                                            if(IconIndex>=0){
                                                IconCls=treeIconList.get(IconIndex);
                                                treeMap.put("iconCls",IconCls);
                                            }
                                        }catch(Exception e){
                                            log.error(e.getMessage(), e);
                                        }
                                    }
                                } else {
                                    if (rsmd.getColumnLabel(index).equalsIgnoreCase("iCls")) {
                                        try{
                                            IconIndex=Integer.parseInt(rs2.getString(rsmd.getColumnLabel(index)));
                                            if(IconIndex>=0){
                                                IconCls=treeIconList.get(IconIndex);
                                                treeMap.put("iconCls",IconCls);
                                            }
                                        }catch(Exception e){
                                            log.error(e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                        }
                        // In check mode the check template is bound with the row id in the same
                        // way as the child template, and the node is checked when that query
                        // returns a row.
                        if (checked.equals("true")) {
                            oralParams = new ArrayList<Object>();
                            oralSql = bind(strchecksql, 1, rs2.getString(1), oralParams);
                            if (refer != null) {
                                oralSql = bind(oralSql, 2, refer, oralParams);
                            }                        
                            if (refer1 != null) {
                                oralSql = bind(oralSql, 3, refer1, oralParams);
                            }                        
                            if (refer2 != null) {
                                oralSql = bind(oralSql, 4, refer2, oralParams);
                            }         
                            oralSql = TransAutoConstant(request,oralSql);

                            Object[] test = DbUtil.getOneObject2Array(conn, oralSql, oralParams.toArray());
                            if (test == null) {
                                treeMap.put("checked", false);
                            } else {
                                treeMap.put("checked", true);
                            }
                            //判断是否禁用
                            for (int index = 1; index <= rsmd.getColumnCount(); index++) {
                                String columnName = rsmd.getColumnLabel(index).toLowerCase();
                                //判断是否disabled 功能
                                if ("disabled".equalsIgnoreCase(columnName)) {
                                    if( "1".equalsIgnoreCase(rs2.getString(columnName))){
                                        treeMap.put("disabled", true);
                                        break;
                                    }
                                }                               
							}                        	
                        }
                        list.add(treeMap);
                    }
                }
            }
            // The paths reaching here return the JSON array for the caller to write; if an
            // exception occurred, treeJson stays "" and the nodes built so far are dropped.
            treeJson = JSONArray.fromObject(list).toString();
            long endTime = System.currentTimeMillis();
            log.debug("此次获取Json数据共使用：" + (endTime - beginTime) / 1000 + "秒....");
        } catch (Exception e) {
            // The SQL being run is appended to the message; the finally closes both statements and
            // result sets but leaves the caller's connection open.
            log.error(e.getMessage() + " sql=[" + sql + "]", e, "数据加载", request);
        } finally {
            DbUtil.close(rs2);
            DbUtil.close(rs);
            DbUtil.close(ps2);
            DbUtil.close(ps);
        }
        return treeJson;
    }

    /**
     * Lets a caller pass the three templates directly: they are set as request attributes where
     * the main overload reads them, so its table lookup is skipped whenever strinitsql is
     * non-empty.
     */
    public String getTreeJsonData(Connection conn,HttpServletRequest request, HttpServletResponse response,Map<String,String> treeSqls) {
        String strinitsql = treeSqls.get("strinitsql");//初始化SQL用于在第一次载入数据时获取数据的抽象语句
        String strsql = treeSqls.get("strsql");//树的SQL用于在每一次点开树时获取下级SQL抽象语句
        String strchecksql = treeSqls.get("strchecksql");//是否选定SQL用于在是否选定功能的SQL抽象语句
        request.setAttribute("strinitsql", strinitsql);
        request.setAttribute("strsql", strsql);
        request.setAttribute("strchecksql", strchecksql);

        return getTreeJsonData(conn,request,response);
    }

    // 递归获取树控件节点数据
    public String getTreeJsonData(Connection conn,Map<String, String> requestParams,String parentId) {
        String treeJson = "";
        String sql = "";
        String oralSql = "";

        List<Map<String,Object>> rslist = new ArrayList<Map<String,Object>>();
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        List<String> treeIconList = UTILSysProperty.SysMapProperty.get("TREEICONLIST");
        try {
            String  node = parentId;
            //获取树字段参数设置
            String  attr =StringUtil.showNull(requestParams.get("attr"));
            String  treeGrid =StringUtil.showNull(requestParams.get("treeGrid"));
            String  checked =StringUtil.showNull(requestParams.get("checked"));
            String  refer =StringUtil.showNull(requestParams.get("refer"));
            String  refer1 =StringUtil.showNull(requestParams.get("refer1"));
            String  refer2 =StringUtil.showNull(requestParams.get("refer2"));
            String strinitsql =StringUtil.showNull(requestParams.get("strinitsql"));
            String strsql =StringUtil.showNull(requestParams.get("strsql"));
            String strchecksql =StringUtil.showNull(requestParams.get("strchecksql"));

            String pathLevel = StringUtil.showNull(requestParams.get("pathLevel"));
            boolean testNext=true; //是否检查下一级
            if (pathLevel.equals("1") || pathLevel.equals("2")){
            	//树显示的级别是2、1（列表），都取消下一级检查 
            	testNext=false;
            }
            
            sql = strinitsql;
            List<Object> params = new ArrayList<Object>();
            // An empty parentId keeps strinitsql, the same as a root id.
            if (!"".equals(node)) {
                if (node.startsWith("root")) {
                    sql = strinitsql;
                } else {
                    sql = bind(strsql, 1, node, params);
                }
            }
            //从Map中获取当前用户信息
            String strCurUserId = StringUtil.showNull(requestParams.get("strCurUserId"));
            String  curDepartmentid = StringUtil.showNull(requestParams.get("curDepartmentid"));
            String  curUnitId= StringUtil.showNull(requestParams.get("curUnitId"));
            String  curCtlUnitId = StringUtil.showNull(requestParams.get("curCtlUnitId"));
			
			oralSql = sql;

            if (sql != null && !"".equals(sql)) {
                if (refer != null) {
                    sql = bind(sql, 2, refer, params);
                }                        
                if (refer1 != null) {
                    sql = bind(sql, 3, refer1, params);
                }                        
                if (refer2 != null) {
                    sql = bind(sql, 4, refer2, params);
                }             
                if (strCurUserId != null) {
                    sql = sql.replaceAll("\\$CURUSER", strCurUserId);
                }                        
                if (curDepartmentid != null) {
                    sql = sql.replaceAll("\\$CURDEPARTMENTID", curDepartmentid);
                }                        
                if (curUnitId != null) {
                    sql = sql.replaceAll("\\$CURUNITID", curUnitId);
                }                        
                if (curCtlUnitId != null) {
                    sql = sql.replaceAll("\\$CURCTLUNITID", curCtlUnitId);
                }  

                // Rows come back as maps; the loop below reads the first two entries in iteration
                // order as id and text, which relies on each map keeping the select-column order.
                rslist = DbUtil.getAllObject2ListMapUpper(conn, sql, params.toArray());
            
                //遍历所有查询到的数据
                for (int i=0;i< rslist.size();i++) {
                    
                    Map<String, Object> rsMap = rslist.get(i);
                    String  value="";
                    String  text="";
                    
                    int rsIndex = 0;
                    //遍历所有查询到的字段，获取val ,text
                    for (Map.Entry<String, Object> entry : rsMap.entrySet()) {
                        rsIndex++;
                        if (rsIndex == 1){
                            value  = StringUtil.showNull(entry.getValue()); 
                        }
                        if (rsIndex == 2){
                            text = StringUtil.showNull(entry.getValue()); 
                        }
                        if (rsIndex > 2){   
                            break;
                        }
                    } //遍历结束
                    // An empty text falls back to the id; double quotes in text become ~~, which
                    // the load-all caller turns back into escaped quotes.
                    if (text.equals("")){
                        text = value;
                    }
                    text = text.replaceAll("\"", "~~");//解决Json中数据有“号的问题

                    Map<String,Object> treeMap = new LinkedHashMap<String,Object>();
                    treeMap.put("text", text);
                    treeMap.put("id", value);
                    treeMap.put("qtip", text);
                    //查询是否有子节点，有子节点也为目录

                    List<Object> oralParams = new ArrayList<Object>();
                    // The child template is bound with this row's id and the refer values into a
                    // fresh list, then gets the same four constants, to test for children.
                    oralSql = bind(strsql, 1, value, oralParams);
                    if (refer != null) {
                        oralSql = bind(oralSql, 2, refer, oralParams);
                    }                        
                    if (refer1 != null) {
                        oralSql = bind(oralSql, 3, refer1, oralParams);
                    }                        
                    if (refer2 != null) {
                        oralSql = bind(oralSql, 4, refer2, oralParams);
                    }             

                    if (strCurUserId != null) {
                        oralSql = oralSql.replaceAll("\\$CURUSER", strCurUserId);
                    }                        
                    if (curDepartmentid != null) {
                        oralSql = oralSql.replaceAll("\\$CURDEPARTMENTID", curDepartmentid);
                    }                        
                    if (curUnitId != null) {
                        oralSql = oralSql.replaceAll("\\$CURUNITID", curUnitId);
                    }                        
                    if (curCtlUnitId != null) {
                        oralSql = oralSql.replaceAll("\\$CURCTLUNITID", curCtlUnitId);
                    }             

                    boolean isLeaf = false;
                    // A node with child rows gets leaf false plus its nested children; a
                    // root-level node with none, or any deeper node while testNext is false, is a
                    // leaf and carries no children key.
                    if (node.startsWith("root")) {
                        Object[] test = DbUtil.getOneObject2Array(conn, oralSql, oralParams.toArray());
                        if (test == null) {
                        	treeMap.put("leaf", true);
                            isLeaf = true;
                        } else {
                            treeMap.put("leaf", false);
                            treeMap.put("children",JSONArray.fromObject(getTreeJsonData(conn,requestParams,value)));
                        }
                    } else {
                    	if (testNext) {
                    		//第2级
                            Object[] test = DbUtil.getOneObject2Array(conn, oralSql, oralParams.toArray());
                            if (test == null) {
                                treeMap.put("leaf", true);
                                isLeaf = true;
                            } else {
                                treeMap.put("leaf", false);
                                treeMap.put("children",JSONArray.fromObject(getTreeJsonData(conn,requestParams,value)));
                            }
                    	}else{
                    		//第3级，表示是最后一级
                            treeMap.put("leaf", true);
                            isLeaf = true;
                    	} 
					}

                    //遍历所有查询到的字段
                    for (Map.Entry<String, Object> entry : rsMap.entrySet()) {
                        // Column names are upper-cased before the attr, treeGrid and icon checks,
                        // and values get the same quote-to-~~ change as the text.
                        String columnName = entry.getKey().toUpperCase();
                        String columnValue  = StringUtil.showNull(entry.getValue());
                        columnValue = columnValue.replaceAll("\"", "~~");//解决Json中数据有“号的问题
                        if (!attr.equals("") && (new StringBuilder(",").append(attr).append(",").toString().toUpperCase().indexOf(new StringBuilder(",").append(columnName).append(",").toString()) > -1)) {
                            treeMap.put(columnName, columnValue);
                        }
                        //如果为treeGrid则所有字段都要返回
                        if (treeGrid.equals("true")) {
                            treeMap.put(columnName, columnValue);
                        }

                        //树动态显示图标功能
                        if(treeIconList!=null&&treeIconList.size()>0){
                            String IconCls="";
                            int IconIndex=-1;
                            if (isLeaf) {
                                //对iCls与leafICls进行处理，自动变换图标    至于其它字段，程序员可从数据中获取进行处理
                                if (columnName.equalsIgnoreCase("leafICls")) {
                                    try{
                                        IconIndex=Integer.parseInt(columnValue);
                                        if(IconIndex>=0){
                                            IconCls=treeIconList.get(IconIndex);
                                            treeMap.put("iconCls",IconCls);
                                        }
                                    }catch(Exception e){
                                        log.error(e.getMessage(), e);
                                    }
                                }
                            } else {
                                if (columnName.equalsIgnoreCase("iCls")) {
                                    try{
                                        IconIndex=Integer.parseInt(columnValue);
                                        if(IconIndex>=0){
                                            IconCls=treeIconList.get(IconIndex);
                                            treeMap.put("iconCls",IconCls);
                                        }
                                    }catch(Exception e){
                                        log.error(e.getMessage(), e);
                                    }
                                }
                            }
                        }
                    }
                    // Check-mode binding matches the request-driven builder; the disabled flag,
                    // though, is read in both branches here, so it is set whether or not check
                    // mode is on.
                    if (checked.equals("true")) {
                        oralParams = new ArrayList<Object>();
                        oralSql = bind(strchecksql, 1, value, oralParams);
                        if (refer != null) {
                            oralSql = bind(oralSql, 2, refer, oralParams);
                        }                        
                        if (refer1 != null) {
                            oralSql = bind(oralSql, 3, refer1, oralParams);
                        }                        
                        if (refer2 != null) {
                            oralSql = bind(oralSql, 4, refer2, oralParams);
                        }             
                        if (strCurUserId != null) {
                            oralSql = oralSql.replaceAll("\\$CURUSER", strCurUserId);
                        }                        
                        if (curDepartmentid != null) {
                            oralSql = oralSql.replaceAll("\\$CURDEPARTMENTID", curDepartmentid);
                        }                        
                        if (curUnitId != null) {
                            oralSql = oralSql.replaceAll("\\$CURUNITID", curUnitId);
                        }                        
                        if (curCtlUnitId != null) {
                            oralSql = oralSql.replaceAll("\\$CURCTLUNITID", curCtlUnitId);
                        }             

                        Object[] test = DbUtil.getOneObject2Array(conn, oralSql, oralParams.toArray());
                        if (test == null) {
                            treeMap.put("checked", false);
                        } else {
                            treeMap.put("checked", true);
                        }
                        //判断是否禁用
                        for (Map.Entry<String, Object> entry : rsMap.entrySet()) {
                            String columnName = entry.getKey().toUpperCase();
                            String columnValue  = StringUtil.showNull(entry.getValue());
                            //判断是否disabled 功能
                            if ("disabled".equalsIgnoreCase(columnName)) {
                                if( columnValue.equalsIgnoreCase("1")){
                                    treeMap.put("disabled", true);
                                    break;
                                }
                            }                               
                        }
                    }else{
                        //判断是否禁用
                        for (Map.Entry<String, Object> entry : rsMap.entrySet()) {
                            String columnName = entry.getKey().toUpperCase();
                            String columnValue  = StringUtil.showNull(entry.getValue());
                            //判断是否disabled 功能
                            if ("disabled".equalsIgnoreCase(columnName)) {
                                if( columnValue.equalsIgnoreCase("1")){
                                    treeMap.put("disabled", true);
                                    break;
                                }
                            }                               
                        }
                    	
                    }
                    list.add(treeMap);
                }
            }
            // Nested levels were already parsed into arrays above, so this serializes the whole
            // subtree below parentId.
            treeJson = JSONArray.fromObject(list).toString();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return treeJson;
    }

    //分页显示TREEGRID
    public String getTreeGridJsonData(HttpServletRequest request, HttpServletResponse response) {
        String treeJson = "";
        Connection conn = null;
        PreparedStatement ps1 = null; 
        ResultSet rs1 = null;
        PreparedStatement ps = null; 
        ResultSet rs = null;
        String secondesql = "";
        String strinitsql = "";    //第一次查询SQL语句
        String sql = "";
        int counts = 0;
        // Set only by the top-level count; for a node expansion it stays null and totalCount falls
        // back to the number of rows read.
        Object[] total = null; //根节点分页时的总数
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();

        //获取查询参数
        String  anode = StringUtil.showNull(request.getParameter("anode")); //从哪个KEY开始查询
        String  autoid = StringUtil.showNull(request.getParameter("autoid")); // AUTOID定义
        //GRID按条件查询功能
        String  qryWhere = StringUtil.showNull(request.getParameter("qryWhere"));//附加条件WHERE

        // A filter starting with "and checker" is dropped and "all" clears it; any other text not
        // starting with and gets " and " in front so that bindWhere can parse it, e.g. "code =
        // 'a'" becomes " and code = 'a'".
        if (qryWhere.trim().startsWith("and checker")){
            qryWhere ="";   
        }
        if (!qryWhere.equals("") && !qryWhere.trim().startsWith("and")) {
            if (qryWhere.trim().equals("all")) {
                qryWhere ="";   
            }else{
                qryWhere = new StringBuilder(" and ").append(qryWhere).toString();
            }
        }

        String  start = StringUtil.showNull(request.getParameter("start"));
        String  limit = StringUtil.showNull(request.getParameter("limit"));
        String  sort = StringUtil.showNull(request.getParameter("sort"));
        String  dir = StringUtil.showNull(request.getParameter("dir"));
        String refer = StringUtil.showNull(request.getParameter("refer"));	//参照字段一
        String refer1 = StringUtil.showNull(request.getParameter("refer1"));	//参照字段二
        String refer2 = StringUtil.showNull(request.getParameter("refer2"));	//参照字段三
        try {
            // The connection opened here is closed in finally together with both statements and
            // result sets.
            conn = new DBConnect().getConnect();

            if (autoid != null && !"".equals(autoid)) {
                UserSession us = (UserSession) request.getSession().getAttribute("userSession");
                if (us == null) {
                    us = new UserSession();
                }
                String strSql = "select strinitsql,strsql,strchecksql from MT_SYS_AUTOHINTSELECT where id=?";
                ps = conn.prepareStatement(strSql);
                ps.setString(1, autoid);
                rs = ps.executeQuery();
                if (rs.next()) {
                    strinitsql = rs.getString(1);
                    secondesql = rs.getString(2);
                    List<Object> params = new ArrayList<Object>();
                    List<Object> secondParams = new ArrayList<Object>();
                    // The top-level and child templates are separate queries, so each gets its own
                    // params list; the child template keeps $1 open for a node id, bound later per
                    // node and per row.
                    if (refer != null) {
                        strinitsql = bind(strinitsql, 2, refer, params);
                    }                        
                    secondesql = bind(secondesql, 2, refer, secondParams);
                    if (refer1 != null) {
                        strinitsql = bind(strinitsql, 3, refer1, params);
                    }                        
                    secondesql = bind(secondesql, 3, refer1, secondParams);
                    if (refer2 != null) {
                        strinitsql = bind(strinitsql, 4, refer2, params);
                    }                        
                    secondesql = bind(secondesql, 4, refer2, secondParams);
                    // Constants are pasted into both templates as text after binding.
                    strinitsql = TransAutoConstant(request,strinitsql);
                    secondesql = TransAutoConstant(request,secondesql);    
                    if (!anode.equals("")) {
                        // Binding anode works on a copy of secondParams, so the list reused by the
                        // per-row leaf tests below still lacks a $1 value.
                        params = new ArrayList<Object>(secondParams);
                        sql = bind(secondesql, 1, anode, params);
                    } else {
                        sql = strinitsql; //通常为根节点
                        //开始获取数据：先按条件、排序，再统计总数、分页
                        int startNum = Integer.parseInt(start);
                        int limitNum = Integer.parseInt(limit);
                        // Sort and direction are validated before being pasted into ORDER BY; the
                        // filter's values are appended to params after the template's own values,
                        // matching where their ? markers stand in the wrapped SQL.
                        checkSort(sort, dir);
                        qryWhere = bindWhere(qryWhere, params);
                        if ("".equals(sort)) {
                            sql = new StringBuilder("SELECT * FROM (")
                                .append(sql)
                                .append(") T WHERE 1=1 ")
                                .append(qryWhere)
                                .toString();
                        } else {
                            sql = new StringBuilder("SELECT * FROM (")
                                .append(sql)
                                .append(") T WHERE 1=1 ")
                                .append(qryWhere)
                                .append(" ORDER BY  ")
                                .append(sort)
                                .append(" ")
                                .append(dir)
                                .toString();
                        }
                        // The count runs over the filtered, sorted query with the same params;
                        // getLimitString then cuts the window given by start and limit.
                        total = DbUtil.getOneObject2Array(conn, "SELECT COUNT(*) FROM (" + sql + ") C", params.toArray());
                        sql = DbUtil.getLimitString(sql, "", startNum, limitNum);
                    }

                    ps1 = DbUtil.prepare(conn, sql, params.toArray());
                    rs1 = ps1.executeQuery();
                    ResultSetMetaData rsmd = rs1.getMetaData();
                    while (rs1.next()) {
                        counts++;
                        Map<String,Object> treeMap = new LinkedHashMap<String,Object>();
                        for (int index = 1; index <= rsmd.getColumnCount(); index++) {
                            String columnName = rsmd.getColumnLabel(index).toUpperCase();
                            // Column 1 supplies _id and, through the child template, _is_leaf;
                            // column 3 supplies _parent for a node expansion; every column is also
                            // copied under its upper-cased label.
                            if (index == 1) {
                                treeMap.put("_id", rs1.getString(columnName));
                                treeMap.put(columnName, rs1.getString(columnName));
                                // Each row tests for children with its own copy of the child
                                // parameters, so rows do not add their ids to one another's lists.
                                List<Object> testParams = new ArrayList<Object>(secondParams);
                                String testSql = bind(secondesql, 1, rs1.getString(columnName), testParams);
                                Object[] test = DbUtil.getOneObject2Array(conn, testSql, testParams.toArray());
                                if (test == null) {
                                    treeMap.put("_is_leaf", true);
                                } else {
                                    treeMap.put("_is_leaf", false);
                                }
                            } else if (index == 3) {
                                if (!anode.equals("")) {
                                    treeMap.put("_parent", rs1.getString(columnName));
                                } else {
                                    treeMap.put("_parent", "");
                                }


                                treeMap.put(columnName, rs1.getString(columnName));
                            } else {
                                treeMap.put(columnName, rs1.getString(columnName));
                            }
                        }
                        list.add(treeMap);
                    } 	
                    treeJson = "{\"gridSql\":\"\",\"results\":";
                    treeJson += JSONArray.fromObject(list).toString();
                    // Top-level rows carry an empty _parent, which this replace turns into JSON
                    // null.
                    treeJson = treeJson.replace("\"_parent\":\"\"", "\"_parent\":null");
                    //返回记录数目
                    treeJson += new StringBuilder(",\"totalCount\":").append(total == null ? counts : total[0]).append("}").toString();
                    return treeJson;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            DbUtil.close(rs);
            DbUtil.close(ps);
            DbUtil.close(rs1);
            DbUtil.close(ps1);
            DbUtil.close(conn);
        }
        return treeJson;
    }

    /**
     * Grid entry point for an autoid; tableId is required, null being returned without it. Class
     * and js: autoids let an AutoHitSelect write the JSON and return null. Table autoids have
     * strinitsql bound with the refer values and constants, and the SQL with its params goes to
     * the shared grid builder on this method's connection.
     */
    public String getGridJsonData(HttpServletRequest request, HttpServletResponse response) {
        String treeJson = "";
        String tableId = StringUtil.showNull(request.getParameter("tableId"));
        if (tableId.equals("")){
            return  null;
        }
        String autoid = StringUtil.showNull(request.getParameter("autoid"));
        String refer = StringUtil.showNull(request.getParameter("refer"));	//参照字段一
        String refer1 = StringUtil.showNull(request.getParameter("refer1"));	//参照字段二
        String refer2 = StringUtil.showNull(request.getParameter("refer2"));	//参照字段三
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = new DBConnect().getConnect();

            // An empty autoid returns "", and the finally still closes the opened connection.
            if (autoid == null || "".equals(autoid)) {
                //查询数据源失败
                return treeJson;
            }else{

                if (autoid.toLowerCase().indexOf(".") > 0 ||  autoid.toLowerCase().startsWith("js:")) {
                    AutoHitSelect autoHitSelect = null;
                    //标明返回的是grid数据，在子类中处理
                    request.setAttribute("dataType", "grid");
                    if (autoid.toLowerCase().startsWith("js:")) { 
                        autoHitSelect=(AutoHitSelect) Class.forName("com.renreria.impl.javaScript.JsExtGridListJson").newInstance();
                    } else {
                        autoHitSelect =Class.forName(autoid, false, AutoHitSelect.class.getClassLoader()).asSubclass(AutoHitSelect.class).newInstance();
                    }
                    String jsonStr = autoHitSelect.getJsonData(request,response);
                    WebUtil.writeHtml(response, jsonStr);
                    return null;
                }else{
                    String strSql = "select strinitsql,strsql,strchecksql from MT_SYS_AUTOHINTSELECT where id=?";
                    ps = conn.prepareStatement(strSql);
                    ps.setString(1, autoid);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        String sql = rs.getString(1);
                        List<Object> params = new ArrayList<Object>();
                        if (refer != null) {
                            sql = bind(sql, 2, refer, params);
                        }                        
                        if (refer1 != null) {
                            sql = bind(sql, 3, refer1, params);
                        }                        
                        if (refer2 != null) {
                            sql = bind(sql, 4, refer2, params);
                        }                        
                        sql = TransAutoConstant(request,sql);
                        // The builder leaves the connection open; it is closed in this method's
                        // finally.
                        treeJson = getGridJsonData(conn,request,response,sql,params);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            DbUtil.close(rs);
            DbUtil.close(ps);
            DbUtil.close(conn);
        }
        return treeJson;
    }	
    //Grid加载数据
    public String getGridJsonData(HttpServletRequest request, HttpServletResponse response,String oraSql) {
        String treeJson = "";
        Connection conn = null;
        try {
            conn = new DBConnect().getConnect();
            treeJson =  getGridJsonData(conn,request,response,oraSql);

             
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		finally {
			DbUtil.close(conn);
		}
        return treeJson;
    }
    //Grid加载数据，通用
    public String getGridJsonData(Connection conn,HttpServletRequest request, HttpServletResponse response,String oraSql) {
        return getGridJsonData(conn, request, response, oraSql, new ArrayList<Object>());
    }
    //Grid加载数据，通用，params为oraSql中?的参数值
    public String getGridJsonData(Connection conn,HttpServletRequest request, HttpServletResponse response,String oraSql,List<Object> params) {
        String treeJson = "";
        String tableId = StringUtil.showNull(request.getParameter("tableId"));
        if (tableId.equals("")){
            return  treeJson;
        }

        //查询参数
        String  qryWhere = StringUtil.showNull(request.getParameter("qryWhere"));
        StringUtil.showNull(request.getParameter("backQuery"));

        if (qryWhere.trim().startsWith("and checker")){
            qryWhere ="";   
        }
        // Same normalization as the tree grid filter: "and checker..." is dropped, "all" clears it
        // and other text gets a leading " and ".
        if (!qryWhere.equals("") && !qryWhere.trim().startsWith("and")) {
            if (qryWhere.trim().equals("all")) {
                qryWhere ="";   
            }else{
                qryWhere = new StringBuilder(" and ").append(qryWhere).toString();
            }
        }

        String start = StringUtil.showNull(request.getParameter("start"));
        String limit = StringUtil.showNull(request.getParameter("limit"));
        String  sort = StringUtil.showNull(request.getParameter("sort"));
        String  dir = StringUtil.showNull(request.getParameter("dir"));

        String isUserPage=StringUtil.showNull(request.getAttribute("USERPAGE"));

        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        //GRIDSQL功能
        GridSql gridSql = new GridSql();
        gridSql.setTableId(tableId);

        try {
            checkSort(sort, dir);
            UserSession us = (UserSession) request.getSession().getAttribute("userSession");
            if (us == null) {	
                us = new UserSession();
            }
            String strCurUserId = us.getUserId();
            gridSql.setUserId(strCurUserId);
            // fill writes each ? value into the SQL as a quoted literal, so the stored texts carry
            // their values instead of markers; e.g. "a=? and b=?" with [x, O'Neil] is stored as
            // "a='x' and b='O''Neil'".
            gridSql.setOriginSql(fill(oraSql, params));
            params = new ArrayList<Object>(params);
            qryWhere = bindWhere(qryWhere, params);
            // The count and data SQL wrap oraSql and the filter identically, so the same params
            // list serves both.
            String countSql = new StringBuilder("SELECT COUNT(*) ROWNUMS FROM (")
                .append(oraSql)
                .append(") T WHERE 1=1 ")
                .append(qryWhere)
                .toString();

            // A null counts array is reported as totalCount 0.
            Object[] counts=DbUtil.getOneObject2Array(conn,countSql,params.toArray());

            String    strSql="";
            gridSql.setCountSql(fill(countSql, params));
            strSql = new StringBuilder("SELECT T.* FROM (")
                .append(oraSql)
                .append(") T WHERE 1=1 ")
                .append(qryWhere)
                .toString();
            gridSql.setFinishSql(fill(strSql, params));
            //导出时按表格与用户取回服务端生成的查询
            new ExtGridService().saveGridSql(conn, gridSql);

            //开始获取数据
            int startNum = Integer.parseInt(start);
            int limitNum = Integer.parseInt(limit);
            // Unless the USERPAGE attribute is "no", the query is sorted and cut to one page by
            // getLimitString; with no sort parameter the orderFields attribute is used, otherwise
            // sort and dir are joined, e.g. code and DESC give "code DESC". With "no" all filtered
            // rows come back without an ORDER BY from this method.
            if (!isUserPage.equalsIgnoreCase("no"))	{
                if ("".equals(sort)) {
                    sort = StringUtil.showNull(request.getAttribute("orderFields"));
                } else {
                    sort = new StringBuilder(sort).append(" ").append(dir).toString();
                }

                strSql = DbUtil.getLimitString(strSql, sort,startNum,limitNum);
            }

            list = DbUtil.getAllObject2ListMapUpper(conn,strSql,params.toArray());

            // DATAPLUS is an optional query run once per row; its ? values come, in order, from
            // the row columns named in the |-separated DATAPLUSREFER, e.g. "ID|TYPE" passes the
            // row's ID then its TYPE. Each column it returns is added to the row as its values
            // joined by commas.
            String dataplussql=StringUtil.showNull(request.getAttribute("DATAPLUS"));
            String dataplusrefer=StringUtil.showNull(request.getAttribute("DATAPLUSREFER"));
            if (!dataplussql.equals("")){
                try {
                    List<Map<String,Object>> newList = new ArrayList<Map<String,Object>>();
                    String[] refers=dataplusrefer.split("\\|"); 
                    // One array is refilled for every row before the query, so it always has one
                    // slot per refer name.
                    Object[] objs = new Object[refers.length];
                    strSql = dataplussql;
                    for(Map<String,Object> data : list){

                        for (int index = 0; index < refers.length; index++) {
                            objs[index] = data.get(refers[index]);
                        }
                        Map<String,String[]> plusdatas=DbUtil.getAllColumn2Array(conn,strSql,objs);
                        if (!plusdatas.isEmpty()){
                            Set<String> dataKeys =plusdatas.keySet();
                            for(String dataKey : dataKeys){
                                data.put(dataKey,StringUtil.getStringFromArray(plusdatas.get(dataKey),","));
                            }
                        }
                        newList.add(data);
                    }
                    list = newList;
                } catch (Exception e) {
                    // Rows are changed in place, so after an error the rows handled before it keep
                    // their added columns while the rest stay as read.
                    log.error(e.getMessage()+",datasql="+dataplussql+",refer="+ dataplusrefer, e);
                }
            }
            // JSONArray.fromObject wraps the GridSql bean, so gridSql is sent as a one-element
            // array of its properties.
            treeJson = new StringBuilder("{\"gridSql\":").append(JSONArray.fromObject(gridSql)).append(",\"results\":").toString();
            treeJson = new StringBuilder(treeJson).append(JSONArray.fromObject(list).toString()).toString();
            if(counts==null){
                treeJson = new StringBuilder(treeJson).append(",\"totalCount\":0,\"success\":true}").toString();	
            }else{
                treeJson = new StringBuilder(treeJson).append(",\"totalCount\":").append(counts[0]).append(",\"success\":true}").toString();
            }
           
        } catch (Exception e) {
            log.error(e.getMessage() + " sql:"+ oraSql, e, "数据加载", request);
        }
        return treeJson;
    }	

    /**
     * Turns an open ResultSet into {"results":[...],"totalCount":n,"success":true}, where n is the
     * number of rows read. The method takes ownership of the result set and closes it in finally,
     * but not the statement that produced it; after a read error the rows read so far are still
     * returned.
     */
    public String getGridJsonData(ResultSet rs) {
        String treeJson = "";
        int count = 0;
        ArrayList<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        PreparedStatement ps = null;
        ResultSetMetaData rms=null;
        try {
            rms = rs.getMetaData();

            while (rs.next()) {
                count++;
                Map<String,Object> map = new LinkedHashMap<String,Object>();
                for (int i = 1; i <= rms.getColumnCount(); i++) {
                    // Labels are upper-cased except the tree-grid keys _id, _parent and _is_leaf,
                    // which keep their exact spelling; values go through DbUtil.getStringValue
                    // with the column's SQL type.
                    if (!rms.getColumnLabel(i).equals("_id") && !rms.getColumnLabel(i).equals("_parent") && !rms.getColumnLabel(i).equals("_is_leaf")) {
                        map.put(rms.getColumnLabel(i).toUpperCase(), DbUtil.getStringValue(rs.getObject(rms.getColumnLabel(i)), rms.getColumnType(i)));
                    } else {
                        map.put(rms.getColumnLabel(i), DbUtil.getStringValue(rs.getObject(rms.getColumnLabel(i)), rms.getColumnType(i)));
                    }
                }
                list.add(map);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            DbUtil.close(rs);
            DbUtil.close(ps);
        }
        treeJson = "{\"results\":";
        treeJson = new StringBuilder(treeJson).append(JSONArray.fromObject(list).toString()).toString();
        treeJson = new StringBuilder(treeJson).append(",\"totalCount\":").append(count).append(",\"success\":true}").toString();
        return treeJson;
    }

    /**
     * Returns the JSON for an autoid without writing it: class and js: autoids build it through an
     * AutoHitSelect, the js: form through JsAutoDataJson, and table autoids pass their strinitsql
     * to AutoHitSelectService. An empty or unknown autoid, or any error, gives "".
     */
    public String getAutoJsonData(HttpServletRequest request, HttpServletResponse response) {
        String treeJson = "";
        Connection conn = null;
        String autoid = StringUtil.showNull(request.getParameter("autoid"));
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = new DBConnect().getConnect();
            AutoHitSelect autoHitSelect=null;
            //标明是获取bean对象的autodata
            request.setAttribute("dataType", "AutoData");
            if (autoid != null && !"".equals(autoid)) {
                if (autoid.toLowerCase().indexOf(".") > 0 ||  autoid.toLowerCase().startsWith("js:")) {
                    if (autoid.toLowerCase().startsWith("js:")) { 
                        autoHitSelect=(AutoHitSelect) Class.forName("com.renreria.impl.javaScript.JsAutoDataJson").newInstance();
                    } else {
                        autoHitSelect =Class.forName(autoid, false, AutoHitSelect.class.getClassLoader()).asSubclass(AutoHitSelect.class).newInstance();
                    }
                    treeJson = autoHitSelect.getJsonData(request,response);
                }else{
                    // Only strinitsql is read for a table autoid; AutoHitSelectService then builds
                    // the JSON from the request and that template.
                    AutoHitSelectService autoHitSelectService = new AutoHitSelectService(conn);
                    UserSession us = (UserSession) request.getSession().getAttribute("userSession");
                    if (us == null) {
                        us = new UserSession();
                    }
                    String strSql = "select strinitsql from MT_SYS_AUTOHINTSELECT where id=?";
                    ps = conn.prepareStatement(strSql);
                    ps.setString(1, autoid);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        String strinitsql = rs.getString(1);
                        Map<String,String> dataSql = new HashMap<String, String>();
                        dataSql.put("strinitsql", strinitsql);
                        treeJson = autoHitSelectService.getJsonData(request,dataSql);
                    }
                }
            }
            
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            DbUtil.close(rs);
            DbUtil.close(ps);
            DbUtil.close(conn);
        }
        return treeJson;
    }
    /**
     * Serves combo boxes and combo trees from one definition, returning text rather than writing
     * it. It picks a template from node, pk1 and checkmode, binds pk1 and the refer values, counts
     * the rows, optionally pages, and answers with grid rows or column definitions, a
     * {totalProperty,data} list, or a bare array. Load-all requests for the root build the nested
     * tree through the recursive overload. Unknown autoids and errors come back as ERROR|...|
     * text.
     */
    public String combox(HttpServletRequest request, HttpServletResponse response) {
        Connection conn = null;
        StringBuffer stringbuffer= new StringBuffer();
        String strinitsql = "";
        String strchecksql = "";
        PreparedStatement ps = null;
        ResultSet rs = null;
        Object[] test = null;
        try {
            conn = new DBConnect().getConnect();

            String  autoid = StringUtil.showNull(request.getParameter("autoid"));	//AUTOID定义
            String  refer = StringUtil.showNull(request.getParameter("refer"));	//参照字段一
            String  refer1 = StringUtil.showNull(request.getParameter("refer1"));	//参照字段二
            String  refer2 = StringUtil.showNull(request.getParameter("refer2"));	//参照字段三
            String  multilevel = StringUtil.showNull(request.getParameter("multilevel"));	//是否针对多级树形AUTO支持
            String  multiselect = StringUtil.showNull(request.getParameter("multiselect"));	//是否多选，要输出是否选定相关栏位
            String  node =  StringUtil.showNull(request.getParameter("node"));
            String  grid =  StringUtil.showNull(request.getParameter("grid"));//为TRUE时返回表格格式的数据
            String  start=  StringUtil.showNull(request.getParameter("start"));
            String  limit=  StringUtil.showNull(request.getParameter("limit"));
            String  loadAll=  StringUtil.showNull(request.getParameter("loadAll"));//是否一次性加载

            String  checkmode=  StringUtil.showNull(request.getParameter("checkmode"));//非空时使用选定SQL

            //树显示的级别
            String pathLevel = StringUtil.showNull(request.getParameter("pathLevel"));//树的显示级别
            boolean testNext=true; //是否检查下一级
            if (pathLevel.equals("1") || pathLevel.equals("2")){
            	//树显示的级别是2、1（列表），都取消下一级检查 
            	testNext=false;
            }

            String pk1 = StringUtil.showNull(request.getParameter("pk1"));	//主键字段一

            // Class and js: autoids are handled by comboxListByClass, whose JSON is returned
            // unchanged.
            if(autoid.toLowerCase().indexOf(".") > 0 ||  autoid.toLowerCase().startsWith("js:")){
                return comboxListByClass(request, response);
            }
            if (autoid != null && !"".equals(autoid)) {
                String strSql = "select strinitsql,strsql,strchecksql from MT_SYS_AUTOHINTSELECT where id=?";
                ps = conn.prepareStatement(strSql);
                ps.setString(1, autoid);
                rs = ps.executeQuery();
                if (rs.next()) {
                    strinitsql = rs.getString(1);
                    String strsql = rs.getString(2);
                    strchecksql = rs.getString(3);
                    String sql = strinitsql;
                    List<Object> params = new ArrayList<Object>();
                    List<Object> strsqlParams = new ArrayList<Object>();
                    // Here root means exactly "root", not a prefix as in the tree methods; another
                    // node selects the child template with node as $1, and with no node a
                    // non-empty pk1 does the same, e.g. pk1 "A01" loads the children of A01.
                    if (!"".equals(node)) {
                        if ("root".equals(node)) {
                            sql = strinitsql;
                        } else {
                            sql = bind(strsql, 1, node, params);
                        }
                    } else if (!"".equals(pk1)) {
                        sql = bind(strsql, 1, pk1, params);
                    }
                    // A non-empty checkmode throws away the choice above and its params, and runs
                    // the check template with pk1 as $1.
                    if (!"".equals(checkmode)) {			
                        params.clear();
                        sql = bind(strchecksql, 1, pk1, params);  
                    }



                    if (sql != null && !"".equals(sql)) {	
                        // pk1 also fills a $1 still left in the chosen SQL, such as strinitsql
                        // "... where code='$1'"; templates already bound above have no $1 left, so
                        // bind changes nothing there.
                        if(pk1 != null){
                            sql = bind(sql, 1, pk1, params);
                        }
                        // Each refer value is bound into both the chosen SQL and strsql;
                        // strsqlParams holds the refer values for the per-node child queries,
                        // whose $1 stays open until a node id is known.
                        if (refer != null) {
                            sql = bind(sql, 2, refer, params);
                            strsql = bind(strsql, 2, refer, strsqlParams);
                        }
                        if (refer1 != null) {
                            sql = bind(sql, 3, refer1, params);
                            strsql = bind(strsql, 3, refer1, strsqlParams);
                        }
                        if (refer2 != null) {
                            sql = bind(sql, 4, refer2, params);
                            strsql = bind(strsql, 4, refer2, strsqlParams);
                        }   
						
                        sql = TransAutoConstant(request,sql);
                        strsql = TransAutoConstant(request,strsql);	
                         
                        // The row count wraps the chosen SQL as "select count(1) from (...) a"
                        // with the same params, and later fills totalProperty.
                        String oralSql = sql;
                        oralSql = new StringBuilder(" select count(1) from (").append(oralSql).append(") a ").toString();
                        // If the count fails, backslashes are stripped from sql and the count is
                        // run once more; the stripped sql is also the one queried for data, and a
                        // second failure goes to the outer catch.
                        try {
                            test = DbUtil.getOneObject2Array(conn, oralSql, params.toArray());
                        } catch (Exception e) {
                            //转义出错时去掉\后重试
                            log.info("使用\\是因为转义出错！","",sql);
                            sql = sql.replace("\\", "");
                            oralSql = sql;
                            oralSql = new StringBuilder(" select count(1) from (").append(oralSql).append(") a ").toString();
                            test = DbUtil.getOneObject2Array(conn, oralSql, params.toArray());
                        }
                        // rowCount is the first column of the count row, or 0 when no row came
                        // back.
                        int rowCount=0;
                        if(test!=null&&test.length>0)
                            rowCount=Integer.parseInt(test[0].toString());
                        //开始获取数据
                        if (!"".equals(start) && !"".equals(limit)) {
                            int startNum = Integer.parseInt(start);
                            int limitNum = Integer.parseInt(limit);
                            sql= DbUtil.getLimitString(sql, "",startNum*limitNum,limitNum);
                        }

                        // grid "true" returns either column definitions, when head is set, or
                        // {totalProperty,data} rows keyed by lower-cased label; COMBOX_ROWNUM is
                        // left out of both.
                        if("true".equals(grid)){
                            //返回表格格式的数据
                            String head=StringUtil.showNull(request.getParameter("head"));
                            ps = DbUtil.prepare(conn, sql, params.toArray());
                            rs = ps.executeQuery();
                            //返回表格头格式
                            if(!"".equals(head)){
                                //生成stroe的 fields和columns
                                List columnList = new ArrayList();
                                List fieldList = new ArrayList();
                                ResultSetMetaData rsms = ps.getMetaData();
                                for (int i = 1; i <= rsms.getColumnCount(); i++) {
                                    String columnName = rsms.getColumnLabel(i).toLowerCase();
                                    if ("COMBOX_ROWNUM".equalsIgnoreCase(columnName)==false) {
                                        //fileds
                                        Map fieldMap = new LinkedHashMap();
                                        fieldMap.put("name", columnName);
                                        fieldMap.put("type", "string");
                                        fieldList.add(fieldMap);
                                        //columns
                                        Map columnMap = new LinkedHashMap();
                                        columnMap.put("id", columnName);
                                        columnMap.put("header", columnName);
                                        columnMap.put("sortable", false);
                                        columnMap.put("dataIndex", columnName); 
                                        //hide the columns whose name contains "hidden_"
                                        if (columnName.indexOf("hidden_")>-1) {
                                            columnMap.put("hidden", true);
                                            columnMap.put("hideable", false);
                                        }
                                        columnList.add(columnMap);
                                    }
                                }
                                String fieldStr = JSONArray.fromObject(fieldList).toString();
                                String columnStr = JSONArray.fromObject(columnList ).toString();
                                Map jsonMap = new LinkedHashMap();
                                jsonMap.put("fields", fieldStr);
                                jsonMap.put("columns", columnStr);
                                // jsonMap holds fields and columns as JSON strings;
                                // JSONArray.fromObject wraps the map, so the reply is an array
                                // with one object.
                                String jsonStr = JSONArray.fromObject(jsonMap).toString();
                                stringbuffer.append(jsonStr);
                            } else {
                                // This reply uses unquoted keys, {totalProperty:n,data:[...]}, so
                                // it is a JavaScript object literal rather than strict JSON.
                                String jsonStr="{totalProperty:"+rowCount+",data:";
                                List resultList = new ArrayList();
                                ResultSetMetaData rsms = ps.getMetaData();
                                while(rs.next()){
                                    Map map  = new LinkedHashMap();			
                                    for(int i = 1; i <= rsms.getColumnCount(); i ++){
                                        String field=rsms.getColumnLabel(i).toLowerCase();
                                        if ("COMBOX_ROWNUM".equalsIgnoreCase(field)==false) {
                                            map.put(field,rs.getString(field));
                                        }
                                    }
                                    resultList.add(map);
                                }
                                String resultStr = JSONArray.fromObject(resultList).toString();
                                jsonStr += resultStr+"}";
                                stringbuffer.append(jsonStr);
                            }
                        } else {
                            String jsonStr="{totalProperty:"+rowCount+",data:";
                            // A list is built row by row unless loadAll is "true" without
                            // checkmode, in which case a root request returns the whole tree at
                            // once.
                            if (!loadAll.equalsIgnoreCase("true") || !"".equals(checkmode)) {
                                List resultList = new ArrayList();
                                ps = DbUtil.prepare(conn, sql, params.toArray());
                                rs = ps.executeQuery();

                                ResultSetMetaData rsms = ps.getMetaData();
                                while(rs.next()){
                                    // Column 1 gives value and id, column 2 the text; further
                                    // flags are added only when multilevel is non-empty.
                                    String value = rs.getString(1);
                                    String text = rs.getString(2);
                                    Map map  = new LinkedHashMap();
                                    map.put("value",value);
                                    map.put("text",text);
                                    map.put("id",value);
                                    if (multilevel != null && !"".equals(multilevel)) {
                                        boolean isLeaf =false;
                                        // The child query starts from a copy of strsqlParams and
                                        // takes the row value as $1; under a root node it always
                                        // runs, deeper only while testNext holds, and any returned
                                        // row makes the item a branch.
                                        List<Object> tempParams = new ArrayList<Object>(strsqlParams);
                                        String  sqlTemp = bind(strsql, 1, value, tempParams);
                                        if (refer != null) {
                                            sqlTemp = bind(sqlTemp, 2, refer, tempParams);
                                        }
                                        if (refer1 != null) {
                                            sqlTemp = bind(sqlTemp, 3, refer1, tempParams);
                                        }
                                        if (refer2 != null) {
                                            sqlTemp = bind(sqlTemp, 4, refer2, tempParams);
                                        } 
                                        if (node.startsWith("root")) {
                                            test = DbUtil.getOneObject2Array(conn, sqlTemp, tempParams.toArray());
                                            if (test !=null && test.length>0) {
                                                isLeaf = false;
                                                map.put("leaf",isLeaf);
                                            }else{
                                                isLeaf = true;
                                                map.put("leaf", isLeaf);
                                            }
                                        } else {
                                        	if (testNext) {
                                        		//第2级
                                                test = DbUtil.getOneObject2Array(conn, sqlTemp, tempParams.toArray());
                                                if (test !=null && test.length>0) {
                                                    isLeaf = false;
                                                    map.put("leaf",isLeaf);
                                                }else{
                                                    isLeaf = true;
                                                    map.put("leaf", isLeaf);
                                                }
                                        	}else{
                                        		//第3级，表示是最后一级
                                                map.put("leaf", true);
                                                isLeaf = true;
                                        	} 
										}
                                        if ("true".equals(multiselect)) {
                                            // pk1 is a comma list of selected values matched whole
                                            // by wrapping both sides in commas: pk1 "a,b" becomes
                                            // ",a,b,", which contains ",b," for value b but not
                                            // ",a1," for value a1.
                                            if (!pk1.equals("") && new StringBuilder(",").append(pk1).append(",").toString().indexOf(new StringBuilder(",").append(value).append(",").toString()) > -1) {
                                                map.put("checked", true);
                                            } else {
                                                map.put("checked", false);
                                            }
                                            // A disabled column equal to "1" marks the item
                                            // disabled; this is read only when multilevel and
                                            // multiselect are both set.
                                            for(int i = 1; i <= rsms.getColumnCount(); i ++){
                                                String columnName = rsms.getColumnLabel(i).toLowerCase();
                                                //判断是否disabled 功能
                                                if ("disabled".equalsIgnoreCase(columnName)) {
                                                    if( "1".equalsIgnoreCase(rs.getString(columnName))){
                                                        map.put("disabled", true);
                                                        break;
                                                    }
                                                }                               
                                            }
                                        }
                                    } 
                                    resultList.add(map);
                                }

                                String resultStr = JSONArray.fromObject(resultList).toString();
                                jsonStr += resultStr+"}";
                                // Plain combos, with multilevel and checkmode both empty, get the
                                // {totalProperty,data} wrapper; tree and check modes get the bare
                                // array.
                                if ("".equals(multilevel) && "".equals(checkmode)) {
                                    stringbuffer.append(jsonStr);
                                } else {
                                    stringbuffer.append(resultStr);
                                }
                            } else {
                                // Everything the recursive overload needs goes into one map: the
                                // chosen root SQL with its params, and strsql with strsqlParams
                                // for the children.
                                Map<String,Object> requestParams = new HashMap<String, Object>();
                                requestParams.put("pk1",pk1);
                                requestParams.put("multilevel",multilevel);
                                requestParams.put("multiselect",multiselect);
                                requestParams.put("strsql",strsql);
                                requestParams.put("strsqlParams",strsqlParams);
                                requestParams.put("sql",sql);
                                requestParams.put("sqlParams",params);
                                requestParams.put("pathLevel",pathLevel);
                                String treeJson = "";
                                // The tree is built only for a node starting with root; for other
                                // nodes treeJson stays "" and no nodes are returned.
                                if (node.startsWith("root")) {
                                    treeJson = combox(requestParams,node,conn);
                                    
                                    //把~~还原为转义的双引号
                                    treeJson = treeJson.replaceAll("~~", "\\\\\"");
                                }
                                
                                jsonStr += treeJson+"}";
                                if ("".equals(multilevel) && "".equals(checkmode)) {
                                    stringbuffer.append(jsonStr);
                                } else {
                                    stringbuffer.append(treeJson);
                                }
                            }
                        }
                    }
                } else {
                    // An autoid with no definition row is reported as text in the form ERROR|...|,
                    // rather than as JSON.
                    stringbuffer.append(new StringBuilder("ERROR|指定的AUTOID").append(autoid).append("不存在|").toString());
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Errors are also returned as ERROR| text carrying the exception message, appended
            // after anything already built.
            stringbuffer.append(new StringBuilder("ERROR|出错原因:").append(e.getMessage()).append("|").toString());
        } finally {
            DbUtil.close(rs);
            DbUtil.close(ps);
            DbUtil.close(conn);
        }
        return stringbuffer.toString();
    }

	/**
	 * Builds one level of a combo tree for parentId and recurses into every branch. A parentId
	 * starting with root, in any case, uses sql with sqlParams from the map; other ids use strsql
	 * with a copy of strsqlParams and the id as $1. The map's lists are always copied before
	 * binding, so sibling and nested calls share them unchanged. The connection stays open; an
	 * error at a level is logged and that level returns "".
	 */
	public String combox(Map<String,Object> requestParams,String parentId,Connection conn){
        String treeJson = "";
        List<Map<String,Object>> rslist = new ArrayList<Map<String,Object>>();
        List resultList = new ArrayList();
		List<String> treeIconList = UTILSysProperty.SysMapProperty.get("TREEICONLIST");
        try {

            String  pk1 =  StringUtil.showNull(requestParams.get("pk1"));
            String  multilevel =  StringUtil.showNull(requestParams.get("multilevel"));
            String  multiselect =  StringUtil.showNull(requestParams.get("multiselect"));
            String  strsql =  StringUtil.showNull(requestParams.get("strsql"));
            String  sql =  StringUtil.showNull(requestParams.get("sql"));
            String  strchecksql =  StringUtil.showNull(requestParams.get("strchecksql"));

            String  attr =  StringUtil.showNull(requestParams.get("attr"));
            String  treeGrid =  StringUtil.showNull(requestParams.get("treeGrid"));
            String  checked =  StringUtil.showNull(requestParams.get("checked"));
            String  refer =  StringUtil.showNull(requestParams.get("refer"));
            String  refer1 =  StringUtil.showNull(requestParams.get("refer1"));
            String  refer2 =  StringUtil.showNull(requestParams.get("refer2"));
            String  isEnableCache =  StringUtil.showNull(requestParams.get("ISENABLECACHE"));//是否启用缓存 
            
            //树显示的级别
            String pathLevel = StringUtil.showNull(requestParams.get("pathLevel"));//树的显示级别
            // Writes the normalized pathLevel back into the shared map, so nested calls read the
            // same value.
            requestParams.put("pathLevel",pathLevel);
            boolean testNext=true; //是否检查下一级
            if (pathLevel.equals("1") || pathLevel.equals("2")){
            	//树显示的级别是2、1（列表），都取消下一级检查 
            	testNext=false;
            }

            List<Object> params = new ArrayList<Object>((List) requestParams.get("sqlParams"));
            if ( !parentId.toLowerCase().startsWith("root")){
                params = new ArrayList<Object>((List) requestParams.get("strsqlParams"));
                sql = bind(strsql, 1, parentId, params);
                 
            }  
            rslist = DbUtil.getAllObject2ListMapUpper(conn,sql,params.toArray());
            //遍历所有查询到的数据
            for (int i=0;i< rslist.size();i++) {

                Map<String, Object> rsMap = rslist.get(i);
                String  value="";
                String  text="";

                int rsIndex = 0;
                //遍历所有查询到的字段，获取val ,text
                for (Map.Entry<String, Object> entry : rsMap.entrySet()) {
                    rsIndex++;
                    if (rsIndex == 1){
                        value  = StringUtil.showNull(entry.getValue()); 
                    }
                    if (rsIndex == 2){
                        text = StringUtil.showNull(entry.getValue()); 
                    }
                    if (rsIndex > 2){   
                        break;
                    }
                } //遍历结束
                if (text.equals("")){
                    text = value;
                }
                Map map  = new LinkedHashMap();
                map.put("value",value);
                map.put("text",text);
                map.put("id",value);
                // Nothing beyond value, text and id is added unless multilevel is non-empty; leaf,
                // children, checked, disabled and extra columns all depend on it.
                if (multilevel != null && !"".equals(multilevel)) {	
                	List<Object> tempParams = new ArrayList<Object>((List) requestParams.get("strsqlParams"));
                	String  sqlTemp = bind(strsql, 1, value, tempParams);
                    if (refer != null) {
                        sqlTemp = bind(sqlTemp, 2, refer, tempParams);
                    }
                    if (refer1 != null) {
                        sqlTemp = bind(sqlTemp, 3, refer1, tempParams);
                    }
                    if (refer2 != null) {
                        sqlTemp = bind(sqlTemp, 4, refer2, tempParams);
                    } 
                    boolean isLeaf =false;
                    if (parentId.toLowerCase().startsWith("root")) {
                        // Children are counted with getTotalCount on the child SQL; a count above
                        // zero makes the node a branch and recurses with its value as the new
                        // parentId, parsing the returned string into children.
                        int childCount = DbUtil.getTotalCount(conn,sqlTemp,tempParams.toArray());
                        if (childCount > 0) {
                            isLeaf = false;
                            map.put("leaf",isLeaf);
                            map.put("children",JSONArray.fromObject(combox(requestParams,value,conn)));
                        } else {
                            isLeaf = true;
                            map.put("leaf", isLeaf);
                        }
                    } else {
                    	if (testNext) {
                    		//第2级
                            int childCount = DbUtil.getTotalCount(conn,sqlTemp,tempParams.toArray());
                            if (childCount > 0) {
                                isLeaf = false;
                                map.put("leaf",isLeaf);
                                map.put("children",JSONArray.fromObject(combox(requestParams,value,conn)));
                            } else {
                                isLeaf = true;
                                map.put("leaf", isLeaf);
                            }
                    	}else{
                    		//第3级，表示是最后一级
                            map.put("leaf", true);
                            isLeaf = true;
                    	} 
					}
                    //启用缓存时不标记为选定
                    if ("true".equals(multiselect)) {
                        // pk1 is matched as a whole comma-separated value, as in the
                        // request-driven combo; with ISENABLECACHE "true" every item gets checked
                        // false in multiselect mode.
                        if (!pk1.equals("") && new StringBuilder(",").append(pk1).append(",").toString().indexOf(new StringBuilder(",").append(value).append(",").toString()) > -1 && !isEnableCache.equals("true")) {
                            map.put("checked", true);
                        } else {
                            map.put("checked", false);
                        }
                    }
                    // When checked is "true" the check template decides instead, overwriting the
                    // pk1 result: any row back for this value checks the item.
                    if (checked.equals("true") && !isEnableCache.equals("true")) {
                        List<Object> checkParams = new ArrayList<Object>();
                        String oralSql = bind(strchecksql, 1, value, checkParams);         
                        if (refer != null) {
                            oralSql = bind(oralSql, 2, refer, checkParams);
                        }
                        if (refer1 != null) {
                            oralSql = bind(oralSql, 3, refer1, checkParams);
                        }
                        if (refer2 != null) {
                            oralSql = bind(oralSql, 4, refer2, checkParams);
                        }
                        Object[] test = DbUtil.getOneObject2Array(conn, oralSql, checkParams.toArray());
                        if (test == null) {
                            map.put("checked", false);
                        } else {
                            map.put("checked", true);
                        }   

                    }
                    for(Map.Entry<String, Object> entry : rsMap.entrySet()){
                        String columnName = entry.getKey().toUpperCase();
                        String columnValue  = StringUtil.showNull(entry.getValue()); 	
                        
                        //判断是否disabled 功能
                        if ("disabled".equalsIgnoreCase(columnName)) {
                            if (columnValue.equalsIgnoreCase("1")) {
                                map.put("disabled", true);
                                break;
                            }
                        }
                         
                        // attr columns and, with treeGrid, all columns are copied under
                        // upper-cased names, except QTIP, which goes to the lower-case qtip key.
                        if (!attr.equals("") && (new StringBuilder(",").append(attr).append(",").toString().toUpperCase().indexOf(new StringBuilder(",").append(columnName).append(",").toString()) > -1)) {
                            if (columnName.toUpperCase().equals("QTIP")) {
                                map.put("qtip", columnValue);
                            } else {
                                map.put(columnName.toUpperCase(), columnValue);
                            }
                        }
                        //如果为treeGrid则所有字段都要返回
                        if (treeGrid.equals("true")) {
                            if (columnName.toUpperCase().equals("QTIP")) {
                                map.put("qtip", columnValue);
                            } else {
                                map.put(columnName.toUpperCase(), columnValue);
                            }
                        }

                        //树动态显示图标功能
                        if(treeIconList!=null&&treeIconList.size()>0){
                            String IconCls="";
                            int IconIndex=-1;
                            if (isLeaf) {
                                //对iCls与leafICls进行处理，自动变换图标    至于其它字段，程序员可从数据中获取进行处理
                                if (columnName.equalsIgnoreCase("leafICls")) {
                                    try{
                                        IconIndex=Integer.parseInt(columnValue);
                                        if(IconIndex>=0){
                                            IconCls=treeIconList.get(IconIndex);
                                            map.put("iconCls",IconCls);
                                        }
                                    }catch(Exception e){
                                        log.error(e.getMessage(), e);
                                    }
                                }
                            } else {
                                if (columnName.equalsIgnoreCase("iCls")) {
                                    try{
                                        IconIndex=Integer.parseInt(columnValue);
                                        if(IconIndex>=0){
                                            IconCls=treeIconList.get(IconIndex);
                                            map.put("iconCls",IconCls);
                                        }
                                    }catch(Exception e){
                                        log.error(e.getMessage(), e);
                                    }
                                }
                            }
                        }
                    }
                }	
                resultList.add(map);
            }

            treeJson = JSONArray.fromObject(resultList ).toString();
           
        } catch (Exception e) { 
            log.error(e.getMessage(), e);
        } 
        return treeJson;
    }

	/**
	 * Instantiates the AutoHitSelect for a class or js: autoid and returns its JSON without
	 * writing it. autoid is read raw from the request; null returns null, and a class that fails
	 * to load, is not an AutoHitSelect or throws gives "" after logging.
	 */
	public String comboxListByClass(HttpServletRequest request, HttpServletResponse response) {
        String jsonStr = "";
        try {
            String autoid =request.getParameter("autoid");	
            if(autoid==null){
                return null;
            }
            AutoHitSelect autoHitSelect=null;
            if (autoid.toLowerCase().startsWith("js:")) { 
            	autoHitSelect=(AutoHitSelect) Class.forName("com.renreria.impl.javaScript.JsAutoHitSelect").newInstance();
            } else {
                autoHitSelect =Class.forName(autoid, false, AutoHitSelect.class.getClassLoader()).asSubclass(AutoHitSelect.class).newInstance();
            }
            jsonStr = autoHitSelect.getJsonData(request,response);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return jsonStr;
    }
    //转换业务SQL
    //让$CURUSER、$CURUNITID..系统常量能在SQL中被替换
	public static String TransAutoConstant(HttpServletRequest request,String oraStr){
        String newStr = oraStr;
        UserSession us = (UserSession) request.getSession().getAttribute("userSession");
        if (us == null){
            return newStr;
        }
        String strCurUserId = us.getUserId();
        String  curDepartmentid = us.getUserDepartmentId();;
        String  curUnitId= us.getUserOrganId();;
        String  curCtlUnitId = us.getUserOrganId();;
        String  curUnitInnerCode = us.getUnitInnerCode();;
        String  curCtlUnitInnerCode = us.getCtlUnitInnerCode();;
        //系统常量 $CURUSER $CURUNITID $CURDEPARTMENTID 、$CURCTLUNITID、$CURUNITINNERCODE、$CURCTLUNITINNERCODE 
        if (strCurUserId != null) {
            newStr = newStr.replaceAll("\\$CURUSER", strCurUserId);
        }                        
        if (curDepartmentid != null) {
            newStr = newStr.replaceAll("\\$CURDEPARTMENTID", curDepartmentid);
            // $CURDEPTID is a short form replaced with the same department id.
            newStr = newStr.replaceAll("\\$CURDEPTID", curDepartmentid);
        }                        
        // $CURUNITID is replaced before $CURUNITINNERCODE; the two names part after $CURUNITI, so
        // neither replacement touches the other, and the same holds for the CTL pair.
        if (curUnitId != null) {
            newStr = newStr.replaceAll("\\$CURUNITID", curUnitId);
        }                        
        if (curCtlUnitId != null) {
            newStr = newStr.replaceAll("\\$CURCTLUNITID", curCtlUnitId);
        }  

        if (curUnitInnerCode != null) {
            newStr = newStr.replaceAll("\\$CURUNITINNERCODE", curUnitInnerCode);
        }  

        if (curCtlUnitInnerCode != null) {
            newStr = newStr.replaceAll("\\$CURCTLUNITINNERCODE", curCtlUnitInnerCode);
        }  

        return newStr;
    }

    //把SQL中的参数$n（可写成'$n'）换为?，其值按引号外的?在SQL中的次序放入params；
    //$n只是较长引号文本的一部分时（如 like '%$n%'），值转义引号与反斜杠后写入该文本
    public static String bind(String sql, int n, Object value, List<Object> params) {
        // The pattern matches $n either bare or wrapped in a single quote on each side; the
        // back-reference demands the same quote at both ends, so '$2' matches whole, while a quote
        // not closed right after $2 leaves only the bare $2 to match.
        Matcher m = Pattern.compile("('?)\\$" + n + "\\1").matcher(sql);
        StringBuffer buf = new StringBuffer();
        while (m.find()) {
            // A bare $n sits inside a quoted literal when an odd number of quotes precedes it in
            // the SQL; its value is then written into the literal with backslashes and quotes
            // doubled, e.g. like '%$1%' with O'Neil becomes like '%O''Neil%', and no parameter is
            // added.
            if (m.group(1).length() == 0 && sql.substring(0, m.start()).replaceAll("[^']", "").length() % 2 == 1) {
                m.appendReplacement(buf, Matcher.quoteReplacement(String.valueOf(value).replace("\\", "\\\\").replace("'", "''")));
                continue;
            }
            // Otherwise the match becomes ? and its value is inserted at that marker's index:
            // quoted literals are removed from the text built so far and the remaining ?
            // characters counted, less one. Binding $2 first in "a=$1 and b='$2'" gives params
            // [v2]; binding $1 then counts one ? up to it and inserts at 0, giving [v1, v2].
            m.appendReplacement(buf, "?");
            params.add(buf.toString().replaceAll("'[^']*(?:''[^']*)*'", "").replaceAll("[^?]", "").length() - 1, value);
        }
        m.appendTail(buf);
        return buf.toString();
    }

    //GRID的附加条件：只接受若干个 and|or 字段 比较符 '值'，值换为?放入params
    private static final Pattern WHERE = Pattern.compile("\\s*(and|or)\\s+([\\w.]+)\\s*(=|<>|!=|<=|>=|<|>|not\\s+like|like)\\s*'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts only a chain of "and|or column op 'value'" terms that starts at the beginning and
     * follows on without gaps; each becomes " and column op ?" and its value, with doubled quotes
     * undone, is appended to params. e.g. " and code like '%a%' or name = 'O''Neil'" yields " and
     * code like ? or name = ?" with "%a%" and "O'Neil".
     */
    static String bindWhere(String qryWhere, List<Object> params) {
        StringBuilder buf = new StringBuilder();
        Matcher m = WHERE.matcher(qryWhere);
        int end = 0;
        // m.start() == end stops at the first term that does not follow directly on the previous
        // one; any non-blank text left after the last accepted term throws
        // IllegalArgumentException, while an empty filter returns "" and adds nothing.
        while (m.find() && m.start() == end) {
            buf.append(' ').append(m.group(1)).append(' ').append(m.group(2)).append(' ').append(m.group(3)).append(" ?");
            params.add(m.group(4).replace("''", "'"));
            end = m.end();
        }
        if (!"".equals(qryWhere.substring(end).trim())) {
            throw new IllegalArgumentException("qryWhere=" + qryWhere);
        }
        return buf.toString();
    }

    //排序只接受字母、数字、下划线、点、+与逗号（如 code+0,name），方向只接受ASC、DESC
    static void checkSort(String sort, String dir) {
        // Empty sort and empty dir both pass, as do values like "code+0,name" with "DESC" in any
        // case; spaces, quotes or parentheses in either throw IllegalArgumentException.
        if (!sort.matches("[\\w.+,]*") || !dir.matches("(?i)(asc|desc)?")) {
            throw new IllegalArgumentException("sort=" + sort + ",dir=" + dir);
        }
    }

    //SQL中的?依次换为参数值（引号与反斜杠转义），用于显示与导出
    private static String fill(String sql, List<Object> params) {
        Matcher m = Pattern.compile("\\?").matcher(sql);
        StringBuffer buf = new StringBuffer();
        // Replaces the ? markers from left to right with the params in order, each as a quoted
        // literal with backslashes and quotes doubled; it stops when either runs out, so surplus
        // markers stay in the text.
        for (int i = 0; i < params.size() && m.find(); i++) {
            m.appendReplacement(buf, Matcher.quoteReplacement("'" + String.valueOf(params.get(i)).replace("\\", "\\\\").replace("'", "''") + "'"));
        }
        m.appendTail(buf);
        return buf.toString();
    }
}
