/*
 * Copies each request's tenant header into TenantHolder so code on the request thread can read it,
 * and clears it when the chain returns.
 */
package com.dorlerex.common.core.framework.web;

import com.dorlerex.common.core.common.holder.TenantHolder;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * @description: 请求头 tenant 放入 TenantHolder，请求结束后移除
 **/
@Component
public class TenantFilter extends OncePerRequestFilter {
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // A missing header stores null, so getTenant then gives null.
        TenantHolder.putTenant(request.getHeader("tenant"));
        try {
            chain.doFilter(request, response);
        } finally {
            // In finally so the value is cleared even when the chain throws, and the next request
            // on this pooled thread does not inherit it.
            TenantHolder.remove();
        }
    }
}
