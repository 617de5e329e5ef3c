/*
 * Result of a server call with getters only; the three fields are filled from JSON by reflection.
 * toString prints all three, with data printed through its own toString.
 */
package com.prirarix.riip.main.app.dto;

/**
 * 服务器接口返回的结果（由Gson从json读出）：code为结果码，message为说明，data为返回的数据
 */
public class RpcResult {

    private int code;
    private String message;
    private Object data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RpcResult [code=" + code + ", message=" + message + ", data=" + data + "]";
    }
}
