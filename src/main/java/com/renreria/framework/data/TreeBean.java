/*
 * Holds one tree as two parts: the list of nodes a walk starts from (in updateTree, the rows with
 * an empty parent) and a map from each parent id to its child nodes.
 */
package com.renreria.framework.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 系统树
 */
public class TreeBean {
   /**
    * 存放没有父节点的节点，作为树的一级菜单
    */
   private List<TreeNodeBean> emptyParentNode=new ArrayList<TreeNodeBean>();
   
   /**
    * 一个treeNode的map结构分别为父节点，与子节点的list树结构
    */
   private Map<String,List<TreeNodeBean>> treeNodes=new HashMap<String,List<TreeNodeBean>>();
   
   public List<TreeNodeBean> getEmptyParentNode() {
      return emptyParentNode;
   }

   public void setEmptyParentNode(List<TreeNodeBean> emptyParentNode) {
      this.emptyParentNode = emptyParentNode;
   }

   /**
    * Returns the live map, and TreeService adds to its lists in place.
    */
   public Map<String,List<TreeNodeBean>> getTreeNodes() {
      return treeNodes;
   }

   public void setTreeNodes(Map<String,List<TreeNodeBean>> treeNodes) {
      this.treeNodes = treeNodes;
   }
}
