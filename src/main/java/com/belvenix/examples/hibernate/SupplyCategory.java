package com.belvenix.examples.hibernate;

/**
 * An office supply category as a Java bean: the class that WEB-INF/hibernate/supplyCategory.hbm.xml
 * maps, from which HibernateDataSource.fromMappedClass makes a data source.
 */
public class SupplyCategory implements java.io.Serializable {

    /**
     * Both properties are plain String fields with no initial value, so a category that was never
     * set reads back as null.
     */
    private String categoryName;
    private String parentID;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }
}
