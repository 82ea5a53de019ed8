/*
 * Holds the three category texts that LocalDbWriter.readCategories reads from a row in
 * CATEGORY_COLUMNS order. The fields are final and set only by the constructor, so a Category
 * never changes once built.
 */
package com.synolix.tvstreamingpro.model;

/* A content category as the server lists it (category_id, category_name, parent_id). */
public class Category {

    private final String categoryId, categoryName, parentId;

    public Category(String categoryId, String categoryName, String parentId) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.parentId = parentId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getParentId() {
        return parentId;
    }
}
