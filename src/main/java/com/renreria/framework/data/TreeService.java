/*
 * Reads and rewrites parent-child trees stored as rows of one database table, with the id and
 * parent columns passed by name. The lookups run one query per node, recursing upward through
 * getAllParentById or downward through getAllChildrenById and getAllChildrenTreeNodeById, each
 * query going through queryListMapUpper, which returns rows as maps keyed by upper-cased column
 * label. updateTree and updateTreeById build a TreeBean, number it with rebuidTreeNodes and
 * rebuildChildNodes (level, leaf flag and a dash-joined inner code), then write those values back
 * in batches through updateTreeToDB. The caller's connection is used throughout and none of these
 * methods closes it.
 */
package com.renreria.framework.data;

import com.renreria.util.db.DbUtil;
import com.renreria.util.string.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Table names, column names and condition are written into the SQL text as given; the node id, and
 * in getAllParentById the values of the condition's own placeholders, are bound as parameters.
 */
public class TreeService {

	/**
	 * 查询所有父节点，供树查询时使用
	 * 
	 * @param conn
	 *            数据库连接对象
	 * @param table
	 *            树所在的表
	 * @param fid
	 *            树的节点标识
	 * @param parentId
	 *            树的父节点标识
	 * @param curNodeId
	 *            树的当前节点
	 * @return
	 */
	public List<String> getAllParentById(Connection conn, String table, String fid, String parentId, String curNodeId) {
		// Delegates with no extra condition, so the walk follows only the id-to-parent link across
		// the whole table.
		return getAllParentById(conn,table,fid, parentId, curNodeId, null);
	}

	/**
	 * 查询所有父节点，供树查询时使用
	 * 
	 * @param conn
	 *            数据库连接对象
	 * @param table
	 *            树所在的表
	 * @param fid
	 *            树的节点标识
	 * @param parentId
	 *            树的父节点标识
	 * @param curNodeId
	 *            树的当前节点
	 * @param condition
	 *            其他的附带条件
	 * @param params
	 *            附带条件中?的值
	 * @return
	 */
	public List<String> getAllParentById(Connection conn, String table, String fid, String parentId, String curNodeId, String condition, Object... params) {
		List<String> treeNodes = new ArrayList<String>();
		
		// The column names are upper-cased because queryListMapUpper keys each row by its
		// upper-cased label, so map.get(parentId) below would miss with a lower-case name.
		table = table.toUpperCase();
		fid = fid.toUpperCase();
		parentId = parentId.toUpperCase();

		// A missing condition becomes 1=1 so the trailing AND in the generated SQL stays valid.
		if (StringUtil.showNull(condition).equals("")) {
			condition = "1=1";
		}

		// Selects the parent column twice: under its own name for the next hop and as EX_VALUE for
		// the returned value. DISTINCT folds several rows with the same id into one hop.
		StringBuffer buf = new StringBuffer();
		buf.append(" SELECT DISTINCT ").append(parentId).append(",").append(parentId).append(" AS EX_VALUE  FROM ").append(table).append(" WHERE ").append(fid)
				.append("=? AND ").append(condition);

		List<Map<String, Object>> list = queryListMapUpper(conn, buf.toString(), curNodeId, params);
		// Each parent is added before its own ancestors, so the list runs from the nearest parent
		// upward: for C whose parent is B, and B whose parent is A, it begins B, A. The same
		// condition and params are passed down at every level.
		for (Map<String, Object> map : list) {
			String nodeId = StringUtil.showNull(map.get(parentId));
			String value=StringUtil.showNull(map.get("EX_VALUE"));
			treeNodes.add(value);
			List<String> parentNodes = getAllParentById(conn, table, fid, parentId, nodeId, condition, params);
			treeNodes.addAll(parentNodes);
		}
		return treeNodes;
	}
	
