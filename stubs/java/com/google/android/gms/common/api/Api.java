// Stand-in for Google Play Services' Api (com.google.android.gms.common.api): names an API a
// GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
