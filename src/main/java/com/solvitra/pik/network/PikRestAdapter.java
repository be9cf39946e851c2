/*
 * Builds one Retrofit implementation of PikService on first use and caches it. It is configured
 * with a Gson converter that reads dates in UTC, a request interceptor and an error handler.
 * getInstance stores the caller's context in a static field on every call, and both the
 * interceptor and the handler read that field when a request runs, so they act on whichever
 * context asked most recently. Each request carries the phone language and, if one is stored, the
 * user token. Failures are logged and tracked; network, conversion and 401 failures also show a
 * Snackbar, and a 401 additionally logs the user out and opens LoginActivity.
 */
package com.solvitra.pik.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.util.Log;

import com.solvitra.pik.R;
import com.solvitra.pik.activities.LoginActivity;
import com.solvitra.pik.activities.MainApplication;
import com.solvitra.pik.obj.ErrorResponse;
import com.solvitra.pik.utils.PhoneInfoUtils;
import com.solvitra.pik.utils.PikSharedPreferences;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class PikRestAdapter {

    /**
     * This is the default endpoint. A pik.api system property, when set, replaces it when the
     * service is built.
     */
    private static final String API_BASE_URL = "https://api.example/app";

    // 'Z' is quoted, so it is matched as a literal letter rather than parsed as a zone offset.
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    protected static final String TAG = "PikRestAdapter";

    /**
     * Assigned only in createPikService, which runs only while this is null, so every later
     * getInstance returns the same service.
     */
    private static PikService pikService;

    // Ugly trick to provide the context to RequestInterceptor and ErrorHandler
    private static Context CONTEXT;

    private static void createPikService() {
        // The server's dates are read in UTC, which the quoted 'Z' stands for.
        final SimpleDateFormat utcFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // Without the UTC zone, parsing would use the device's default zone and shift every
        // timestamp by its offset.
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The registered deserializer takes over reading Date values. setDateFormat still governs
        // how Dates are written.
        Gson gson = new GsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
                        try {
                            // SimpleDateFormat is not thread-safe, and this single instance is
                            // shared by every deserialization, so parsing is serialized on it.
                            synchronized (utcFormat) {
                                return utcFormat.parse(json.getAsString());
                            }
                        } catch (ParseException e) {
                            // Retrofit's GsonConverter turns a JsonParseException into a
                            // conversion failure, which reaches the CONVERSION branch of the error
                            // handler.
                            throw new JsonParseException(e);
                        }
                    }
                })
                .create();

        //Creating the RequestInterceptor (For interception in all REST calls)
        RequestInterceptor reqInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // lang is added to every call. The token uses addEncodedQueryParam, so it is
                // appended without further URL encoding.
                request.addQueryParam("lang", PhoneInfoUtils.getPhoneLanguage());
                String token = PikSharedPreferences.getInstance().getUserToken(CONTEXT.getApplicationContext());
                // Null, empty or whitespace-only tokens are left out, so requests made while
                // logged out carry no token parameter.
                if (token != null
                        && !token.trim().equals("")){
                    request.addEncodedQueryParam("token", token);
                }
            }
        };

        ErrorHandler errorHandler = new ErrorHandler() {
            @Override
            public Throwable handleError(RetrofitError retrofitError) {
                Log.d(TAG, "Retrofit error handler fired", retrofitError);
                // The outer try keeps an exception thrown while reporting from escaping, so the
                // original error is still returned.
                try {
                    Response re;
                    RetrofitError.Kind kind = retrofitError.getKind();
                    if (kind == RetrofitError.Kind.NETWORK) {
                        Log.d(TAG, "No internet connection detected");
                        MainApplication.TRACKER.send(new HitBuilders.EventBuilder()
                                .setCategory("connection_problems")
                                .setAction("no_internet")
                                .build());
                        Snackbar.make(((Activity) CONTEXT).findViewById(android.R.id.content),
                                R.string.error_no_network, Snackbar.LENGTH_LONG).show();
                    } else if (kind == RetrofitError.Kind.HTTP) {
                        // An HTTP error may come without a response. When there is one, its status
                        // (for example 500) becomes the event value; otherwise the event carries
                        // no value.
                        re = retrofitError.getResponse();
                        if (re != null) {
                            MainApplication.TRACKER.send(new HitBuilders.EventBuilder()
                                    .setCategory("connection_problems")
                                    .setAction("not_200")
                                    .setValue(re.getStatus())
                                    .build());
                        } else {
                            MainApplication.TRACKER.send(new HitBuilders.EventBuilder()
                                    .setCategory("connection_problems")
                                    .setAction("not_200")
                                    .build());
                        }
                        // On a 401 the stored user is cleared and LoginManager logs out of
                        // Facebook, after the SDK is initialized if needed, since LoginManager
                        // depends on it. LoginActivity is then opened.
                        if (re != null && re.getStatus() == 401) {
                            Log.d(TAG, "HTTP code is 401");
                            Snackbar.make(((Activity) CONTEXT).findViewById(android.R.id.content),
                                    R.string.error_not_logged, Snackbar.LENGTH_LONG).show();
                            PikSharedPreferences.getInstance().clearUser(CONTEXT.getApplicationContext());
                            if (! FacebookSdk.isInitialized() ) FacebookSdk.sdkInitialize(CONTEXT.getApplicationContext());
                            LoginManager.getInstance().logOut();
                            // No new login screen is started when the current context is already
                            // LoginActivity, which avoids stacking it on itself.
                            if (! (CONTEXT instanceof LoginActivity)) {
                                Intent intent = new Intent(CONTEXT, LoginActivity.class);
                                CONTEXT.startActivity(intent);
                            }

                        } else {
                            // Other HTTP statuses are only tracked and logged.
                            Log.d(TAG, "HTTP code is not 200 nor 401");
                        }
                    } else if (kind == RetrofitError.Kind.CONVERSION) {
                        MainApplication.TRACKER.send(new HitBuilders.EventBuilder()
                                .setCategory("connection_problems")
                                .setAction("conversion_failed")
                                .build());
                        Snackbar.make(((Activity) CONTEXT).findViewById(android.R.id.content),
                                R.string.error_something_wrong, Snackbar.LENGTH_LONG).show();
                        ErrorResponse errorResponse;
                        try {
                            Log.d(TAG, "There is no way to parse the response to the expected class. It could be an error response");
                            // The body that failed to convert is retried as an ErrorResponse. The
                            // result is only logged, and any failure to parse it is swallowed.
                            errorResponse = (ErrorResponse) retrofitError.getBodyAs(ErrorResponse.class);
                            Log.d(TAG, "It was an error response! ==> " + errorResponse.toString());
                        } catch (Exception e) {
                            Log.d(TAG, "It isnt an error response.. what could it be? ");
                        }
                    }else {
                        // Any remaining kind, such as UNEXPECTED, is only tracked and logged.
                        MainApplication.TRACKER.send(new HitBuilders.EventBuilder()
                                .setCategory("connection_problems")
                                .setAction("unknown")
                                .build());
                        Log.d(TAG, "Unexpected error. Lets run!");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error handling error", ex);
                }
                // Returning the same RetrofitError lets the caller's failure callback receive it
                // after the side effects above.
                return retrofitError;
            }
        };

        //Creating the Rest adapter (add request interceptor)
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("pik.api", API_BASE_URL))
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(reqInterceptor)
                .setErrorHandler(errorHandler)
                .build();
        // Retrofit builds the implementation from PikService's annotations. The converter,
        // interceptor and handler configured above apply to every method.
        pikService = restAdapter.create(PikService.class);
    }

    /**
     * CONTEXT is replaced on each call, even when the service already exists. The Snackbars and
     * the login redirect cast it to Activity, so callers must pass an Activity.
     */
    public static PikService getInstance(Context context) {
        CONTEXT = context;
        if (pikService == null) {
            createPikService();
        }
        return pikService;
    }

}
