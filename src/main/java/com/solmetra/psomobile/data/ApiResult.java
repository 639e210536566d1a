package com.solmetra.psomobile.data;

import org.json.JSONObject;

/**
 * Holds a result from a server API call.
 */
public class ApiResult
{
    public boolean completeSave;
    public JSONObject json;
    public int historyId;
    public int attemptId;
    public int serverId;
    public int statusId;
    public int jobId;
}
