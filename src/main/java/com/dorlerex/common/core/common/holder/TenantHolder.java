/*
 * Holds the current thread's tenant; code that sets it must call remove afterwards, as
 * TenantFilter does, or a pooled thread keeps it.
 */
package com.dorlerex.common.core.common.holder;

/**
 * @description: 当前线程的租户
 **/
public class TenantHolder {
    private static final ThreadLocal<String> TENANT = new ThreadLocal<>();

    public static void putTenant(String tenant) {
        TENANT.set(tenant);
    }

    public static String getTenant() {
        return TENANT.get();
    }

    public static void remove() {
        TENANT.remove();
    }
}
