/*
 * Response that returns a profileId string alongside the shared status and error fields.
 */
package com.mm.views.model;

public class SendUserInfoResponse extends CommonResponse {

    public String profileId;

}
