/*
 * Wraps the project-info JSON answer in seven immutable string fields that are filled once in the
 * constructor; the getters only return them.
 */
package com.dradazo.gbrowser.Utils.api;

import org.json.JSONObject;

/**
 * The project info that ProjectInfoApi's info request answers; a field the service leaves out reads as "".
 */
public class ProjectInfo {
    private final String homeUrl;
    private final String customerServiceUrl;
    private final String adjust;
    private final String appUpdateUrl;
    private final String appBuildDate;
    private final String appVersion;
    private final String appUpdateMessage;

    /**
     * The response must not be null; queryProjectInfo builds one only after its null check.
     * optString also turns a non-string value into text, so {"appVersion": 2} reads as "2".
     */
    public ProjectInfo(JSONObject response) {
        homeUrl = response.optString("homeUrl");
        customerServiceUrl = response.optString("customerServiceUrl");
        adjust = response.optString("adjust");
        appUpdateUrl = response.optString("appUpdateUrl");
        appBuildDate = response.optString("appBuildDate");
        appVersion = response.optString("appVersion");
        appUpdateMessage = response.optString("appUpdateMessage");
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public String getCustomerServiceUrl() {
        return customerServiceUrl;
    }

    public String getAdjust() {
        return adjust;
    }

    public String getAppUpdateUrl() {
        return appUpdateUrl;
    }

    public String getAppBuildDate() {
        return appBuildDate;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppUpdateMessage() {
        return appUpdateMessage;
    }
}
