// Stand-in for Google Play services' Plus API (Play services can't be had here): the signed-in
// account's name, and its person id read from the account's AccountManager user data "id".
package com.google.android.gms.plus;

import android.accounts.Account;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final Api API = new Api();
    public static final AccountApi AccountApi = new AccountApi();
    public static final PeopleApi PeopleApi = new PeopleApi();

    private Plus() {
    }

    public static final class AccountApi {
        /** Throws IllegalStateException when the client is not connected. */
        public String getAccountName(GoogleApiClient client) {
            return client.getAccount().name;
        }
    }

    public static final class PeopleApi {
        /** Throws IllegalStateException when the client is not connected. */
        public Person getCurrentPerson(GoogleApiClient client) {
            Account account = client.getAccount();
            return new Person(client.getAccountManager().getUserData(account, "id"));
        }
    }

    public static final class Person {
        private final String mId;

        Person(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
