/*
 * Builds the JSON that a selection or tree widget loads, from the SQL templates in dataSql and the
 * values in the request. The request attribute dataType can send the work straight to DataUtil:
 * "grid" goes to getGridJsonData, and "AutoData" returns every row as a JSON array. Otherwise it
 * picks the initial, child or check SQL from node, pk1 and checkmode, and counts the rows. It then
 * either hands tree building to DataUtil.combox (loadAll) or runs the query itself, making one map
 * per row with value, text, id and optional leaf, checked, attribute and icon entries. Any failure
 * comes back as an "ERROR|...|" string instead of an exception.
 */
package com.renreria.framework.data.autoHitSelect;

import com.renreria.framework.data.DataUtil;
import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.util.db.DbUtil;
import com.renreria.util.string.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;

/**
 * <p>Description: [自动列sql提示]</p>
 */

public class AutoHitSelectService {
	/**日志*/
	private Log log = new LogCommon(AutoHitSelectService.class);
	/**连接*/
	private Connection conn;
	/**
	 * The caller owns the connection: getJsonData closes only the statement and result set it
	 * opens, never conn.
	 */
	public AutoHitSelectService(Connection conn){
		this.conn = conn;
	}
	/**
	 * 自动物理件 list json
	 * @param request
	 * @param dataSql
	 * @return
	 */
	public String getJsonData(HttpServletRequest request,Map<String, String> dataSql){
		// Collects the text that is returned; only the non-dataType paths and the error handler
		// write to it.
		StringBuffer stringbuffer= new StringBuffer();
		PreparedStatement ps=null;
		ResultSet rs=null;
        Object[] test=null;
        String multiselect="";
        String checkmode="";
        String node="";
        String autoid="";
        String attr="";
        String multilevel="";
        String treeGrid="";
        String checked="";
        String loadAll="";
        String refer="",refer1="",refer2="",refer3="";
        String dataType="";
        String sql="";
        String oralSql="";
        String jsonStr="";
        String treeJson="";
        List<Map<String,Object>> resultList=null; 
        String resultStr="";
        int rowCount=0;
        String pk1 = "";
        Map<String,Object> requestParams = null;
        List<Object> params = new ArrayList<Object>();
        List<Object> strsqlParams = new ArrayList<Object>();
        String curDepartmentid="";
        String curUnitId ="";
        String curCtlUnitId="";
        String strinitsql="",strsql="",strchecksql="";
        String columnName="";
        String pathLevel = "";
        String columnValue="";
        
        // Icon class names taken from system properties; rows choose one by index through their
        // leafICls or iCls column, counting from 0.
        List<String> treeIconList=UTILSysProperty.SysMapProperty.get("TREEICONLIST");
        String IconCls="";
        int IconIndex=-1;
        String isEnableCache ="";//是否启用了缓存——针对机构 部门有用
        
        try{
        	/**获取传过来的值*/
        	multiselect=StringUtil.showNull(request.getParameter("multiselect"));
			checkmode=StringUtil.showNull(request.getParameter("checkmode"));
			node=StringUtil.showNull(request.getParameter("node"));
			autoid=StringUtil.showNull(request.getParameter("autoid"));
			loadAll=StringUtil.showNull(request.getParameter("loadAll"));
			attr=StringUtil.showNull(request.getParameter("attr"));
			multilevel=StringUtil.showNull(request.getParameter("multilevel"));
			treeGrid=StringUtil.showNull(request.getParameter("treeGrid"));
			checked=StringUtil.showNull(request.getParameter("checked"));
			refer=StringUtil.showNull(request.getParameter("refer"));
			refer1=StringUtil.showNull(request.getParameter("refer1"));
			refer2=StringUtil.showNull(request.getParameter("refer2"));
			refer3=StringUtil.showNull(request.getParameter("refer3"));
			// Read as a request attribute, not a parameter; when it is "true", rows are never
			// pre-checked from pk1 or from the check SQL.
			isEnableCache=  StringUtil.showNull( request.getAttribute("ISENABLECACHE")  );  
			
			pathLevel=StringUtil.showNull( request.getParameter("pathLevel") );
			// At pathLevel 1 or 2, rows under a non-root node are marked as leaves without running
			// the child-count query.
			boolean testNext =true;
			if(pathLevel.equals("1")||pathLevel.equals("2")){
				testNext =false;
			}
			pk1 = StringUtil.showNull(request.getParameter("pk1"));
			
            // A checked request also forces multiselect, so every row gets a checked entry.
            if(checked.equals("true")){multiselect="true";}
            strinitsql=dataSql.get("strinitsql");
			strsql   =dataSql.get("strsql");
			strchecksql= dataSql.get("strchecksql");
			
			// dataType is a request attribute, and a match returns at once, skipping the
			// node/checkmode SQL choice, the count and the tree building below.
			dataType=  StringUtil.showNull( request.getAttribute("dataType") );
			if(dataType.equalsIgnoreCase("grid")){
				if(pk1!=null){
					// Each bind gets the shared params list, which is then passed to the query as
					// its parameters, so binding order sets parameter order: pk1 at 1, then refer,
					// refer1 and refer2 at 2 to 4.
					strinitsql=DataUtil.bind(strinitsql,1,pk1,params);
				}
				if(refer!=null){
					strinitsql=DataUtil.bind(strinitsql,2,refer,params);
				}
				if(refer1!=null){
					strinitsql=DataUtil.bind(strinitsql,3,refer1,params);
				}
				if(refer2!=null){
					strinitsql=DataUtil.bind(strinitsql,4,refer2,params);
				}
					
					strinitsql=DataUtil.TransAutoConstant(request, strinitsql);
					// The regex "\\\\" matches one backslash, so every backslash left in the SQL
					// after constant substitution is removed.
					strinitsql =strinitsql.replaceAll("\\\\", "");
					return new DataUtil().getGridJsonData(this.conn, request, null, strinitsql, params);
			}else if(dataType.equalsIgnoreCase("AutoData")){
				if(pk1!=null){
					strinitsql=DataUtil.bind(strinitsql,1,pk1,params);
				}
				if(refer!=null){
					strinitsql=DataUtil.bind(strinitsql,2,refer,params);
				}
				if(refer1!=null){
					strinitsql=DataUtil.bind(strinitsql,3,refer1,params);
				}
				if(refer2!=null){
					strinitsql=DataUtil.bind(strinitsql,4,refer2,params);
				}
				
				strinitsql=DataUtil.TransAutoConstant(request, strinitsql);
				strinitsql =strinitsql.replaceAll("\\\\", "");
				return net.sf.json.JSONArray.fromObject(  DbUtil.getAllObject2ListMapUpper(this.conn,strinitsql,params.toArray())   ).toString();
			}
		
			// SQL choice: empty node and empty pk1 use strinitsql, and so does a node starting
			// with "root" (e.g. "root_0"). Any other node, e.g. "42", binds 42 into strsql at
			// placeholder 1; with no node, pk1 is bound there instead.
			sql = strinitsql;
			if(!"".equals(node)){
				if(node.startsWith("root")){
					sql  = strinitsql;
				}else{
					sql  = DataUtil.bind(strsql,1,node,params);
				}
			}else if(!"".equals(pk1)){
				sql  = DataUtil.bind(strsql,1,pk1,params);
			}
			if(!"".equals(checkmode)){
				// Check mode replaces the earlier choice, so values already bound for that SQL are
				// cleared first to keep them out of the parameter list.
				params.clear();
				sql  = DataUtil.bind(strchecksql,1,pk1,params);
			}
			
			//当前操作员信息
			UserSession us=(UserSession)request.getSession().getAttribute("userSession");
			// With no userSession in the HTTP session, an empty UserSession stands in so the
			// getters below still run; unit and control unit both take the organ id.
			if(us == null){
				us = new UserSession();
			}
			String strCurUserId=us.getUserId();
		    curDepartmentid=us.getUserDepartmentId();
		    curUnitId=us.getUserOrganId();
		    curCtlUnitId=us.getUserOrganId();
			if(sql!=null && !"".equals(sql)){
				if(pk1!=null){
					sql  =DataUtil.bind(sql,1,pk1,params);
				}
				if(refer!=null){
					sql   =DataUtil.bind(sql,2,refer,params);
					// strsql keeps its own parameter list for refer to refer2; each row later
					// binds its value at placeholder 1 to ask whether it has children.
					strsql   =DataUtil.bind(strsql,2,refer,strsqlParams);
				}
				
				if(refer1!=null){
					sql   =DataUtil.bind(sql,3,refer1,params);
					strsql   =DataUtil.bind(strsql,3,refer1,strsqlParams);
				}
				
				if(refer2!=null){
					sql   =DataUtil.bind(sql,4,refer2,params);
					strsql   =DataUtil.bind(strsql,4,refer2,strsqlParams);
				}
				sql=DataUtil.TransAutoConstant(request, sql);
				strsql =DataUtil.TransAutoConstant(request, strsql);
				strchecksql=DataUtil.TransAutoConstant(request, strchecksql);
				sql=sql.replaceAll("\\\\", "");
				strsql =strsql.replaceAll("\\\\", "");
				strchecksql =strchecksql.replaceAll("\\\\", "");
				
				// Counts the rows by wrapping the chosen SQL, with its ORDER BY stripped by
				// KillOrderBySql, in an outer count(1) query.
				oralSql   =" select count(1) ROWNUMS from ("+StringUtil.KillOrderBySql(sql)+") a ";
				/**统计记录总数 */
				try {
					test  =DbUtil.getOneObject2Array(this.conn,oralSql,params.toArray());
				} catch (Exception e) {
					// On failure the count is retried once after removing backslashes again; a
					// second failure goes to the outer handler.
					log.info("使用\\是因为转义出错！","",sql);
					sql = sql.replace("\\", "");
					oralSql   =" select count(1) ROWNUMS from ("+StringUtil.KillOrderBySql(sql)+") a ";
					test  =DbUtil.getOneObject2Array(this.conn,oralSql,params.toArray());
				} 
				if(test!=null  && test.length>0){
					// rowCount stays 0 when the count query returns nothing.
					rowCount=Integer.parseInt(test[0].toString());
				}
				// Envelope text of the form {totalProperty:N,data:...}, with unquoted keys.
				jsonStr="{"+"totalProperty:"+rowCount+",data:";
				// Full loading is used only outside check mode; the whole request context is
				// handed to DataUtil.combox as one map.
				if(   (loadAll.equalsIgnoreCase("true") && "".equals(checkmode))  ){
						requestParams=new HashMap<String, Object>();
						requestParams.put("strCurUserId", strCurUserId );
						requestParams.put("curDepartmentid", curDepartmentid);
						requestParams.put("curUnitId", curUnitId);
						requestParams.put("curCtlUnitId", curCtlUnitId );
						requestParams.put("pk1", pk1 );
						
						requestParams.put("multilevel", multilevel );
						requestParams.put("multiselect", multiselect );
						requestParams.put("strsql", strsql );
						requestParams.put("strsqlParams", strsqlParams );
						requestParams.put("sql", sql );
						requestParams.put("sqlParams", params );
						requestParams.put("strchecksql", strchecksql );
						requestParams.put("node", node );
						requestParams.put("autoid", autoid );
						requestParams.put("attr", attr );
						requestParams.put("loadAll", loadAll );
						requestParams.put("multilevel", multilevel );
						requestParams.put("treeGrid", treeGrid );
						requestParams.put("checked", checked );
						requestParams.put("refer", refer );
						requestParams.put("refer1", refer1 );
						requestParams.put("refer2", refer2 );
						requestParams.put("refer3", refer3 );
						
						requestParams.put("ISENABLECACHE", isEnableCache  );
						requestParams.put("pathLevel", pathLevel);
						//获取节点组装树
						if(node.startsWith("root")){						
				    	    DataUtil  dataUtil =new DataUtil();				    	
				    	    treeJson =  dataUtil.combox(requestParams,"root",conn);
						}
						jsonStr=jsonStr+treeJson+"}";
						// The count envelope is returned only when multilevel and checkmode are
						// both empty; otherwise the bare tree JSON is returned.
						if ("".equals(multilevel)&&"".equals(checkmode)){
							stringbuffer.append(jsonStr);
						}else{
							stringbuffer.append(treeJson);
						}						
				}else{
						resultList=new ArrayList<Map<String,Object>>(); 
			            	ps = DbUtil.prepare(this.conn, sql, params.toArray());
			                rs =ps.executeQuery();
			                ResultSetMetaData rsms = ps.getMetaData();
			                Map<String,Object> m = null;
			                /**增加逻辑，如果不存在子节点，显示本身*/
			                while (rs.next()) {
			                	String value = rs.getString(1);
			                	String text = rs.getString(2);
			                	m=new LinkedHashMap<String,Object>();
			                	m.put("value",value);
			                	m.put("text",text);
			                	//测试tree格式
			                	m.put("id",value);
				                    // Every per-row extra below (leaf, checked, disabled,
				                    // attributes, icons) is added only when multilevel is
				                    // non-empty; otherwise a row holds just value, text and id.
				                    if(multilevel!=null &&!"".equals(multilevel)){
				                    	boolean isLeaf = false;
						            	if(multilevel.equalsIgnoreCase("false")){  
					    					isLeaf = true;
					    					
						    				m.put("leaf",isLeaf);	
						    			//如果多级查询关闭时这里不做判断因为关闭默认展开所有节点所以一级节点必定有子节点
					    				 // 判断规则是使用 判断叶子节点的sql去检测当前分支是不是有叶子节点
						    		    }else{
					    					// The list is copied for each row so the row value
					    					// bound at placeholder 1 does not pile up across rows.
					    					List<Object> tempParams = new ArrayList<Object>(strsqlParams);
					    					String sqlTemp = DataUtil.bind(strsql, 1, value, tempParams);
					    					if(node.startsWith("root") ){ //根节点 由于value 不能用于下级检索条数
					    						// A row is a non-leaf when the child query returns a
					    						// non-empty first row, and a leaf otherwise.
					    						test = DbUtil.getOneObject2Array(this.conn, sqlTemp, tempParams.toArray());
						    					if(test!=null  && test.length>0){
						    						isLeaf = false;
								    				m.put("leaf",isLeaf);		    						
						    					}else{
						    						isLeaf = true;
						    						m.put("leaf",isLeaf);		    						
						    					}
					    					}else{
					    						if(testNext ){ //排除选中部分的第3级时，取第二级就有下级的问题
					    							test = DbUtil.getOneObject2Array(this.conn, sqlTemp, tempParams.toArray());
							    					if(test!=null  && test.length>0){
							    						isLeaf = false;
									    				m.put("leaf",isLeaf);		    						
							    					}else{
							    						isLeaf = true;
							    						m.put("leaf",isLeaf);		    						
							    					}
					    					   }else{ //pathLevel为1或2时不再检索下级，直接作为叶子节点
					    						    isLeaf = true;						    					    
						    						m.put("leaf",isLeaf);	
					    					   }
					    					}
						    				
						    		    }
					    				if("true".equals(multiselect)){
					    					// pk1 is a comma list, and both sides are wrapped in
					    					// commas to match whole items: pk1 "3,7" and value "7"
					    					// give ",3,7," containing ",7,", so the row is
					    					// checked, while value "37" is not.
					    					if((","+pk1+",").indexOf(","+value+",") >-1 && !isEnableCache.equals("true")){
					    						m.put("checked", true);
					    					}else{
					    						m.put("checked", false);
					    					}
					    				}
					    				//勾选框逻辑
						    			if(checked.equals("true") && !isEnableCache.equals("true")){
						    				List<Object> checkParams = new ArrayList<Object>();
						    				oralSql  = DataUtil.bind(strchecksql,1,value,checkParams);
						    				if(refer!=null){
						    					oralSql   =DataUtil.bind(oralSql,2,refer,checkParams);
						    				}
						    				
						    				if(refer1!=null){
						    					oralSql   =DataUtil.bind(oralSql,3,refer1,checkParams);
						    				}
						    				
						    				if(refer2!=null){
						    					oralSql   =DataUtil.bind(oralSql,4,refer2,checkParams);
						    				}
						    				oralSql=DataUtil.TransAutoConstant(request, oralSql);
						    				test  =DbUtil.getOneObject2Array(this.conn,oralSql,checkParams.toArray());
						    		      	//查询结果为空时勾选框取消选择，否则框勾选
						                	if (test == null){
						                		m.put("checked", false);
						                	}else{
						                		m.put("checked", true);
						                	}						    				
						    			}
					    				// Scans every result column; a disabled column equal to
					    				// "1" stops the scan, so the columns after it add no
					    				// attributes or icons for that row.
					    				for(int i=1;i<=rsms.getColumnCount();i++){
				                    		columnName=rsms.getColumnLabel(i).toLowerCase();
				                    		columnValue=rs.getString(rsms.getColumnLabel(i));
				                    		
				                    		if("disabled".equalsIgnoreCase(columnName) && "1".equalsIgnoreCase(columnValue)){
				                    			m.put("disabled", true);
				                    			break;
				                    		}
				                    		// attr is a comma list compared in lower case: attr
				                    		// "QTIP,code" gives ",qtip,code,", so columns qtip and
				                    		// code are copied, qtip under "qtip" and the rest
				                    		// under upper-case keys.
				                    		if((","+attr+",").toLowerCase().indexOf(","+columnName+",")>-1){
						                			if(columnName.toUpperCase().equals("QTIP")){
														m.put("qtip", columnValue);
													}else{
														m.put(columnName.toUpperCase(), columnValue);
													}
						                	}
				                    		/**在gridTree的时候需要把所有的字段都查出来然后放到内存当中  */
							                if(treeGrid.equals("true")){
												if(columnName.toUpperCase().equals("QTIP")){
													m.put("qtip", columnValue);
												}else{
													m.put(columnName.toUpperCase(), columnValue);
												}
							                }
							                /**符加图标的逻辑  图标的下标为编号：从0到n*/
							                if(treeIconList!=null && treeIconList.size()>0){
								               
								                // These are reset for each column, so only the icon
								                // column sets iconCls.
								                IconCls="";
								                IconIndex=-1;
								                // Leaf rows take their icon index from leafICls,
								                // other rows from iCls; a negative index is skipped,
								                // and a non-numeric or out-of-range index is logged
								                // and ignored.
								                if(isLeaf){
								                	if(columnName.equalsIgnoreCase("leafICls")){
									            		try{
									            			IconIndex=Integer.parseInt(columnValue);
									            			if(IconIndex>=0){
									            				IconCls=treeIconList.get(IconIndex);
									            				m.put("iconCls", IconCls);
									            			}
									            		}catch(Exception e){
									            			log.error(e.getMessage(),e);
									            		}
									            	}
								                }else{
									            	if(columnName.equalsIgnoreCase("iCls")){
									            		try{
									            			IconIndex=Integer.parseInt(columnValue);
									            			if(IconIndex>=0){
									            				IconCls=treeIconList.get(IconIndex);
									            				m.put("iconCls", IconCls);
									            			}
									            		}catch(Exception e){
									            			log.error(e.getMessage(),e);
									            		}
									            	}
								                }
							                }
				                    	
						    		}				                       
			                    }
			                    resultList.add(m);
			                }
			                // The row maps are serialized in query order, since LinkedHashMap
			                // keeps each row's keys in insertion order.
			                resultStr=net.sf.json.JSONArray.fromObject(resultList).toString();
                            jsonStr=jsonStr+resultStr+"}";
			                // Same envelope rule as the full-load path.
			                if ("".equals(multilevel)&&"".equals(checkmode)){
								stringbuffer.append(jsonStr);
							}else{
								stringbuffer.append(resultStr);
							}
		        }
            }            
        }catch (Exception e)
		{
        	log.error(e.getMessage(), e);
        	// Callers get this marked string instead of an exception, with the message between the
        	// bars.
        	stringbuffer.append("ERROR|出错原因:"+e.getMessage()+"|");
		}finally
		{
			// Runs on the early dataType returns too, when both are still null.
			DbUtil.close(rs);			
			DbUtil.close(ps);
		}
		return stringbuffer.toString();
	}

}
