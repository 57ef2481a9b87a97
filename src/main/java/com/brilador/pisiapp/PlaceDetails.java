/*
 * Fills a sliding bottom panel with one place's details and handles what the user does there. The
 * constructor binds the activity's views, collapses the panel and loads the place once from the
 * local database. showPlace then refreshes the marker from that row and renders the name,
 * description, aggregate rating, open state, distance, weekly hours and the user's own rating. A
 * click opens either an external link or navigation to the place. A user's rating change goes
 * through RatingController, whose callback updates the aggregate rating views. The last known
 * location is kept so that later distance updates and the navigation mode can use it.
 */
package com.brilador.pisiapp;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.brilador.pisiapp.DataStore.AppDatabase;
import com.brilador.pisiapp.DataStore.OpenHoursInterval;
import com.brilador.pisiapp.DataStore.Place;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class PlaceDetails implements RatingBar.OnRatingBarChangeListener, View.OnClickListener {
    private Marker marker;
    private PlaceMarker placeMarker;
    /**
     * Updated by updateDistance; the navigation click uses it to choose walking or driving, and
     * null means there is no fix yet.
     */
    private Location lastKnownLocation;
    private SlidingUpPanelLayout layout;
    private RatingBar ratingBar;
    private Context context;
    private Activity activity;

    private TextView placeName;
    private TextView placeDescription;
    private TextView placeNoRating;
    private RatingBar placeRating;
    private TextView placeRatingCount;
    private TextView placeOpen;
    private TextView placeDistance;
    private TableLayout placeOpenHoursContainer;
    private ImageView kutyiLink;

    /**
     * Requires c to be an Activity that is also a LifecycleOwner, or the casts here throw
     * ClassCastException. Every view comes from the activity's own layout, so all PlaceDetails
     * instances share them and each shown place overwrites the previous one's contents.
     */
    PlaceDetails(Context c, PlaceMarker pm, Location lastKnownLocation) {
        context = c;
        activity = (Activity) c;
        placeMarker = pm;
        this.lastKnownLocation = lastKnownLocation;
        layout = activity.findViewById(R.id.sliding_layout);

        RelativeLayout placeHeaderNavi = activity.findViewById(R.id.placeHeaderNavi);
        placeName = activity.findViewById(R.id.placeName);
        placeDescription = activity.findViewById(R.id.placeDescription);
        placeNoRating = activity.findViewById(R.id.placeNoRating);
        placeRating = activity.findViewById(R.id.placeRating);
        placeRatingCount = activity.findViewById(R.id.placeRatingCount);
        placeOpen = activity.findViewById(R.id.placeIsOpen);
        placeDistance = activity.findViewById(R.id.placeDistance);
        ScrollView placeBody = activity.findViewById(R.id.placeBody);
        ratingBar = activity.findViewById(R.id.ratingBar);
        placeOpenHoursContainer = activity.findViewById(R.id.placeOpenHoursContainer);
        kutyiLink = activity.findViewById(R.id.placeBottomKutyi);

        placeHeaderNavi.setOnClickListener(this);
        ratingBar.setOnRatingBarChangeListener(this);
        // Resets the scroll position so a newly opened place starts at the top, even if the shared
        // panel was scrolled for an earlier place.
        placeBody.scrollTo(0, 0);

        final LiveData<Place> placeFromDB = AppDatabase.getDatabase(c).placeDao().get(pm.getId());
        Observer<Place> observer= new Observer<Place>() {
            @Override
            public void onChanged(@Nullable Place p) {
                // only the first loaded value is shown
                placeFromDB.removeObserver(this);
                // A null value means there is no row with that id, and the panel then keeps
                // whatever its views last held.
                if (p == null) return;
                showPlace(p);
            }
        };

        // Bound to the activity's lifecycle, so the observer is dropped if the activity is
        // destroyed before the load finishes.
        placeFromDB.observe((LifecycleOwner) c, observer);

        // The panel is collapsed right away, before the asynchronous load fills in the details.
        layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Runs on the main thread from the LiveData observer. The marker is refreshed from the
     * database copy first, so every getter below reads the loaded values.
     */
    private void showPlace(Place p) {
        placeMarker.update(p);

        placeName.setText(placeMarker.getName());
        placeDescription.setText(placeMarker.getSnippet());
        // Defaults are reset first because the views are shared across places; without this, a
        // rated place's stars would stay visible for an unrated one.
        placeNoRating.setVisibility(View.VISIBLE);
        placeRating.setVisibility(View.GONE);
        placeRatingCount.setVisibility(View.GONE);
        float rating = placeMarker.getRating();
        // A rating of exactly 0 is treated as no ratings yet.
        if (rating != 0) {
            // INVISIBLE rather than GONE keeps the placeholder's layout space.
            placeNoRating.setVisibility(View.INVISIBLE);
            placeRating.setVisibility(View.VISIBLE);
            placeRatingCount.setVisibility(View.VISIBLE);
            placeRating.setRating(rating);
            placeRatingCount.setText(context.getResources().getString(R.string.ratingCount, placeMarker.getRatingCount()));
        }

        updateOpen();
        updateDistance(lastKnownLocation);

        // open hours
        placeOpenHoursContainer.removeAllViews();
        // A null from isOpen means no hours are known, so the hours table is hidden entirely.
        if (placeMarker.isOpen() == null) {
            placeOpenHoursContainer.setVisibility(View.GONE);
        } else {
            ArrayList<String[]> days = new ArrayList<>();
            // order: Monday first, Sunday last
            String[] days_en = new DateFormatSymbols(new Locale("en")).getWeekdays();
            String[] days_hu = new DateFormatSymbols(new Locale("hu")).getWeekdays();
            for (int i = 2; i < days_en.length; i++)
                days.add(new String[]{days_en[i], days_hu[i]});
            days.add(new String[]{days_en[1], days_hu[1]});

            // One params object is shared by every row, and its 15 pixel bottom margin spaces the
            // rows apart.
            TableRow.LayoutParams clms = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            clms.setMargins(0,0,0,15);

            for (String[] day : days) {
                // Fixed text shown for a day that has no hours entry.
                String text = "zárva";
                // Hours are looked up by the lowercased English day name, such as "monday", and
                // only the first interval of a day is displayed.
                ArrayList<OpenHoursInterval> dayHours = placeMarker.getOpenHours().getDay(day[0].toLowerCase());
                if (dayHours != null && dayHours.get(0) != null)
                    text = dayHours.get(0).toString();

                TextView frontText = new TextView(context);
                frontText.setText(day[1]);
                TextView backText = new TextView(context);
                backText.setText(text);
                backText.setGravity(Gravity.END);

                TableRow tr = new TableRow(context);
                tr.setLayoutParams(clms);
                // Four columns: the empty outer cells pad the day name and the hours away from the
                // table edges.
                tr.addView(new TextView(context));//empty left column
                tr.addView(frontText);
                tr.addView(backText);
                tr.addView(new TextView(context));//empty right column
                placeOpenHoursContainer.addView(tr);
                placeOpenHoursContainer.setVisibility(View.VISIBLE);
            }
        }

        // A programmatic setRating reaches onRatingChanged with fromUser false, so it sends no
        // rating request.
        ratingBar.setRating(placeMarker.getMyRating());

        // The link becomes clickable only once a place has loaded.
        kutyiLink.setOnClickListener(this);
    }

    public void hide() {
        layout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    public PlaceMarker getPlaceMarker() {
        return placeMarker;
    }

    /**
     * Public so the open label can be refreshed without reloading the place; a null isOpen hides
     * the label.
     */
    public void updateOpen() {
        if (placeMarker.isOpen() == null) {
            placeOpen.setVisibility(View.GONE);
            return;
        }
        placeOpen.setVisibility(View.VISIBLE);

        if (placeMarker.isOpen()) {
            placeOpen.setText(R.string.placeOpen);
            placeOpen.setTextColor(activity.getResources().getColor(R.color.textColorGreen));
        } else {
            placeOpen.setText(R.string.placeClosed);
            placeOpen.setTextColor(activity.getResources().getColor(R.color.textColorRed));
        }
    }

    /**
     * Stores the location even when it is null, so a later navigation click falls back to driving.
     * Location.distanceTo gives the distance in meters between copies of the two points.
     */
    public void updateDistance(Location lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;

        if (lastKnownLocation != null) {
            LatLng ll1 = placeMarker.getLocation();
            Location loc1 = new Location("loc1");
            loc1.setLatitude(lastKnownLocation.getLatitude());
            loc1.setLongitude(lastKnownLocation.getLongitude());
            Location loc2 = new Location("loc2");
            loc2.setLatitude(ll1.latitude);
            loc2.setLongitude(ll1.longitude);
            float distance = loc1.distanceTo(loc2);

            String distanceStr;
            // The Hungarian locale gives a decimal comma, so 1534.2 m becomes "1,5 km" and 850.4 m
            // becomes "850 m". Exactly 1000 m already shows as "1,0 km".
            if (distance >= 1000) {
                distanceStr = String.format(new Locale("hu"), "%.1f", distance / 1000) + " km";
            } else {
                distanceStr = String.format(new Locale("hu"), "%.0f", distance) + " m";
            }
            placeDistance.setText(distanceStr);
        } else
            placeDistance.setText("");
    }

    @Override
    public void onClick(View v) {
        // Both clickable views share this listener and are told apart by view id.
        switch (v.getId()) {
            case R.id.placeBottomKutyi:
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.maker.example")));
                break;
            case R.id.placeHeaderNavi:
                // navigate: walking within 1 km, driving otherwise
                LatLng ll1 = placeMarker.getLocation();
                // "d" for driving is the default when no location is known.
                String mode = "d";
                if (lastKnownLocation != null) {
                    Location loc1 = new Location("loc1");
                    loc1.setLatitude(lastKnownLocation.getLatitude());
                    loc1.setLongitude(lastKnownLocation.getLongitude());
                    Location loc2 = new Location("loc2");
                    loc2.setLatitude(ll1.latitude);
                    loc2.setLongitude(ll1.longitude);
                    float distance = loc1.distanceTo(loc2);
                    // The threshold is inclusive: exactly 1000 m still chooses walking, while
                    // 1000.5 m chooses driving.
                    if (distance <= 1000)
                        mode = "w";
                }
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=" + ll1.latitude + "," + ll1.longitude + "&mode=" + mode)));
                break;
        }
    }

    @Override
    public void onRatingChanged(final RatingBar ratingBar, float rating, boolean fromUser) {
        // Only user touches send a rating; programmatic updates, such as those from showPlace and
        // the -1 reset below, are ignored here.
        if (fromUser) {
            RatingController.RatingChangedCallback cb = new RatingController.RatingChangedCallback() {
                @Override
                public void ratingChanged(float rating, int ratingCount) {
                    // A rating of -1 restores the bar to the user's stored rating instead of
                    // updating the aggregate views.
                    if (rating == -1) {
                        ratingBar.setRating(placeMarker.getMyRating());
                        return;
                    } else {
                        // Only the count is stored on the marker; the new aggregate rating goes
                        // straight to the stars view.
                        placeMarker.setRatingCount(ratingCount);
                        placeNoRating.setVisibility(View.INVISIBLE);
                        placeRating.setVisibility(View.VISIBLE);
                        placeRatingCount.setVisibility(View.VISIBLE);
                        placeRating.setRating(rating);
                        placeRatingCount.setText(context.getResources().getString(R.string.ratingCount, placeMarker.getRatingCount()));
                    }
                }
            };
            RatingController ratingController = new RatingController(context, cb);
            // The bar's float value is truncated to an int, so 3.5 is sent as 3.
            ratingController.ratePlace(placeMarker.getId(), (int)rating);
        }
    }
}
