/*
 * Named ss for @PreAuthorize expressions; a permission passes only if it is in the signed-in
 * LoginUser's permission set.
 */
package com.dorlerex.common.core.framework.web.service;

import com.dorlerex.common.core.util.SecurityUtils;

import org.springframework.stereotype.Service;

/**
 * @description: 权限判断，供 @PreAuthorize("@ss.hasPermi('…')") 使用
 **/
@Service("ss")
public class PermissionService {
    public boolean hasPermi(String permission) {
        return SecurityUtils.getLoginUser().getPermissions().contains(permission);
    }
}
