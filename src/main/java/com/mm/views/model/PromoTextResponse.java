/*
 * Response that carries a single promotional message string with the common status fields.
 */
package com.mm.views.model;

public class PromoTextResponse extends CommonResponse {
    public String message;
}
