/*
 * Declares an empty final class with no declared members.
 */
package com.evrotro.customer.util;

public final class CommonUtil$$ExternalSyntheticBackport0 {}
