// Stand-in for Play services' "services need repair" error.
package com.google.android.gms.common;

/**
 * Holds no status code or repair intent, unlike the Play services exception.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
