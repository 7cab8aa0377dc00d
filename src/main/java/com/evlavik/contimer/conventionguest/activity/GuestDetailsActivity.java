/*
 * Shows one stored convention guest. onCreate takes the current convention, the guest id from the
 * launching intent and the three views. Each onResume reloads that guest from the database through
 * the DAO and fills in the name, photo and HTML description. When no row matches, a short toast is
 * shown and the views keep their layout contents.
 */
package com.evlavik.contimer.conventionguest.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlavik.contimer.R;
import com.evlavik.contimer.activity.ConTimerActivity;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.conventionguest.ConventionGuest;
import com.evlavik.contimer.conventionguest.data.dao.ConventionGuestDAO;

public class GuestDetailsActivity extends ConTimerActivity {

    private static final String TAG = GuestDetailsActivity.class.getSimpleName();
    private Convention convention;
    private long guestId;
    private TextView nameView;
    private WebView descriptionView;
    private ImageView photoView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The convention is only handed to the DAO, which attaches it to the loaded guest; the
        // lookup itself goes by guest id alone.
        convention = getConTimerApplication().getCurrentConvention();

        setContentView(R.layout.convention_guest_details);

        // The guest id is read from the extra named CONVENTION_ID; getExtras() returns null for an
        // intent without extras, so the launching intent must carry them.
        guestId = getIntent().getExtras().getLong("CONVENTION_ID");
        nameView = (TextView) findViewById(R.id.guest_name);
        descriptionView = (WebView) findViewById(R.id.guest_details_description);
        photoView = (ImageView) findViewById(R.id.guest_photo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume lets the screen show data stored while it was not visible.
        showData();
    }

    private void showData() {
        ConventionGuestDAO dao = new ConventionGuestDAO(this);
        ConventionGuest guest = dao.getConventionGuestById( guestId, convention);

        if (guest != null) {
            try {
                nameView.setText(guest.getName());
                // A null or empty path skips decoding, so the photo view keeps what the layout
                // gives it.
                if (guest.getPhotoSource() != null && !guest.getPhotoSource().isEmpty()) {
                    photoView.setImageBitmap(BitmapFactory.decodeFile(guest.getPhotoSource()));
                }
                //"utf-8" für Umlaute
                descriptionView.getSettings().setDefaultTextEncodingName("utf-8");
                descriptionView.loadDataWithBaseURL(null, guest.getDescription(), "text/html", "utf-8", null);
            } catch (Exception e) {
                // Any failure while filling the views is only logged, and views already set before
                // the failure keep their new values.
                Log.e(TAG, e.getMessage(),e);
            }
        } else {
            Toast.makeText(GuestDetailsActivity.this,"Keinen Details gefunden",Toast.LENGTH_SHORT).show();
        }
    }
}