	/**
	 *根据条件查询所有父节点，供树查询时使用(如果同一条父节点，记录会出现重复)
	 * @param conn 数据库连接
	 * @param table 表名
	 * @param fid 唯一标识
	 * @param parentId 表父节标识
	 * @param condition 父节点查询条件
	 * @return
	 */
	public List<String> getAllParentByCondition(Connection conn, String table, String fid,String parentId,String condition){
	   List<String> treeNodes = new ArrayList<String>();
	   
	   table = table.toUpperCase();
      fid = fid.toUpperCase();
      parentId = parentId.toUpperCase();
      
      if (StringUtil.showNull(condition).equals("")) {
         condition = "1=1";
      }

      StringBuffer buf = new StringBuffer();
      buf.append(" SELECT DISTINCT ").append(parentId).append(",").append(parentId).append(" AS EX_VALUE  FROM ").append(table).append(" WHERE ").append(condition);
   
      List<Map<String, Object>> list = DbUtil.getAllObject2ListMapUpper(conn, buf.toString(), null);
      // Each distinct parent of a matching row is added, followed by its whole ancestor chain
      // found without the condition, so two matching rows with a common ancestor add that ancestor
      // twice.
      for (Map<String, Object> map : list) {
         String value=StringUtil.showNull(map.get("EX_VALUE"));
         treeNodes.add(value);
         List<String> parentNodes = getAllParentById(conn, table, fid, parentId, value, null);
         treeNodes.addAll(parentNodes);
      }
	   
	   return treeNodes;
	}
	
	/**
	 * 根据id和条件查找下级子节点，供树查询时使用
	 * @param conn 数据库连接对象
	 * @param table 树所在的表
	 * @param fid 树的节点标识
	 * @param parentId 树的父节点标识
	 * @param curNodeId 树的当前节点
	 * @param valueField 值分量
	 * @return
	 */
	public List<String> getAllChildrenById(Connection conn, String table, String fid, String parentId, String curNodeId,
			String valueField) {
	   // Same walk with no extra condition, covering every descendant in the table.
	   return getAllChildrenById(conn,table, fid, parentId, curNodeId, valueField, null);
	}

	/**
	 * 根据id和条件查找下级子节点，供树查询时使用
	 * 
	 * @param conn
	 *            数据库连接对象
	 * @param table
	 *            树所在的表
	 * @param fid
	 *            树的节点标识
	 * @param parentId
	 *            树的父节点标识
	 * @param curNodeId
	 *            树的当前节点
	 * @param valueField
	 *            值分量
	 * @param condition
	 *            其他的附带条件
	 * @return
	 */
	public List<String> getAllChildrenById(Connection conn, String table, String fid, String parentId, String curNodeId,
			String valueField, String condition) {
		List<String> treeNodes = new ArrayList<String>();
		table = table.toUpperCase();
		fid = fid.toUpperCase();
		parentId = parentId.toUpperCase();

		if (StringUtil.showNull(condition).equals("")) {
			condition = "1=1";
		}

		StringBuffer buf = new StringBuffer();
		// valueField picks what is returned for each child and is aliased as EX_VALUE so it is
		// found whatever its case; fid is selected under its own name to key the next level's
		// query.
		buf.append(" SELECT ").append(fid).append(",").append(valueField).append(" AS EX_VALUE  FROM ").append(table)
				.append(" WHERE ").append(parentId).append("=? AND ").append(
						condition);

		List<Map<String, Object>> list = queryListMapUpper(conn, buf.toString(), curNodeId);
		// Order is depth-first pre-order: given rows in the order X (with child X1), then Y under
		// the start node, the result is X, X1, Y. The condition applies at every level, so a node
		// that fails it hides its whole subtree.
		for (Map<String, Object> map : list) {
			String nodeId = StringUtil.showNull(map.get(fid));
			String value=StringUtil.showNull(map.get("EX_VALUE"));
			treeNodes.add(value);
			List<String> childNodes = getAllChildrenById(conn, table, fid, parentId, nodeId, valueField, condition);
			treeNodes.addAll(childNodes);
		}
		return treeNodes;
	}
	
