/*
 * A fixed set of analytics parameter keys; EventParams stores each value under the constant's
 * name, so the spelling here becomes the map key.
 */
package com.lorrafen.ads.internal;

enum EventParam {

    orientation,
    count,
    networkName,
    placement,
    time_s,
    time_01s,
    time_05s,
    time_1s,
    time_5s,
    time_1m,
    time_1h,
    reason,
    time,
    mode,
    place,
    ver,
    id,
    screen,
    type,
    connection,
    creativeId,
    viewCount_ver,
    viewCount,
    n,
    app,
    statusCode,
    errorCode,
    eu,
    button

}
