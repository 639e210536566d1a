package com.solmetra.psomobile.data;

import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.settings.AppPreferences;

import java.text.Normalizer;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data Object used for creating service log items
 *
 */
public class CaseNote
{
    public int caseId;
    public int addressId;
    public int noteId;
    public Date noteDate;
    public String noteText;
    public JSONArray jobIds;
    public long localAttemptKey;

    public JSONObject toJsonObject(AppPreferences appPreferences) throws JSONException
    {
        JSONObject obj = new JSONObject();
        int onlineAttemptId = appPreferences.getJobDatabase().getOnlineAttemptId(localAttemptKey);
        if (-1 == onlineAttemptId)
        {
            return null;
        }
        // -123: the note is sent without attempt id and job ids
        if (-123 != onlineAttemptId)
        {
            obj.put("ServiceAttemptId", onlineAttemptId);
        }
        obj.put("CaseId", caseId);
        obj.put("AddressId", addressId);
        obj.put("ServerId", appPreferences.getServerId());
        obj.put("UserId", appPreferences.getUserId());
        obj.put("NoteDate", AppUtils.formatDateTime(noteDate));
        // NFD splits accented letters into the base letter and its combining marks
        obj.put("Note", Normalizer.normalize(noteText, Normalizer.Form.NFD));
        if (jobIds != null && -123 != onlineAttemptId)
        {
            obj.put("JobIds", jobIds);
        }
        return obj;
    }
}
