/*
 * Pairs a 12-hour clock hour with its AM or PM period.
 */
package com.fenralio.pro.server.tools.models

class Frequency {
    protected Frequency(int hour, String period) {
        this.hour = hour
        this.period = period
    }
    int hour
    String period
}
