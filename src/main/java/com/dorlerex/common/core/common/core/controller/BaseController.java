/*
 * Base for controllers: startPage turns request parameters into a PageHelper page for the next
 * query, and getDataTable wraps that query's list with its total as TableDataInfo.
 */
package com.dorlerex.common.core.common.core.controller;

import cn.hutool.core.convert.Convert;

import com.dorlerex.common.core.common.core.page.TableDataInfo;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class BaseController {
    /**
     * 按请求参数 pageNum、pageSize 分页，两者都有时才分页
     */
    protected void startPage() {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        // Convert.toInt gives null for a missing or non-numeric value; then no page is set and the
        // query returns every row.
        Integer pageNum = Convert.toInt(request.getParameter("pageNum"));
        Integer pageSize = Convert.toInt(request.getParameter("pageSize"));
        if (pageNum != null && pageSize != null) {
            // PageHelper applies this only to the next query on the current thread, so startPage
            // must be called right before the list query.
            PageHelper.startPage(pageNum, pageSize);
        }
    }

    protected TableDataInfo getDataTable(List<?> list) {
        // For a list from a paged query PageInfo takes the full total, e.g. 3 matching rows with
        // pageSize 2 give total 3; for a plain list the total is its size.
        return new TableDataInfo(list, new PageInfo<>(list).getTotal());
    }
}
