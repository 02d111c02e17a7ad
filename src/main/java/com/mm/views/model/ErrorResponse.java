/*
 * Error detail carried by CommonResponse: an integer code and a message string.
 */
package com.mm.views.model;

public class ErrorResponse {
    public int code;

    public String msg;

}
