/*
 * User entity; isAdmin treats only id 1 as the administrator, and null as not.
 */
package com.dorlerex.common.core.common.core.domain.entity;

import lombok.Data;

@Data
public class SysUser {
    private Long userId;
    private String userName;
    private String password;

    public static boolean isAdmin(Long userId) {
        return userId != null && userId == 1L;
    }
}
