package com.evrotro.customer.service;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the shared unread counter and the brands whose launcher badge BadgeUtils can set.
 */
public class CustomFcmPushService {

    /**
     * Lowercase, as MyGTIntentService lowercases Build.BRAND before the lookup.
     */
    public static List<String> brandList = Arrays.asList("huawei", "honor");

    /**
     * 未读数
     */
    public static int receiveCount = 0;
}