	/**
	 * 根据id，查找下级子节点树
	 * 
	 * @param conn 数据库连接对象
	 * @param table 树所在的表
	 * @param fid 树的节点标识
	 * @param parentId 树的父节点标识
	 * @param curNodeId 树的当前节点
	 * @param condition  其他的附带条件 
	 * @return
	 */
	public TreeBean getAllChildrenTreeNodeById(Connection conn, String table, String fid,String parentId,String curNodeId,String condition){
	    // Fills only the parent-to-children map below curNodeId. The root list stays empty and the
	    // row for curNodeId itself is not read.
	    TreeBean treeBean=new TreeBean();
	    table = table.toUpperCase();
       fid = fid.toUpperCase();
       parentId = parentId.toUpperCase();

       if (StringUtil.showNull(condition).equals("")) {
          condition = "1=1";
       }

       StringBuffer buf = new StringBuffer();
       buf.append(" SELECT ").append(fid).append(",").append(parentId).append("  FROM ").append(table)
            .append(" WHERE ").append(parentId).append("=? AND ").append(condition);

       List<Map<String, Object>> list = queryListMapUpper(conn, buf.toString(), curNodeId);
       for(Map<String, Object> map:list){
          TreeNodeBean treeNodeBean=new TreeNodeBean();
          
          treeNodeBean.setFid(StringUtil.showNull(map.get(fid)));
          treeNodeBean.setParentId(StringUtil.showNull(map.get(parentId)));
          
          // All rows at this level share the parent curNodeId, so the first row creates the list
          // under that parent and later rows append to it.
          if(treeBean.getTreeNodes().get(treeNodeBean.getParentId())!=null&&!treeBean.getTreeNodes().get(treeNodeBean.getParentId()).equals("")){
             treeBean.getTreeNodes().get(treeNodeBean.getParentId()).add(treeNodeBean);
          }else{
             List<TreeNodeBean> treeNodelist=new ArrayList<TreeNodeBean>();
             treeNodelist.add(treeNodeBean);
             treeBean.getTreeNodes().put(treeNodeBean.getParentId(), treeNodelist);
          }

          // The child's subtree is read recursively and its entries are copied into this map. In a
          // proper tree the keys don't clash, because each child's map holds only parents inside
          // that child's own subtree.
          TreeBean childTreeBean=getAllChildrenTreeNodeById(conn,table, fid,parentId,treeNodeBean.getFid(),condition);
          
          if(!childTreeBean.getTreeNodes().isEmpty()){        
             Set<String> keySets=childTreeBean.getTreeNodes().keySet();
             for(String keySet:keySets){
                treeBean.getTreeNodes().put(keySet, childTreeBean.getTreeNodes().get(keySet));
             }
          }
       }
	    return treeBean;
	}
	
