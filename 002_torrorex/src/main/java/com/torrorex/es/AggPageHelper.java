/*
 * Holds paging state for an aggregated result: a page object, a detail count and a limit count,
 * plus an ordered set of row maps that callers fill directly through the public field.
 */
package com.torrorex.es;

import com.torrorex.platform.mvc.PageDb;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 页面聚合分页帮助类
 * 包含内部list 主分页信息 明细分页信息
 */
public class AggPageHelper {
    /**
     * LinkedHashSet keeps rows in insertion order and drops a row equal to one already added.
     */
    public Set<Map<String,Object>> innerList;
    private int detailCount;//明细数量
    private int limitCount;//限制纬度数量
    private PageDb pagination;
    public AggPageHelper(PageDb pagination){
        // Delegates with a detail count of zero; limitCount stays at zero until it is set.
        this(pagination,0);
    }
    public AggPageHelper(PageDb pagination, int detailCount){
        innerList = new LinkedHashSet<>();
        setPagination(pagination);
        setDetailCount(detailCount);
    }
    public PageDb getPagination() {
        return pagination;
    }
    public void setPagination(PageDb pagination) {
        this.pagination = pagination;
    }
    public int getDetailCount() {
        return detailCount;
    }

    public void setDetailCount(int detailCount) {
        this.detailCount = detailCount;
    }

    public int getLimitCount() {
        return limitCount;
    }

    public void setLimitCount(int limitCount) {
        this.limitCount = limitCount;
    }
    
    
    
    
    
}
