/*
 * Builds a read-only list of photos still waiting to upload. For each ID the address database
 * reports, it loads the photo record and adds a preference to the list. The title carries the
 * photo number, the summary carries the capture time, and the icon is a downsampled bitmap decoded
 * from the stored image bytes. IDs whose record can no longer be loaded are skipped.
 */
package com.solmetra.psomobile.preferences;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.solmetra.psomobile.R;
import com.solmetra.psomobile.data.AddressDatabase;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PendingUploadsFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The XML must be inflated first so that the category with key "categorie" exists for
        // findPreference; every photo entry is added to that category.
        addPreferencesFromResource(R.xml.pendinguploads);
        PreferenceCategory categories = (PreferenceCategory) findPreference("categorie");
        AddressDatabase pdb = AddressDatabase.getInstance(getActivity());

        List<Integer> photoIdsToSync = pdb.getPhotoIdsToSync();
        // Locale.US keeps the digits and field order of the summary fixed whatever the device
        // language is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
        for (Integer photoId : photoIdsToSync)
        {
            AddressDatabase.Photo photo = pdb.getPhoto(photoId);

            if (photo != null)
            {
                Preference preference = new Preference(getActivity());
                preference.setTitle(String.format(Locale.US, "Photo #%d", photoId));
                preference.setSummary(String.format("Taken on %s", dateFormat.format(photo.dateTaken)));

                // Determine the size of the image.  If the image is more than 200 pixels high or wide then
                // downsize it as it will be displayed as an icon
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass only reads the image dimensions into options and allocates no
                // pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(photo.imageData, 0, photo.imageData.length, options);

                // outHeight stays -1 when the bytes cannot be decoded; the entry is then still
                // added, just without an icon.
                if (-1 != options.outHeight)
                {
                    int imageMaxSize = 200;
                    int heightRatio = (int)Math.ceil((float)options.outHeight / (float)imageMaxSize);
                    int widthRatio = (int)Math.ceil((float)options.outWidth / (float)imageMaxSize);

                    if ((heightRatio > 1) || (widthRatio > 1))
                    {
                        // A 1000x600 image gives widthRatio ceil(1000/200)=5 and heightRatio
                        // ceil(600/200)=3, so the sample size is 5. An image within 200x200 keeps
                        // the default sample size of 1.
                        options.inSampleSize = Math.max(heightRatio, widthRatio);
                    }

                    // The same options object, now carrying the sample size, is reused for the
                    // real decode.
                    options.inJustDecodeBounds = false;

                    Bitmap bitmap = BitmapFactory.decodeByteArray(photo.imageData, 0, photo.imageData.length, options);

                    if (bitmap != null)
                    {
                        preference.setIcon(new BitmapDrawable(getActivity().getResources(), bitmap));
                    }
                }
                categories.addPreference(preference);
            }
        }
    }
}
