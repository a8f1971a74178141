package com.renreria.framework.data;

/**
 * 树节点：TreeService 据此重算级次、叶子标志和内部编码
 */
public class TreeNodeBean {
   private String fid;
   
   private String parentId;
   
   /**
    * Roots get 1000+i; a child gets its parent's code, "-" and 1000+i.
    */
   private String innerCode;
   
   /**
    * 1 for a leaf, 0 for a node with children.
    */
   private int isLeaf;
   
   /**
    * 1 for a root, the parent's level plus 1 below it.
    */
   private int level;
   
   public String getFid() {
      return fid;
   }

   public void setFid(String fid) {
      this.fid = fid;
   }

   public String getParentId() {
      return parentId;
   }

   public void setParentId(String parentId) {
      this.parentId = parentId;
   }

   public String getInnerCode() {
      return innerCode;
   }

   public void setInnerCode(String innerCode) {
      this.innerCode = innerCode;
   }

   public int getIsLeaf() {
      return isLeaf;
   }

   public void setIsLeaf(int isLeaf) {
      this.isLeaf = isLeaf;
   }

   public int getLevel() {
      return level;
   }

   public void setLevel(int level) {
      this.level = level;
   }
}
