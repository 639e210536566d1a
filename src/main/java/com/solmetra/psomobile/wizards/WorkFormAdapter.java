/*
 * Base adapter for work forms. The constructor adds the file number, received date, service date
 * and an optional status picker, then the subclass's addExtraFields, then an optional notes field;
 * reload clears and repeats the same order. addExtraFields runs inside this constructor, before a
 * subclass's own field initializers. validate parses both dates in a US 12-hour format, checks
 * them against now and against each other, and records errors before the base validation runs.
 * toServiceJson exports only the service date text.
 */
package com.solmetra.psomobile.wizards;

import android.content.Context;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.Status;
import com.solmetra.psomobile.data.Visit;
import com.solmetra.psomobile.dynamicgui.DateTimeField;
import com.solmetra.psomobile.dynamicgui.FormAdapter;
import com.solmetra.psomobile.dynamicgui.FormField;
import com.solmetra.psomobile.dynamicgui.LicenseField;
import com.solmetra.psomobile.dynamicgui.NotesField;
import com.solmetra.psomobile.dynamicgui.TextField;
import com.solmetra.psomobile.settings.AppPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public abstract class WorkFormAdapter extends FormAdapter {
    private final AppPreferences preferences;
    /**
     * Loaded once in the constructor; reload reuses this list rather than querying again.
     */
    private final List<Status> serviceTypes;
    /**
     * Null when no note names exist; addNote checks it.
     */
    private NotesField notesField;
    protected final Context context;
    protected final WizardHost host;
    protected final Visit job;

    protected abstract void addExtraFields();

    protected WorkFormAdapter(WizardHost host) {
        super(host.getContext(), host.getActionList());
        this.context = host.getContext();
        this.host = host;
        preferences = new AppPreferences(context);
        job = host.getJob();
        // Must be loaded before addFields, which decides from it whether to add the status picker.
        serviceTypes = preferences.getJobDatabase().getNewLicenses(false);
        // This call order sets the order of fields in the list.
        addFields();
        addExtraFields();
        addNotesField();
    }

    private void addNotesField() {
        AddressDatabase db = preferences.getJobDatabase();
        // Notes come from group 1 in service mode and group 2 otherwise, keyed on the job's
        // caseState.
        int group = host.isServiceMode() ? 1 : 2;
        // For example, a job outside service mode looks up names in group 2 for its caseState.
        List<String> notes = db.getServiceNoteNames(group, host.getJob().caseState);
        if (!notes.isEmpty()) {
            notesField = new NotesField(host.getFragment(), this, "Notes", notes.toArray(new String[0]), null);
            notesField.setLabel("Notes");
            addField(notesField);
        }
    }

    private void addFields() {
        FormField field;

        field = new TextField(host.getContext(), this, "File Number", job.fileNumber);
        // Labels are the keys findField uses later; ReceivedDateTime and ServiceDateTime must
        // match validate and toServiceJson.
        field.setLabel("FileNumber");
        addField(field);

        // Prefilled from activatedDate only for activated jobs; otherwise the field starts at the
        // current time.
        field = new DateTimeField(host.getContext(), this, "Received Date", job.isActivated ? job.activatedDate : null);
        field.setLabel("ReceivedDateTime");
        addField(field);

        // The service date starts from the stored attempt date.
        field = new DateTimeField(host.getContext(), this, "Service Date", preferences.getAttemptDate());
        field.setLabel("ServiceDateTime");
        addField(field);

        if (!serviceTypes.isEmpty()) {
            // The status picker is added only when at least one status exists.
            field = new LicenseField(host.getContext(), this, serviceTypes);
            if (serviceTypes.size() == 1) {
                // Only one status, so don't let the user select it
                field.setEnabled(false);
            }
            addField(field);
        }
    }

    @Override
    public boolean validate(Context context) {
        FormField field = findField("ReceivedDateTime");
        // Pattern is month/day/year with a 12-hour clock and an AM/PM marker in US locale;
        // unparseable text falls back to now.
        SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
        Date now = new GregorianCalendar().getTime();
        Date receivedDate;
        try {
            receivedDate = fmt.parse(field.getValue());
        } catch (ParseException e) {
            // An empty or malformed received date counts as now, so it always passes the future
            // check below.
            receivedDate = now;
        }

        // Only jobs that are not yet activated get this check. Each validate call that passes it also runs
        // activateDefendantsByStatus.
        if (!job.isActivated) {
            if (receivedDate.getTime() > now.getTime()) {
                // Received date must not be in the future
                setError("Received Date is not valid", field);
                // Returning here skips activation and all service-date checks.
                return super.validate(context);
            }
            preferences.getJobDatabase().activateDefendantsByStatus(job.statusId, receivedDate);
        }

        field = findField("ServiceDateTime");
        Date serviceDate;
        try {
            serviceDate = fmt.parse(field.getValue());
        } catch (ParseException e) {
            serviceDate = now;
        }

        // Service date should not be in the future, and should not be earlier than Received date
        if (serviceDate.getTime() > now.getTime() || receivedDate.getTime() > serviceDate.getTime()) {
            setError("Service Date is not valid", field);
        } else if (receivedDate.getTime() == serviceDate.getTime()) {
            setError("Service Date and Received Date cannot be equal", field);
        }
        // Every path ends in the base validation, so the errors set above reach its result.
        return super.validate(context);
    }

    public JSONObject toServiceJson() {
        Map<String, String> values = new HashMap<>();
        FormField field = findField("ServiceDateTime");
        // The raw field text is stored unparsed, giving a JSON object with ServiceDateTime as its
        // one key.
        values.put("ServiceDateTime", field.getValue());
        return new JSONObject(values);
    }

    public void addNote(String note) {
        if (notesField != null) {
            notesField.appendText(note);
        }
    }

    /**
     * Forces a refresh of all form fields.
     */
    public void reload() {
        // Rebuilds in the constructor's order, then notifyDataSetChanged makes the list redraw the
        // new fields.
        clearFields();
        addFields();
        addExtraFields();
        addNotesField();
        notifyDataSetChanged();
    }
}
