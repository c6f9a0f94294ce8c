package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * 响应信息主体
 *
 * @param <T> 数据类型
 */
public class R<T> {

    private int code;

    private String msg;

    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * 转换为JSON格式的响应
     *
     * @return {code, msg, data}
     */
    public JSONObject parseResponseJson() {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        result.put("data", JSONObject.wrap(data));
        return result;
    }
}
