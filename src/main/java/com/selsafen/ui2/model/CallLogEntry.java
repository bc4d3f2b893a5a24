/*
 * Plain display holder that ListCallLogs fills with strings from one contacts_log row.
 */
package com.selsafen.ui2.model;

/**
 * One row of the call history list.
 */
public final class CallLogEntry {
    public String name;
    public String count;
    public String time;
    public String info;
    public String number;
    public String date;
}
