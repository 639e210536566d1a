/*
 * Uploads one case note to the AddNote endpoint as a POST in lock group 0 and, once the server
 * answers with HTTP 200, deletes that note from the local job database. The body is the note's own
 * JSON built with the session.
 */
package com.solmetra.psomobile.server;

import android.util.Log;

import com.solmetra.psomobile.data.CaseNote;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNoteRequest extends WebServiceTask {

    private final CaseNote note;

    public AddNoteRequest(CaseNote note) {
        // Group 0 is the primary group, so a failure here makes later group 0 calls fail at once
        // until resetFailure is called.
        super(0);
        this.note = note;
    }

    @Override
    protected String getRequestBody() throws JSONException {
        Log.d("AddNote", String.format("Sending note %d", note.noteId));
        JSONObject json = note.toJsonObject(getSession());
        // A null body makes the base runner send nothing and pass a null stream to onResponse.
        return null == json ? null : json.toString();
    }

    @Override
    protected String getUrl() {
        return String.format("%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "AddNote");
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected void onError(String error) {
        Log.e(AddNoteRequest.class.getSimpleName(), error);
        if (listener != null) listener.onStatus(String.format("%s: %s", AddNoteRequest.class.getSimpleName(), error));
    }

    @Override
    protected void onResponse(InputStream response) {
        // A null response means no body was sent, so the note is kept for the next sync
        if (null == response) return;
        // delete exactly this note
        Log.d("AddNote", String.format("Deleting sent note %d", note.noteId));
        getSession().getJobDatabase().deleteNote(note.noteId);
    }
}
