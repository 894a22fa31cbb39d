/*
 * Sends self-update statistics through the assistant library's StatReporter under event names
 * built from one fixed prefix, with one helper each for states, numbered events and numbered
 * actions.
 */
package com.tencent.tmselfupdatesdk;

import com.tencent.tmassistantbase.stat.report.StatReporter;

/**
 * Self-update's reports (states, events and actions by number), sent through the assistant
 * library's StatReporter.
 */
final class UpdateReporter {

    static void reportState(final int reportType, final int reportCode, final int errorCode) {
        // Success is errorCode == 0, so reportState(1, 2, 0) reports a success with data "1", "2",
        // "0", and any other error code marks it failed.
        StatReporter.getInstance().reportResult("b_self_update_sdk_state", errorCode == 0, new String[] { String.valueOf(reportType), String.valueOf(reportCode), String.valueOf(errorCode) });
    }

    static void reportEvent(final int eventType, final String[] data) {
        // The event number becomes part of the event name, and the report is always marked
        // successful.
        StatReporter.getInstance().reportResult("b_self_update_sdk_event_" + eventType, true, data);
    }

    static void reportAction(final int action, final String data) {
        StatReporter.getInstance().reportResult("b_self_update_sdk_action_" + action, true, new String[] { data });
    }
}
