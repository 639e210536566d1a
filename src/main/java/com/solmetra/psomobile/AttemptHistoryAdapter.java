/*
 * Builds an expandable list of past attempts grouped by their date string. The constructor skips
 * repeated attempt Ids, puts each attempt into a per-date bucket in attemptsByDate, and stores a
 * case-id string on each attempt. It also fills a sorted list of date keys. Every group position
 * indexes into dates and every child position indexes into that date's bucket. Child rows show the
 * case ids with the attempt note, plus a button that opens ShowHistoryPhotos with the attempt's
 * photo ids.
 */
package com.solmetra.psomobile;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.settings.AppPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AttemptHistoryAdapter extends BaseExpandableListAdapter
{
    private Context context;
    private final LayoutInflater inflater;
    private final AddressDatabase database;

    /* Map of Attempt Date to array of JSONObjects for the attempts on that date. */
    private final HashMap<String, ArrayList<JSONObject>> attemptsByDate;

    /* Array of all dates, sorted from oldest to most recent. */
    private List<String> dates;

    AttemptHistoryAdapter(Context context, JSONArray attempts)
    {
        // Kept so showPhotos can start the photo activity.
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Used only in the constructor, to turn job-case ids into case ids.
        this.database = new AppPreferences(context).getJobDatabase();

        /* Group the attempts by date and store the case ids of each attempt
           under "CombinedCaseIds" so the child views can show them. */
        attemptsByDate = new HashMap<>();
        try
        {
            // A null array is treated as empty, which leaves no groups.
            if (attempts == null)
            {
                attempts = new JSONArray();
            }

            /* Attempts may appear more than once; skip any whose Id was already seen. */
            ArrayList<Integer> usedAttemptIds = new ArrayList<>();

            for (int i = 0; i < attempts.length(); i++)
            {
                final JSONObject oneAttempt = attempts.getJSONObject(i);

                final int attemptId = oneAttempt.getInt("Id");
                // The first attempt with a given Id wins, and later copies are dropped entirely,
                // including their date.
                if (usedAttemptIds.contains(attemptId))
                    continue;

                usedAttemptIds.add(attemptId);

                // The raw AttemptedOn string is both the map key and the group header text, so
                // attempts share a group only when their strings match exactly, time included.
                final String dateKey = oneAttempt.getString("AttemptedOn");

                // get the group for this attempt's date
                ArrayList<JSONObject> dateGroup = attemptsByDate.get(dateKey);
                if (dateGroup == null)
                {
                    dateGroup = new ArrayList<JSONObject>();
                    attemptsByDate.put(dateKey, dateGroup);
                }
                dateGroup.add(oneAttempt);

                final StringBuilder sb = new StringBuilder();

                // Example: JobCaseIds [7, 9], with the database mapping 7 to 101 and 9 to 102,
                // gives the string "101, 102".
                JSONArray jobCaseIdArray = oneAttempt.getJSONArray("JobCaseIds");

                for (int j = 0; j < jobCaseIdArray.length(); j++)
                {
                    final int oneJobCase = jobCaseIdArray.getInt(j);

                    final int oneCaseId =
                            database.getCaseIdForJobCase(oneJobCase);

                    if (sb.length() > 0)
                    {
                        sb.append(", ");
                    }
                    sb.append(oneCaseId);
                }

                // This changes the caller's JSONObject so that getChildView can read the finished
                // string instead of querying the database per row.
                oneAttempt.put("CombinedCaseIds", sb.toString());
            }


            // sort dates from oldest to most recent.
            String[] dateArray = attemptsByDate.keySet().toArray(new String[0]);
            // Arrays.asList returns a fixed-size list backed by the array, and sorting it in place
            // works because sorting only sets elements.
            dates = Arrays.asList(dateArray);

            // The pattern uses a 12-hour clock with an AM/PM marker, so on the same day a 1 PM
            // entry sorts after a 9 AM entry.
            Collections.sort(dates, (o1, o2) ->
            {
                final SimpleDateFormat sdf =
                        new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);

                try
                {
                    final Date date1 = sdf.parse(o1);
                    final Date date2 = sdf.parse(o2);

                    return date1.compareTo(date2);
                }
                catch (ParseException ex)
                {
                    ex.printStackTrace();
                }
                // Reached only when either string fails to parse, so that pair is treated as
                // equal.
                return 0;
            });
        }
        catch (JSONException ignored)
        {
        }
    }

    private void showPhotos(final int[] photoIds, final View clickedView)
    {
        final Intent intent = new Intent(this.context, ShowHistoryPhotos.class);
        intent.putExtra("PHOTOS", photoIds);

        this.context.startActivity(intent);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        String dateName = dates.get(groupPosition);

        return attemptsByDate.get(dateName).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Example: group 2, child 3 gives (2 + 1000) * (3 + 1) = 4008.
        return (groupPosition + 1000) * (childPosition + 1);
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // A fresh row is inflated on every call and convertView is not reused, so the listener and
        // visibility are always set from scratch.
        final View v = this.inflater.inflate(R.layout.attempthistory_list_item, parent, false);

        // retrieve attempt json
        final JSONObject oneAttempt = attemptsByDate.get(dates.get(groupPosition)).get(childPosition);

        try
        {
            // Reads the string stored by the constructor. If any key is missing, control jumps to
            // the catch and the row returns partly filled.
            final String combinedCaseIds = oneAttempt.getString("CombinedCaseIds");

            final String displayString =
                    String.format(Locale.US, "Case %s: %s", combinedCaseIds, oneAttempt.getString("AttemptNote"));

            final TextView tvNote = v.findViewById(R.id.tvNote);
            tvNote.setText(displayString);

            final Button btnViewPhoto = v.findViewById(R.id.btnViewPhoto);

            final JSONArray photoIds = oneAttempt.getJSONArray("ServicePhotoIds");
            // With no photos the button is made INVISIBLE rather than GONE, so it still takes up
            // its space in the row.
            if (photoIds.length() > 0)
            {
                // The ids are copied into an int array because that is the type passed as the
                // "PHOTOS" extra.
                final int[] photoArray = new int[photoIds.length()];
                for (int i = 0; i < photoArray.length; ++i)
                {
                    photoArray[i] = photoIds.getInt(i);
                }

                /* attach event handler to view photos button.  */
                btnViewPhoto.setOnClickListener(clickedView -> showPhotos(photoArray, clickedView));
                btnViewPhoto.setVisibility(View.VISIBLE);
            }
            else
            {
                btnViewPhoto.setVisibility(View.INVISIBLE);
            }
        }
        catch (JSONException ignored)
        {
        }
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        String dateName = dates.get(groupPosition);
        return attemptsByDate.get(dateName).size();
    }


    @Override
    public Object getGroup(int groupPosition)
    {
        String dateName = dates.get(groupPosition);
        return attemptsByDate.get(dateName);
    }

    // Return the total number of dates
    @Override
    public int getGroupCount()
    {
        // Counts the map keys, which matches the size of dates once the constructor has finished.
        return attemptsByDate.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // The group layout's root view must be a TextView because of the cast below.
        final View view =
                convertView != null ? convertView :
                        this.inflater.inflate(R.layout.defendants_group_item, parent, false);

        String dateName = dates.get(groupPosition);
        TextView textView = (TextView) view;

        textView.setText(dateName);

        return view;
    }

    @Override
    public boolean hasStableIds()
    {
        // False tells the list that ids may change when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Rows are not selectable, and the photo button handles its own clicks.
        return false;
    }
}
