/*
 * Result pair set by commitChanges: code 0 or -1, plus error text.
 */
package com.cysazo.collector.model;

public class ResponseModel {
    public int responseCode = -1;
    public String error = "";

}
