/*
 * Supplies fixed device facts for requests: the platform name, a two-letter language code and the
 * first account name that looks like an email address.
 */
package com.solvitra.pik.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.util.Locale;
import java.util.regex.Pattern;

public class PhoneInfoUtils {

    private static final String ANDROID_PLATFORM = "ANDROID";
    private static final String ENGLISH_LANGUAGE = "en";

    public static String getPhonePlatform() {
        return ANDROID_PLATFORM;
    }

    /**
     * A language code of any other length, such as a three-letter one, falls back to "en".
     * Two-letter codes are lowercased.
     */
    public static String getPhoneLanguage() {

        // Get the current language
        String language = Locale.getDefault().getLanguage();

        // Ensure it's a 2-letters language code
        if (language == null || language.length() != 2)
            language = ENGLISH_LANGUAGE;
        else
            language = language.toLowerCase();

        return language;
    }

    public static String getPhoneMainEmail(Context context) {

        String possibleEmail = "";
        boolean emailAddressExists = false;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        try {
            // Google accounts are searched first, and all accounts are searched only when there
            // are none. The loop keeps the first name that matches Patterns.EMAIL_ADDRESS. No
            // match, or any exception, yields "".
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts.length <= 0) {
                accounts = AccountManager.get(context).getAccounts();
            }

            for (int i = 0; i < accounts.length && !emailAddressExists; i++) {
                if (emailPattern.matcher(accounts[i].name).matches()) {
                    possibleEmail = accounts[i].name;
                    emailAddressExists = true;
                }
            }
        }
        catch (Exception ex) {
            possibleEmail = "";

        }
        return possibleEmail;
    }
}
