package com.solvitra.pik.obj;

/**
 * What the Pik API answers when it refuses a call.
 */
public class ErrorResponse {

    private int code;
    private String message;

    @Override
    public String toString() {
        return "ErrorResponse{code=" + code + ", message='" + message + "'}";
    }
}
