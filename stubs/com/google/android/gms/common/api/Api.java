// Stand-in for Google Play services' Api (Play services can't be had here): the handle of an API
// a GoogleApiClient is built with; the stand-in client signs in the same way whatever it is given.
package com.google.android.gms.common.api;

public final class Api {
}
