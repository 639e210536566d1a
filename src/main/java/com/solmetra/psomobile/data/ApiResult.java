package com.solmetra.psomobile.data;

import org.json.JSONObject;

/**
 * Holds a result from a server API call.
 */
public class ApiResult
{
    public boolean success;
    public JSONObject json;
    public int resultCode;
    public int ownerId;
    public int pageNumber;
    public int pageSize;
    public int totalCount;
}
