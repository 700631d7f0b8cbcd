/*
 * Holds the filters and paging offset of a course list query and turns them into form fields for
 * ApiCourse.list. Callers set the filters, call firstPage for a new search and call nextPage for
 * each further page.
 */
package com.ixdalio.rx.network.course;

import java.util.LinkedHashMap;
import java.util.Map;

/** The query of ApiCourse.list: filters plus the offset of the first item, pages of 10. */
public class RequestCourseListQueryParameter {
    private static final int PAGE_SIZE = 10;
    /**
     * An empty string means no filter. A field set to null is left out of the request.
     */
    private String loginName = "";
    private String categoryId = "";
    private String moduleId = "";
    private String word = "";
    private String isPackage = "";
    private int pageOffset = 0;

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void setIsPackage(String isPackage) {
        this.isPackage = isPackage;
    }

    public void firstPage() {
        pageOffset = 0;
    }

    public void nextPage() {
        // Moves by one page of 10, so offsets run 0, 10, 20, and firstPage returns to 0.
        pageOffset += PAGE_SIZE;
    }

    /** The form fields ApiCourse.list sends. */
    Map<String, Object> fields() {
        // LinkedHashMap keeps the fields in this order.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("loginName", loginName);
        fields.put("categoryId", categoryId);
        fields.put("moduleId", moduleId);
        fields.put("word", word);
        fields.put("isPackage", isPackage);
        fields.put("pageOffset", pageOffset);
        return fields;
    }
}
