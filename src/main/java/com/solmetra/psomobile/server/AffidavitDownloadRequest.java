/*
 * Requests one affidavit with GET, using the base URL, context and status listener inherited from
 * WebServiceTask. The response body is streamed to a cache file named after the job assignment.
 * Only after the file is fully written and closed does the callback receive its path.
 */
package com.solmetra.psomobile.server;

import android.util.Log;

import com.solmetra.psomobile.data.LookupEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Downloads one affidavit PDF into the cache directory. The file's path goes to
 * StatusListener.onFileSaved, which AffidavitsActivity uses to display the file; failures go to
 * onDownloadFailed.
 */
public class AffidavitDownloadRequest extends WebServiceTask {

    private final LookupEntry job;
    private final StatusListener callback;

    public AffidavitDownloadRequest(LookupEntry job, StatusListener callback) {
        super(1);
        this.job = job;
        this.callback = callback;
    }

    @Override
    protected String getUrl() {
        // For example, jobAssignmentId 42 gives
        // "{base}/ProcessServerOffice.svc/PrintQueue/Document/42". Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%s/%s/PrintQueue/Document/%d",
                getBaseUrl(), "ProcessServerOffice.svc",
                job.jobAssignmentId);
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    protected void onError(String error) {
        Log.e(AffidavitDownloadRequest.class.getSimpleName(), error);
        // Both receivers are optional. The status message carries the class name as a prefix.
        if (listener != null) listener.onStatus(String.format("%s: %s", AffidavitDownloadRequest.class.getSimpleName(), error));
        if (callback != null) callback.onDownloadFailed(error);
    }

    @Override
    protected void onResponse(InputStream response) throws IOException {
        // One file per assignment, e.g. affidavit_42.pdf, so downloading the same job again
        // overwrites it.
        File file = new File(context.getCacheDir(), String.format(Locale.US, "affidavit_%d.pdf", job.jobAssignmentId));
        // Try-with-resources closes the stream before the callback runs, so the PDF is complete
        // when it is displayed.
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream. The loop copies up to 8 KB each pass.
            while ((count = response.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        Log.d("Affidavits", String.format(Locale.US, "jobAssignmentId %d saved to %s", job.jobAssignmentId, file.getAbsolutePath()));
        // If writing throws IOException, the exception leaves this method before this line, so
        // onFileSaved is not called.
        if (callback != null) callback.onFileSaved(file.getAbsolutePath());
    }
}
