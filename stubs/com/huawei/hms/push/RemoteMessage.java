/*
 * Stand-in for HMS Core's push message; the project reads nothing from it.
 */
package com.huawei.hms.push;

public class RemoteMessage {}
