/*
 * Holds a total record count and one page of rows as a raw list. A new instance reports 0 and an
 * empty list. The setters and the two-argument constructor store whatever list is passed,
 * including null.
 */
package com.torrorex.platform.mvc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分页类
 *
 */

public class PageResult implements Serializable {

    private long recordCount = 0;

    private List resultSet = new ArrayList();

    public long getRecordCount() {
        return recordCount;
    }

    public List getResultSet() {
        return resultSet;
    }

    public void setRecordCount(long recordCount) {
        this.recordCount = recordCount;
    }

    public void setResultSet(List resultSet) {
        this.resultSet = resultSet;
    }

    public PageResult() {
    }

    public PageResult(long recordCount, List resultSet) {
        this.recordCount = recordCount;
        this.resultSet = resultSet;
    }

}
