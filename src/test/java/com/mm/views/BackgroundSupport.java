package com.mm.views;

import android.os.Bundle;

import com.mm.views.model.UserRegistrationResponse;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import app.api.RequestManager;
import app.core.AppPreferences;

/** What the background tests share: a user registered at the stand-in. */
final class BackgroundSupport {

    private BackgroundSupport() {
    }

    /** Registers a user with this home ZIP and saves it as RegistrationActivity does. */
    static void registerUser(String zip) throws Exception {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("zip", zip);
        UserRegistrationResponse user = RequestManager.getInstance()
                .getRegisterUserService(RuntimeEnvironment.getApplication()).registerUser(fields).execute().body();
        Bundle data = new Bundle();
        data.putString("RequestFactory#secretId", user.secretId);
        data.putString("RequestFactory#Zipcode", user.zipCode);
        data.putString("RequestFactory#uid", user.uid);
        AppPreferences.saveRegistrationData(data);
    }
}