	/**
	 * Runs one query whose first placeholder is the node id and returns each row as a map from
	 * upper-cased column label to value; no rows gives an empty list.
	 */
	private List<Map<String, Object>> queryListMapUpper(Connection conn, String sql, String param, Object... params) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			// The first placeholder takes param and the rest take params in order. Any SQL failure
			// is rethrown unchecked, and the statement is closed either way.
			ps.setString(1, param);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 2, params[i]);
			}
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int count = md.getColumnCount();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				for (int i = 1; i <= count; i++) {
					// Upper-casing lets callers look up columns and aliases such as EX_VALUE by
					// upper-case name, whatever case the driver reports.
					map.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
				}
				list.add(map);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			DbUtil.close(ps);
		}
		return list;
	}

	/**
	 * Numbers the tree from the root list. Each root gets level 1 and inner code 1000 plus its
	 * position, so the third root is 1002. A root is a leaf only when the map holds no child list
	 * under its id.
	 */
	private TreeBean rebuidTreeNodes(TreeBean treeBean) {
		for (int i = 0; i < treeBean.getEmptyParentNode().size(); i++) {
			treeBean.getEmptyParentNode().get(i).setLevel(1);
			List<TreeNodeBean> childNodes = treeBean.getTreeNodes().get(treeBean.getEmptyParentNode().get(i).getFid());
			if (childNodes != null && !childNodes.equals("")) {
				treeBean.getEmptyParentNode().get(i).setIsLeaf(0);
				treeBean.getEmptyParentNode().get(i).setInnerCode(String.valueOf(1000+i));
				rebuildChildNodes(treeBean, treeBean.getEmptyParentNode().get(i), childNodes);
			} else {
				treeBean.getEmptyParentNode().get(i).setIsLeaf(1);
				treeBean.getEmptyParentNode().get(i).setInnerCode(String.valueOf(1000+i));
			}
		}
		return treeBean;
	}

	/**
	 * Gives each child its parent's level plus one and the code made of the parent code, a dash
	 * and 1000 plus its position: the second child of 1002 becomes 1002-1001. It recurses into
	 * that child before moving on, then puts the visited list back under the parent's id.
	 * Positions from 9000 on give five-digit parts.
	 */
	private TreeBean rebuildChildNodes(TreeBean treeBean, TreeNodeBean parentNode, List<TreeNodeBean> childNodes) {
		List<TreeNodeBean> newChildNodes = new ArrayList<TreeNodeBean>();
		for (int i = 0; i < childNodes.size(); i++) {
			TreeNodeBean treeNodeBean = childNodes.get(i);
			treeNodeBean.setLevel(parentNode.getLevel() + 1);
			List<TreeNodeBean> nextChildNodes = treeBean.getTreeNodes().get(treeNodeBean.getFid());
			if (nextChildNodes != null && !nextChildNodes.equals("")) {
				treeNodeBean.setIsLeaf(0);
				treeNodeBean.setInnerCode(parentNode.getInnerCode()+"-"+String.valueOf(1000+i));
				rebuildChildNodes(treeBean, treeNodeBean, nextChildNodes);
			} else {
				treeNodeBean.setIsLeaf(1);
				treeNodeBean.setInnerCode(parentNode.getInnerCode()+"-"+String.valueOf(1000+i));
			}
			newChildNodes.add(treeNodeBean);
		}
		treeBean.getTreeNodes().put(parentNode.getFid(), newChildNodes);
		return treeBean;
	}

	/**
	 * Writes level, leaf flag and prefixed inner code for every node in the root list, then for
	 * every node in each child list of the map, matching rows by id and the same condition. One
	 * prepared UPDATE is reused: the roots form one batch and each child list forms another.
	 */
	private void updateTreeToDB(Connection conn, TreeBean treeBean, String table, String fid, String level,
			String isleaf, String innerCode, String condition,String prex) {

		StringBuffer buf = new StringBuffer();
		if (StringUtil.showNull(condition).equals("")) {
			condition = "1=1";
		}
       prex = StringUtil.showNull(prex);
		buf.append(" UPDATE ").append(table).append(" SET ").append(level).append("=?,").append(isleaf).append("=?,").append(
				innerCode).append("=? ").append(" WHERE ").append(fid).append("=? AND ").append(condition);

		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(buf.toString());
			for (int i = 0; i < treeBean.getEmptyParentNode().size(); i++) {
				TreeNodeBean treeNodeBean = treeBean.getEmptyParentNode().get(i);

				ps.setInt(1, treeNodeBean.getLevel());
				ps.setInt(2, treeNodeBean.getIsLeaf());
				// The prefix goes in front of the computed code, so prefix A with code 1000-1001
				// stores A1000-1001.
				ps.setString(3, StringUtil.showNull(prex)+treeNodeBean.getInnerCode());
				ps.setString(4, treeNodeBean.getFid());
				ps.addBatch();
			}
			ps.executeBatch();

			Set<String> keySet = treeBean.getTreeNodes().keySet();
			for (String key : keySet) {
				List<TreeNodeBean> treeNodeBeans = treeBean.getTreeNodes().get(key);
				for (TreeNodeBean treeNodeBean : treeNodeBeans) {
					ps.setInt(1, treeNodeBean.getLevel());
					ps.setInt(2, treeNodeBean.getIsLeaf());
					ps.setString(3,  StringUtil.showNull(prex)+treeNodeBean.getInnerCode());
					ps.setString(4, treeNodeBean.getFid());
					ps.addBatch();
				}
				ps.executeBatch();
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			DbUtil.close(ps);
		}
	}
	
	public void updateTree(Connection conn, String table, String fid, String parentId, String level, String isleaf,
			String innerCode) {
	   // Renumbers every row of the table with no prefix.
	   updateTree(conn,table,fid, parentId, level, isleaf, innerCode, null, null);
	}
	/**
	 * 更新整棵树结构
	 * 
	 * @param conn 数据库连接
	 * @param table 表名
	 * @param fid 唯一标识
	 * @param parentId 父节点
	 * @param level 级别
	 * @param isleaf 是否叶子节点
	 * @param innerCode 节点隶属关系
	 * @param condition 更新条件
	 * @param prex 隶属关系前缀
	 */
	public void updateTree(Connection conn, String table, String fid, String parentId, String level, String isleaf,
			String innerCode, String condition, String prex) {
		table = table.toUpperCase();
		fid = fid.toUpperCase();
		parentId = parentId.toUpperCase();
		innerCode = innerCode.toUpperCase();
		
		if (StringUtil.showNull(condition).equals("")) {
			condition = "1=1";
		}

		StringBuffer buf = new StringBuffer();
		buf.append(" SELECT ").append(fid).append(",").append(parentId).append("  FROM ").append(table).append(
				" WHERE ").append(condition);

		List<Map<String, Object>> list = DbUtil.getAllObject2ListMapUpper(conn, buf.toString(), null);

		TreeBean treeBean = new TreeBean();
		for (Map<String, Object> map : list) {
			TreeNodeBean treeNodeBean = new TreeNodeBean();

			treeNodeBean.setFid(StringUtil.showNull(map.get(fid)));
			treeNodeBean.setParentId(StringUtil.showNull(map.get(parentId)));

			// Rows with an empty parent become roots and the rest are filed under their parent's
			// id. A row whose parent falls outside the condition is filed but never reached from a
			// root, so rebuidTreeNodes does not number it.
			if (StringUtil.showNull(treeNodeBean.getParentId()).equals("")) {
				treeBean.getEmptyParentNode().add(treeNodeBean);
			} else {
				if (treeBean.getTreeNodes().get(treeNodeBean.getParentId()) != null
						&& !treeBean.getTreeNodes().get(treeNodeBean.getParentId()).equals("")) {
					treeBean.getTreeNodes().get(treeNodeBean.getParentId()).add(treeNodeBean);
				} else {
					List<TreeNodeBean> treeNodelist = new ArrayList<TreeNodeBean>();
					treeNodelist.add(treeNodeBean);
					treeBean.getTreeNodes().put(treeNodeBean.getParentId(), treeNodelist);
				}
			}

		}

		// Numbering has to finish before the write, because updateTreeToDB only reads the values
		// the rebuild set.
		treeBean = rebuidTreeNodes(treeBean);
		updateTreeToDB(conn,treeBean, table, fid, level, isleaf, innerCode, condition,prex);
	}
	
	/**
	 * 更新树结构中某个子节点的级别和隶属关系等层次关系
	 * 
	 * @param conn 数据库连接
	 * @param table 表名
	 * @param fid 唯一标识
	 * @param parentId 父节点
	 * @param level 级别
	 * @param isleaf 是否叶子节点
	 * @param innerCode 节点隶属关系
	 * @param condition 更新条件
	 * @param prex 隶属关系前缀
	 * @param curNodeId 当前节点
	 */
	public void updateTreeById(Connection conn, String table, String fid, String parentId, String level,String isleaf,String innerCode, String condition, String prex,String curNodeId){
	   // level and isleaf are upper-cased here too, because the current row is read back through
	   // the upper-cased map.
	   table = table.toUpperCase();
	   fid = fid.toUpperCase();
	   parentId = parentId.toUpperCase();
	   innerCode = innerCode.toUpperCase();
      level=level.toUpperCase();
      isleaf=isleaf.toUpperCase();
	   
      if (StringUtil.showNull(condition).equals("")) {
         condition = "1=1";
      }
      StringBuffer buf = new StringBuffer();
      
      //获取当前节点的数据
      buf.append(" SELECT ").append(fid).append(",").append(parentId).append(",").append(level).append(",").append(isleaf).append(",").append(innerCode).append("  FROM ").append(table)
               .append(" WHERE ").append(fid).append("=? and ").append(condition);
     
      // Reads the current node. When no row matches, an empty map stands in and every field below
      // falls back to its default.
      List<Map<String, Object>> curNodeList = queryListMapUpper(conn, buf.toString(), curNodeId);
      Map<String, Object> curNodeMap = curNodeList.isEmpty() ? new HashMap<String, Object>() : curNodeList.get(0);
      TreeNodeBean curTreeNode=new TreeNodeBean();
      curTreeNode.setFid(StringUtil.showNull(curNodeMap.get(fid)));
      curTreeNode.setParentId(StringUtil.showNull(curNodeMap.get(parentId)));
      
      // An empty leaf flag or level falls back to 1. A non-empty value must parse as an int, or
      // Integer.parseInt throws.
      String curNodeIsLeaf=StringUtil.showNull(curNodeMap.get(isleaf));
      if(curNodeIsLeaf.equals("")){
         curTreeNode.setIsLeaf(1);
      }else{
         curTreeNode.setIsLeaf(Integer.parseInt(curNodeIsLeaf));
      }
      String curNodeLevel=StringUtil.showNull(curNodeMap.get(level));
      if(curNodeLevel.equals("")){
         curTreeNode.setLevel(1);
      }else{
         curTreeNode.setLevel(Integer.parseInt(curNodeLevel));
      }
      // The current node's stored inner code, without the prefix it was written with, is the base
      // for its children's codes; the prefix is prepended again at write time.
      String curNodeInnerCode=StringUtil.showNull(curNodeMap.get(innerCode));
      prex=StringUtil.showNull(prex);
      curTreeNode.setInnerCode(curNodeInnerCode.startsWith(prex)?curNodeInnerCode.substring(prex.length()):curNodeInnerCode);
      //获取当前下级子节点数据树
      TreeBean treeBean=getAllChildrenTreeNodeById(conn,table,fid,parentId,curNodeId,condition);
      // The subtree map files the direct children under the parent value read from their rows, so
      // a lookup by the current id finds them; null means there are none. Numbering continues from
      // the current level and unprefixed code: level 2 with code 1001 gives children at level 3
      // with codes 1001-1000, 1001-1001.
      List<TreeNodeBean> childNodes=treeBean.getTreeNodes().get(curTreeNode.getFid());
      if(childNodes!=null){
         treeBean= rebuildChildNodes(treeBean,curTreeNode, childNodes);
      }
      //当前节点有下级子节点时不再是叶子节点，随子节点一并写回
      curTreeNode.setIsLeaf(childNodes!=null?0:1);
      // The current node goes into the root list only so that updateTreeToDB writes it too. Its
      // level and code are written back as read, with the prefix put back.
      treeBean.getEmptyParentNode().add(curTreeNode);
		updateTreeToDB(conn,treeBean, table, fid, level, isleaf, innerCode, condition,prex);
	}

}
