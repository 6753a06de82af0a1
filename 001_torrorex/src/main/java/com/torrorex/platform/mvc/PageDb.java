/*
 * Extends MyBatis-Plus paging with an enable flag that tells whether paging applies to a request.
 * Loading this class registers PageDbSerializer's module on both YvanUtil mappers, so PageDb
 * values serialize through it from then on.
 */
package com.torrorex.platform.mvc;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.torrorex.YvanUtil;

/**
 * MyBatis-Plus分页类
 *
 */
public class PageDb extends Page<Object> {

    static {
        // json序列化
        YvanUtil.objectMapper.registerModule(PageDbSerializer.MODULE);
        YvanUtil.objectYamlMapper.registerModule(PageDbSerializer.MODULE);
    }

    // 是否开启分页
    private boolean enable;

    public PageDb(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Counting total rows is on, and enable stays false until it is set.
     */
    public PageDb(int page, int size) {
        this(page, size, true);
    }

    public PageDb(int current, int size, boolean searchCount) {
        super(current, size, searchCount);
    }
}
