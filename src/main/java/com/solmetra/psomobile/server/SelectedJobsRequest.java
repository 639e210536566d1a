/*
 * Downloads full details for a chosen set of jobs and stores them address by address.
 * getRequestBody posts the user id, the server id and the requested job ids as JSON. onResponse
 * then streams the returned array and builds a ServiceAddress for each object, with its Defendants
 * parsed into Visit objects by parseJobs. Each address is saved to the session's job database as
 * soon as it is read, and form JSON found inside a visit is saved separately during that parse.
 * After the array ends, the job total is logged and callback.onJobsLoaded fires. Errors go to
 * callback.onError prefixed with the class name.
 */
package com.solmetra.psomobile.server;

import android.util.JsonReader;
import android.util.Log;

import com.solmetra.psomobile.AppUtils;
import com.solmetra.psomobile.data.ServiceAddress;
import com.solmetra.psomobile.data.Visit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectedJobsRequest extends WebServiceTask {

    private final JobsLoadedCallback callback;
    /**
     * The ids to request. They are read only when the body is built, and their count is what the
     * request log reports.
     */
    private final Collection<Integer> jobIds;

    public SelectedJobsRequest(Collection<Integer> jobids, JobsLoadedCallback callback) {
        super(0);
        this.callback = callback;
        jobIds = jobids;
    }

    @Override
    protected String getRequestBody() throws JSONException {
        Log.d("GetSelectedJobs", String.format("Asking for %d jobs", jobIds.size()));
        JSONObject params = new JSONObject();
        params.put("UserId", getSession().getUserId());
        params.put("ServerId", getSession().getServerId());
        // Each id becomes a plain array element, e.g. ids 12 and 40 become "Jobs":[12,40].
        JSONArray jobs = new JSONArray();
        // The collection's iteration order decides the order of the Jobs array.
        for (Integer job: jobIds) {
            jobs.put(job);
        }
        params.put("Jobs", jobs);
        return params.toString();
    }

    @Override
    protected String getUrl() {
        return String.format("%s/%s/%s", getBaseUrl(), "ProcessServerOffice.svc", "GetSelectedJobs");
    }

    @Override
    protected WebServiceTask.HttpMethod getMethod() {
        return WebServiceTask.HttpMethod.POST;
    }

    @Override
    protected void onError(String message) {
        Log.e(SelectedJobsRequest.class.getSimpleName(), message);
        if (null != callback) {
            callback.onError(String.format("%s: %s", SelectedJobsRequest.class.getSimpleName(), message));
        }
    }

    @Override
    protected void onResponse(InputStream response) throws IOException {

        if (null == response) {
            return;
        } else {
            // The reader is closed in the finally block below, so it is released even when parsing
            // throws.
            JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(response, StandardCharsets.UTF_8)));
            // Lenient mode relaxes JsonReader's syntax checks, so output that departs from strict
            // JSON is still read.
            reader.setLenient(true);
            // Counts visits across all addresses and is used only for the log line after parsing.
            int jobCount = 0;
            try {
                // The body must be a top-level array of address objects. Anything else makes
                // beginArray throw before any address is saved.
                reader.beginArray();
                while (reader.hasNext()) {
                    ServiceAddress address = new ServiceAddress();

                    reader.beginObject();
                    while (reader.hasNext()) {
                        // Keys match case-sensitively here, unlike the equalsIgnoreCase checks in
                        // some other requests. A key in a different case falls to default and is
                        // skipped.
                        switch (reader.nextName()) {
                            case "AddressId":
                                address.id = reader.nextInt();
                                break;
                            case "JobAddressId":
                                address.jobAddressId = reader.nextInt();
                                break;
                            case "Address1":
                                // Street, suite and city are title-cased through
                                // AppUtils.toTitleCase, while zip is stored as read.
                                address.street = AppUtils.toTitleCase(readString(reader));
                                break;
                            case "Address2":
                                address.suite = AppUtils.toTitleCase(readString(reader));
                                break;
                            case "City":
                                address.city = AppUtils.toTitleCase(readString(reader));
                                break;
                            case "State":
                                // Upper-casing with Locale.US keeps the result independent of the
                                // device locale, for example the Turkish dotless i.
                                address.state = readString(reader).toUpperCase(Locale.US);
                                break;
                            case "Zip":
                                address.zip = readString(reader);
                                break;
                            case "IsExpedited":
                                address.isExpedited = readBoolean(reader);
                                break;
                            case "Defendants":
                                // defendants stays null when "Defendants" is absent, which is why the
                                // count below checks for null.
                                address.defendants = parseJobs(reader);
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    reader.endObject();

                    if (null != address.defendants) {
                        jobCount += address.defendants.size();
                    }

                    // Saved inside the loop, so addresses read before a parse failure are already
                    // stored when the exception leaves this method.
                    getSession().getJobDatabase().saveAddress(address);
                }
                reader.endArray();
            } finally {
                reader.close();
            }

            Log.d("GetSelectedJobs", String.format("Received %d jobs", jobCount));

            if (null != callback) {
                // Reached only after a complete parse. An exception while reading skips it.
                callback.onJobsLoaded();
            }
        }
    }

    /**
     * Reads one "Defendants" array into visits. Any form JSON a visit carries is saved straight
     * away, keyed by that visit's jobId.
     */
    private List<Visit> parseJobs(JsonReader reader) throws IOException {
        List<Visit> visits = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            // Reset for each visit so form JSON from one defendant is never saved under the next
            // one's jobId.
            String jobServiceFormJson = null;
            // Fields whose keys are absent keep the Visit defaults.
            Visit visit = new Visit();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "CaseState": {
                        visit.caseState = readString(reader);
                        break;
                    }
                    case "CaseCounty": {
                        visit.caseCounty = readString(reader);
                        break;
                    }
                    case "DefendantName": {
                        visit.defendantName = AppUtils.toTitleCase(readString(reader));
                        break;
                    }
                    case "StatusId": {
                        // nextInt throws on a JSON null, so a null value for any of the integer
                        // keys aborts the whole response rather than defaulting.
                        visit.statusId = reader.nextInt();
                        break;
                    }
                    case "FileNumber": {
                        // FileNumber is upper-cased with Locale.US, like the address state.
                        visit.fileNumber = readString(reader).toUpperCase(Locale.US);
                        break;
                    }
                    case "AssignDate": {
                        visit.scheduledDate = parseDate(readString(reader));
                        break;
                    }
                    case "CaseId": {
                        visit.caseId = reader.nextInt();
                        break;
                    }
                    case "IsCorporate": {
                        visit.isCorporate = readBoolean(reader);
                        break;
                    }
                    case "ActivatedDate": {
                        visit.activatedDate = parseDate(readString(reader));
                        // isActivated is set only when the date parses to a non-null value. Otherwise it
                        // keeps the Visit default.
                        if (null != visit.activatedDate) {
                            visit.isActivated = true;
                        }
                        break;
                    }
                    case "JobId": {
                        visit.jobId = reader.nextInt();
                        break;
                    }
                    case "JobCaseId": {
                        visit.jobCaseId = reader.nextInt();
                        break;
                    }
                    case "DefendantId": {
                        visit.defendantId = reader.nextInt();
                        break;
                    }
                    case "JobServiceFormJson": {
                        jobServiceFormJson = readString(reader);
                        break;
                    }
                    default:
                        reader.skipValue();
                        break;
                }
            }
            // Set explicitly so every visit from this response starts as not completed.
            visit.isCompleted = false;
            visits.add(visit);

            // This runs after the whole object has been read, so jobId is already set whether
            // "JobId" came before or after the form JSON.
            if (jobServiceFormJson != null) {
                getSession().getJobDatabase().saveDynamicForm(visit.jobId, jobServiceFormJson);
            }
            reader.endObject();
        }
        reader.endArray();
        return visits;
    }
}
