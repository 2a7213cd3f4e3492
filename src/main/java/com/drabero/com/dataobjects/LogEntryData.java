package com.drabero.com.dataobjects;

/**
 * Has no fields or methods, so it carries no data.
 */
public class LogEntryData {
}
