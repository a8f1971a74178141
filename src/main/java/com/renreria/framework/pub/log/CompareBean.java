package com.renreria.framework.pub.log;

/**
 * 比较对象
 */
public class CompareBean {
	
	/**
	 * 旧对象
	 */
	private Object oldBean;
	
	/**
	 * 新对象
	 */
	private Object newBean;
	
	/**
	 * 对象类
	 */
	private String beanType;

    /**
     * @return Returns the oldBean.
     */
    public Object getOldBean() {
        // LogInfo.getBeanCompareInfo compares only when newBean extends BeanCmpTemple. oldBean may
        // be null, which makes the result null.
        return oldBean;
    }
    /**
     * @param oldBean The oldBean to set.
     */
    public void setOldBean(Object oldBean) {
        this.oldBean = oldBean;
    }
    /**
     * @return Returns the newBean.
     */
    public Object getNewBean() {
        return newBean;
    }
    /**
     * @param newBean The newBean to set.
     */
    public void setNewBean(Object newBean) {
        this.newBean = newBean;
    }
    /**
     * @return Returns the beanType.
     */
    public String getBeanType() {
        return beanType;
    }
    /**
     * @param beanType The beanType to set.
     */
    public void setBeanType(String beanType) {
        this.beanType = beanType;
    }
}
