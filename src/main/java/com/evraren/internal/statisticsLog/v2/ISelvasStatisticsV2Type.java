/*
 * Describes one statistics log kind: its type, text form, JSON body and two boolean flags.
 */
package com.evraren.internal.statisticsLog.v2;

import org.json.JSONObject;

public interface ISelvasStatisticsV2Type {
    String getType();
    String getString();
    JSONObject getLog();
    boolean isFullLog();
    boolean isInstant();
}
