package com.quarivik.app;

import device.Phone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Test helpers: a phone signed in through the login form, and rows of the server replacement. */
final class Accounts {
    private Accounts() {}

    static Phone signedIn(String email) {
        Phone phone = new Phone().launch();
        phone.tap("Akun");
        phone.type("Email", email);
        phone.type("Kata sandi", "rahasia123");
        phone.enter();
        return phone;
    }

    /** The newest row whose field has that value. */
    static JSONObject row(Phone phone, String collection, String field, String value) {
        synchronized (phone.server) {
            JSONArray rows = phone.server.db.optJSONArray(collection);
            for (int index = rows.length() - 1; index >= 0; index--)
                if (value.equals(rows.optJSONObject(index).optString(field))) return rows.optJSONObject(index);
            return null;
        }
    }

    static long wallet(Phone phone, String userId, String field) {
        synchronized (phone.server) {
            return row(phone, "users", "id", userId).optJSONObject("wallet").optLong(field);
        }
    }
}
