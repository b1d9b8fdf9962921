/*
 * Reads the signed-in LoginUser; it throws if there is no authentication or if the principal is of
 * another type.
 */
package com.dorlerex.common.core.util;

import com.dorlerex.common.core.common.core.domain.model.LoginUser;

import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityUtils {
    public static LoginUser getLoginUser() {
        return (LoginUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
    }

    public static Long getUserId() {
        return getLoginUser().getUser().getUserId();
    }
}
