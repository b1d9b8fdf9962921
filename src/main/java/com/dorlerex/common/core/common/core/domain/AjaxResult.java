/*
 * Builds the response map with code, msg and data: success gives 200 with a fixed message, and
 * error gives 500 with the given message and null data.
 */
package com.dorlerex.common.core.common.core.domain;

import java.util.HashMap;

/**
 * @description: 接口返回：code、msg、data
 **/
public class AjaxResult extends HashMap<String, Object> {
    public AjaxResult(int code, String msg, Object data) {
        put("code", code);
        put("msg", msg);
        put("data", data);
    }

    public static AjaxResult success() {
        return successData(null);
    }

    public static AjaxResult successData(Object data) {
        return new AjaxResult(200, "操作成功", data);
    }

    public static AjaxResult error(String msg) {
        return new AjaxResult(500, msg, null);
    }
}
