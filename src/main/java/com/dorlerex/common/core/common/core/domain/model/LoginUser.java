/*
 * Spring Security principal holding a SysUser and its permission strings; PermissionService checks
 * access against the permissions, not through authorities.
 */
package com.dorlerex.common.core.common.core.domain.model;

import com.dorlerex.common.core.common.core.domain.entity.SysUser;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.Data;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * @description: 登录用户及其权限
 **/
@Data
public class LoginUser implements UserDetails {
    private SysUser user;
    private Set<String> permissions;

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Always empty, so role or authority checks never match for this user.
        return List.of();
    }

    @Override
    public String getPassword() {
        // user must be set before the password or name is read, or this throws
        // NullPointerException.
        return user.getPassword();
    }

    @Override
    public String getUsername() {
        return user.getUserName();
    }
}
