/*
 * Holds a shared delay constant for extra reader presence checks.
 */
package com.cysazo.collector.utils;

public class Constants {
    public static final int EXTRA_READER_PRESENCE_CHECK_DELAY =  3500;

}
