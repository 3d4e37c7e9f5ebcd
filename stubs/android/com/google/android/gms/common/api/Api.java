// Stand-in for Google Play services' Api (not served by any registry): names an API a client is built with.
package com.google.android.gms.common.api;

public final class Api {
}
