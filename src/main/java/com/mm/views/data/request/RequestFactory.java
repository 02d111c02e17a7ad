/*
 * Builds the network requests of the give-away feature and turns every answer into a Bundle
 * through one shared parser. Each factory method picks a request type and an endpoint under
 * REWARD_URL. Registration and invitee posts share one type and differ only in the path that the
 * isRegistration byte selects. Whatever the request, PARSER reads the same envelope and copies
 * only the optional parts present in the JSON, so a caller checks for the keys its own request can
 * return.
 */
package com.mm.views.data.request;

import android.net.Uri;
import android.os.Bundle;

import com.mm.networklib.requestmanager.Request;
import com.mm.views.model.RewardData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The give-away requests and what their answers put into the result Bundle: the server's envelope
 * {status, error{code,msg}} becomes "RequestFactory#responseStatus" ("Success" for status 200
 * without error, else "Failure") and "RequestFactory#errorMsg"; the reward, the registration
 * status and the invitee count come under their own keys.
 */
public final class RequestFactory {

    /** Reward details (GET reward/details). */
    private static final int REQUEST_TYPE_REWARD_DETAIL = 86;
    /** Registration for the draw or friends invited to it (POST reward/register, reward/invitees). */
    private static final int REQUEST_TYPE_USER_REGISTRATION = 87;
    /** Whether the user has registered for the draw (GET reward/regstatus). */
    private static final int REQUEST_TYPE_REG_STATUS = 88;

    private static final String REWARD_URL = "https://www.app-backend.example/coupons-n/rest/reward/";

    /**
     * One instance serves every request; the anonymous class has no fields, so nothing carries
     * over from one answer to the next.
     */
    private static final Request.ResultParser PARSER = new Request.ResultParser() {
        @Override
        public Bundle parse(Request request, String response) throws JSONException {
            // A body that is not a JSON object makes this throw JSONException, which parse
            // declares rather than catches.
            JSONObject json = new JSONObject(response);
            JSONObject error = json.optJSONObject("error");
            Bundle resultData = new Bundle();
            // Both conditions must hold: {"status":200} gives Success, while the same status next
            // to an error object, or a missing status (optInt yields 0), gives Failure.
            resultData.putString("RequestFactory#responseStatus",
                    error == null && json.optInt("status") == 200 ? "Success" : "Failure");
            // The message is copied only when an error object is present; an error without msg
            // stores the empty string that optString returns.
            if (error != null) {
                resultData.putString("RequestFactory#errorMsg", error.optString("msg"));
            }
            // The key is checked with has(), but getJSONObject still throws when rewarddata holds
            // something other than an object.
            if (json.has("rewarddata")) {
                resultData.putParcelable("RequestFactory#rewarddata", new RewardData(json.getJSONObject("rewarddata")));
            }
            if (json.has("user_reg_status")) {
                // Stored only when the server sent the key, so a caller must test containsKey,
                // because Bundle.getBoolean on an absent key also answers false.
                resultData.putBoolean("RequestFactory#user_reg_status", json.getBoolean("user_reg_status"));
            }
            if (json.has("invitees_count")) {
                // Kept as a string: getString turns a numeric count such as 3 into "3".
                resultData.putString("RequestFactory#invitees_count", json.getString("invitees_count"));
            }
            return resultData;
        }
    };

    private RequestFactory() {
    }

    public static Request createRewardDetailRequest(String rewardId) {
        // A null rewardId becomes an empty query value, and Uri.encode escapes the id, so "a b&c"
        // is sent as a%20b%26c.
        return new Request(REQUEST_TYPE_REWARD_DETAIL,
                REWARD_URL + "details?rewardId=" + Uri.encode(rewardId == null ? "" : rewardId), null, PARSER);
    }

    /** For the give-away whose draw is next. */
    public static Request createRegStatusRequest() {
        // No query and a null body; the answer goes through the same PARSER as every other
        // request.
        return new Request(REQUEST_TYPE_REG_STATUS, REWARD_URL + "regstatus", null, PARSER);
    }

    /** json: {reward_id, email, name, phone, invitees[]}. */
    public static Request createGiveAwayUserRegRequest(String json, byte isRegistration) {
        // Only the JSON the caller builds differs from createInviteesRequest; with the same byte
        // both produce the same request.
        return createUserRegistrationRequest(json, isRegistration);
    }

    /** json: [{email, name, phone}], for the give-away the user last registered for. */
    public static Request createInviteesRequest(String json, byte isRegistration) {
        return createUserRegistrationRequest(json, isRegistration);
    }

    /** isRegistration 1: the user registers (with invitees); 0: the user adds invitees. */
    private static Request createUserRegistrationRequest(String json, byte isRegistration) {
        // Any byte other than 1 posts to invitees, so 0 and 2 both go there. The JSON string is
        // sent as given, without any check.
        return new Request(REQUEST_TYPE_USER_REGISTRATION,
                REWARD_URL + (isRegistration == 1 ? "register" : "invitees"), json, PARSER);
    }
}
