/*
 * Fetches server-side changes for local jobs and applies them to the job database. getRequestBody
 * takes the next batch of ids from pendingJobIds, which is filled once from loadJobIds, and
 * removes those ids from it. onResponse streams the returned job array through parseJob, which
 * deletes, activates, moves or stores forms, while parseFormFields saves service details. While
 * ids remain, onResponse calls run() again; when none are left it cleans leftovers if anything
 * changed and reports jobsChanged to the callback. Subclasses narrow the request by overriding
 * loadJobIds.
 */
package com.solmetra.psomobile.server;

import android.util.JsonReader;
import android.util.Log;

import com.solmetra.psomobile.data.ApiResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobUpdatesRequest extends WebServiceTask {
    private final BooleanCallback callback;
    /**
     * Set by any deletion, activation or address move, across all batches. Saving a form or
     * service details alone does not set it.
     */
    private boolean jobsChanged = false;

    /**
     * Null until the first body is built. After that it holds the ids not yet sent, and it shrinks
     * by one batch per request.
     */
    private List<Integer> pendingJobIds;

    public JobUpdatesRequest(final BooleanCallback callback) {
        super(0);
        this.callback = callback;
    }

    /**
     * Reads one job object. Every field is optional, and the defaults (-1 ids, null dates, empty
     * form, not archived) mean "not sent", so each later action runs only for the fields that are
     * present.
     */
    private void parseJob(final JsonReader reader) throws IOException {
        Date activatedDate = null;
        Date serviceDetailsDate = null;
        boolean archived = false;
        String dynamicForm = "";
        int jobId = -1;
        int defendantAddressId = -1;

        Date formSavedOn = null;

        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "JobId":
                    jobId = reader.nextInt();
                    break;
                case "AddressId":
                    defendantAddressId = reader.nextInt();
                    break;
                case "ActivatedDate":
                    activatedDate = parseDate(readString(reader));
                    break;
                case "Archived":
                    archived = reader.nextBoolean();
                    break;
                case "JobServiceForm":
                    dynamicForm = readString(reader);
                    break;
                case "ServiceDetails":
                    // Service details are saved at once with the jobId read so far, so they carry
                    // the right id only when JobId comes before ServiceDetails in the object.
                    parseFormFields(jobId, reader);
                    break;
                case "ServiceDetailsSavedDate":
                    serviceDetailsDate = parseDate(readString(reader));
                    break;
                case "JobServiceFormCreatedDate":
                    formSavedOn = parseDate(readString(reader));
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();

        // Without a JobId, none of the steps below are applied.
        if (-1 == jobId) {
            Log.e("GetJobUpdates", "Invalid jobId (-1) received");
        } else if (archived) {
            Log.d("GetJobUpdates", String.format("Deleting job %d", jobId));
            getSession().getJobDatabase().deleteJob(jobId, false);
            jobsChanged = true;
        } else {
            if (null != activatedDate) {
                // jobsChanged is set only when activateJob returns true.
                if (getSession().getJobDatabase().activateJob(jobId, activatedDate, true)) {
                    jobsChanged = true;
                    Log.d("GetJobUpdates", String.format("Activated job %d", jobId));
                }
            }
            if (!dynamicForm.isEmpty()) {
                // Both dates must be present. The form then gains a CUCU_Internals object that
                // holds the two timestamps in epoch milliseconds.
                if (null != formSavedOn && null != serviceDetailsDate) {
                    try {
                        final JSONObject json = new JSONObject(dynamicForm);
                        final JSONObject insideJson = new JSONObject();
                        insideJson.put("formCreatedOn", formSavedOn.getTime());
                        insideJson.put("formSavedOn", serviceDetailsDate.getTime());
                        json.put("CUCU_Internals", insideJson);
                        dynamicForm = json.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                getSession().getJobDatabase().saveDynamicForm(jobId, dynamicForm);
                Log.d("GetJobUpdates", String.format("Updated dynamic form for job %d", jobId));
            }
            if (-1 != defendantAddressId) {
                // When the move returns true, the job is then deleted locally and counted as a
                // change.
                if (getSession().getJobDatabase().moveJobToAddress(jobId, defendantAddressId)) {
                    Log.d("GetJobUpdates", String.format("Updated address ID (%d) for job %d", defendantAddressId, jobId));
                    getSession().getJobDatabase().deleteJob(jobId, false);
                    jobsChanged = true;
                }
            }
        }
    }

    /**
     * Reads the ServiceDetails array of Key/Value pairs, matching names without regard to case,
     * into one map. The map is then saved as a single result for jobId.
     */
    private void parseFormFields(final int jobId, final JsonReader reader) throws IOException {
        final Map<String, String> map = new HashMap<>();
        final ApiResult result = new ApiResult();
        result.jobId = jobId;
        result.serverId = getSession().getServerId();

        reader.beginArray();
        while (reader.hasNext()) {
            String key = "";
            String val = "";
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                if (name.equalsIgnoreCase("Key")) {
                    key = reader.nextString();
                } else if (name.equalsIgnoreCase("Value")) {
                    val = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // A pair that lacks Key or Value stores "" in its place. A repeated key keeps the last
            // value.
            map.put(key, val);
        }
        reader.endArray();

        if (map.isEmpty()) { // nothing to parse
            return;
        }

        result.json = new JSONObject(map);
        // More than two pairs counts as a complete save: three pairs give true, and two give
        // false.
        result.completeSave = map.size() > 2;
        result.attemptId = -1;
        // The form's check box stores "Yes" or "No", and reads "true" as "Yes" too.
        final String served = result.json.optString("Served", "No");
        // A missing Served key defaults to "No", so the details are saved as non-service work.
        // parseBoolean also accepts "TRUE" in any case.
        if (served.equalsIgnoreCase("Yes") || Boolean.parseBoolean(served)) {
            getSession().getJobDatabase().saveServiceWork(result, false);
        } else {
            getSession().getJobDatabase().saveNonServiceWork(result, false);
        }
    }

    private void parseJobsStream(final InputStream responseStream) throws IOException {
        // A null stream means there is no body, so nothing is parsed. Otherwise the top level must
        // be an array of job objects.
        if (null == responseStream) {
            return;
        }

        try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8)))) {
            reader.beginArray();
            while (reader.hasNext()) {
                parseJob(reader);
            }
            reader.endArray();
        }
    }

    /**
     * Hook that supplies the ids to query. It is called only once per request object, when the
     * first body is built. The returned list is trimmed in place, so it must be mutable.
     */
    List<Integer> loadJobIds() {
        return getSession().getJobDatabase().getAllJobIds();
    }

    @Override
    protected String getRequestBody() throws JSONException {
        if (null == pendingJobIds) {
            pendingJobIds = loadJobIds();
        }
        // When no ids are left, no body is produced.
        if (pendingJobIds.isEmpty()) {
            return null;
        }

        final JSONArray array = new JSONArray();
        for (Integer id : pendingJobIds) {
            array.put(id);
            // Ids are added until the array holds 501, so 1200 ids go out as 501, 501 and 198 over
            // three requests.
            if (array.length() > 500) {
                break;
            }
        }
        if (array.length() > 0) {
            // Removes exactly the ids just sent from the front of the list, so the next call
            // starts after them.
            pendingJobIds.subList(0, array.length()).clear();
        }

        final JSONObject json = new JSONObject();
        json.put("UserId", getSession().getUserId());
        json.put("ServerId", getSession().getServerId());
        json.put("Jobs", array);
        return json.toString();
    }

    @Override
    protected String getUrl() {
        return String.format("%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "GetJobUpdates");
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected void onError(String message) {
        // getClass() is used, so the log tag is the subclass name for the filtered and single-job
        // variants.
        Log.e(JobUpdatesRequest.this.getClass().getSimpleName(), message);
        if (null != listener) {
            listener.onStatus(String.format("%s: %s", JobUpdatesRequest.this.getClass().getSimpleName(), message));
        }
        // The callback still receives the changes applied by earlier batches. onError itself does
        // not call run(), so the remaining ids are not requested from here.
        if (callback != null) {
            callback.onResult(jobsChanged);
        }
    }

    @Override
    protected void onResponse(InputStream stream) {
        try {
            parseJobsStream(stream);
        } catch (Exception e) {
            // A parse error is only logged. The finally block still decides whether to continue,
            // so one bad batch does not stop the rest.
            Log.e(JobUpdatesRequest.this.getClass().getSimpleName(), e.getMessage());
        } finally {
            if (pendingJobIds.isEmpty()) {
                if (jobsChanged) {
                    // Cleanup runs only after the last batch, and only if something changed.
                    getSession().getJobDatabase().cleanLeftovers();
                }
                if (null != callback) {
                    callback.onResult(jobsChanged);
                }
            } else {
                // Ids remain, so the task runs again for what is left in pendingJobIds.
                run();
            }
        }
    }
}
