/*
 * Robolectric tests for the Route tab of MainScreen, for the RoutingGoogleMap screen it starts,
 * and for the StaticGoogleMap screen opened from a Work row. Each test logs in and syncs against
 * the stub through JobTest, then drives the address list: it filters, sorts, marks a start and an
 * end, and routes. It checks the result by pulling origin, waypoints and destination out of the
 * script that RoutingGoogleMap loads into its WebView. A shadow Geocoder answers from a static
 * prefix table, which resetRouteState rebuilds before every test together with the app's static
 * route, sort and filter state.
 */
package com.solmetra.psomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.solmetra.psomobile.data.AddressDatabase;
import com.solmetra.psomobile.data.ServiceAddress;

/** The Route tab and RoutingGoogleMap, and StaticGoogleMap from a Work row. */
@Config(shadows = RouteJobTest.DeviceGeocoder.class)
public class RouteJobTest extends JobTest {
    /**
     * The device's geocoder: it answers at once, from the places below (matched on the start of
     * the address), and finds nothing else. Robolectric's own one only times out.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Keyed on an address prefix. Insertion order decides which entry wins when more than one
         * prefix matches. Being static, it is refilled by resetRouteState, and a test may remove
         * an entry to make that address unfindable.
         */
        static final Map<String, double[]> PLACES = new LinkedHashMap<>();

        /**
         * Replaces the listener form of getFromLocationName. The result limit and the four
         * bounding values are ignored, and the listener is called on the calling thread before
         * this returns.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, double a, double b, double c, double d,
                Geocoder.GeocodeListener listener) {
            for (Map.Entry<String, double[]> place : PLACES.entrySet()) {
                // A prefix match lets "123 Main St, Apt 4, Los Angeles, CA, 90012" hit the key
                // "123 Main St".
                if (name.startsWith(place.getKey())) {
                    Address found = new Address(Locale.US);
                    found.setLatitude(place.getValue()[0]);
                    found.setLongitude(place.getValue()[1]);
                    // The one Address carries only latitude and longitude.
                    listener.onGeocode(Collections.singletonList(found));
                    return;
                }
            }
            // An unmatched name gets an empty list rather than an error; this is the "cannot find"
            // case the Work map test builds by removing Oak Ave.
            listener.onGeocode(Collections.emptyList());
        }
    }

    /**
     * The tvAddress texts of the three synced addresses, in the default address sort they first
     * appear in.
     */
    private static final String MAIN = "123 Main St, Apt 4, Los Angeles, CA, 90012";
    private static final String OAK = "456 Oak Ave, San Diego, CA, 92101";
    private static final String BROADWAY = "789 Broadway, Suite 200, New York, NY, 10003";

    @Before
    public void resetRouteState() throws Exception {
        // The route list, its sort and the Work filter are statics that outlive a test.
        RouteListAdapter.routeItems.clear();
        RouteFragment.routeAll = false;
        // Both fields are private statics of enum types not named here, so the raw Class cast lets
        // Enum.valueOf set each to its SORT_ADDRESS constant.
        for (String name : new String[]{"sortOrder", "sortOption"}) {
            Field field = RouteFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, Enum.valueOf((Class) field.getType(), "SORT_ADDRESS"));
        }
        WorkScreen.filterType = AddressDatabase.FilterType.FILTER_ALL;
        // Free storage enough for HomeFragment's low-storage notices to stay away.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        // here() lies about 0.004 degrees from the Oak Ave entry, so distance sorting puts Oak
        // first, then Main, then Broadway.
        DeviceGeocoder.PLACES.clear();
        DeviceGeocoder.PLACES.put("123 Main St", new double[]{34.0522, -118.2437});
        DeviceGeocoder.PLACES.put("456 Oak Ave", new double[]{32.7157, -117.1611});
        DeviceGeocoder.PLACES.put("789 Broadway", new double[]{40.7306, -73.9866});
    }

    /**
     * Position 3 is the Route tab. The wait ends only once its list has an adapter with rows,
     * because the addresses load off the main thread.
     */
    private MainScreen openRoute() {
        MainScreen main = loginAndSync();
        MainJobTest.awaitScheduledSync(stub);
        main.selectItem(3);
        waitUntil(() -> list(main) != null && list(main).getAdapter() != null && list(main).getAdapter().getCount() > 0);
        return main;
    }

    /**
     * The same view id serves the Work tab too, as the Work map test relies on.
     */
    private static ListView list(MainScreen main) {
        return main.findViewById(R.id.lvAddresses);
    }

    private static List<String> rows(MainScreen main) {
        ListView list = list(main);
        // The shadow lays out the adapter's row views; without this getChildAt would find no rows.
        shadowOf(list).populateItems();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tvAddress)).getText().toString());
        return out;
    }

    /**
     * The row index is a display position, so it depends on the current filter and sort.
     */
    private static void click(MainScreen main, int row, int viewId) {
        ListView list = list(main);
        shadowOf(list).populateItems();
        list.getChildAt(row).findViewById(viewId).performClick();
    }

    private static void pickSort(MainScreen main, int option) {
        shadowOf(main).clickMenuItem(R.id.btnSort);
        // Other dialogs can be the latest one, so the wait also checks for the "Sort by" title.
        // The option index passed is a SortOption ordinal, which assumes the dialog lists its
        // items in enum order.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Sort by".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /**
     * The fixed device fix. Routes that start at the device show it as new
     * google.maps.LatLng(32.720000,-117.160000).
     */
    private static Location here() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(32.72);
        location.setLongitude(-117.16);
        return location;
    }

    /** Creates the RoutingGoogleMap the app started, answers its location request, returns its page. */
    private String routingPage(boolean needsLocation) {
        // getNextStartedActivity takes the intent off the queue, so each call handles the next
        // activity the app started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RoutingGoogleMap.class.getName(), intent.getComponent().getClassName());
        // Building the activity from that intent passes its extras on; setup runs it through to
        // resumed.
        return routingPage(Robolectric.buildActivity(RoutingGoogleMap.class, intent).setup().get(), needsLocation);
    }

    /**
     * The main looper is idled first so posted start-up work, such as the permission request, has
     * run.
     */
    private String routingPage(RoutingGoogleMap map, boolean needsLocation) {
        shadowOf(Looper.getMainLooper()).idle();
        if (needsLocation) {
            ShadowActivity.PermissionsRequest request = shadowOf(map).getLastRequestedPermission();
            map.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // The fix is sent on GPS when that provider is on and otherwise on network; the
            // location-source test turns GPS off, so there it arrives on network.
            shadowOf(manager).simulateLocation(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, here());
        }
        WebView web = map.findViewById(R.id.routingWebView);
        // The page counts as ready once loadDataWithBaseURL has been called.
        waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The route a page carries: "origin | waypoints | destination | waypoint count", as written into the script. */
    private static String route(String page) {
        // (?s) lets .* cross lines. Example: count 1, data 'MAIN', origin 'OAK', destination
        // 'BROADWAY' becomes "'OAK' | 'MAIN' | 'BROADWAY' | 1". If nothing matches, the whole page
        // comes back unchanged and the assertion shows it.
        return page.replaceAll("(?s).*var waypointsCount = (\\d+);\\s*var waypointsData = \\[(.*?)\\];.*origin: (.*?),\\s*destination: (.*?),\\s*waypoints.*",
                "$3 | $2 | $4 | $1");
    }

    /**
     * Finds the row by street prefix rather than by position, since the Work list's order is not
     * fixed here.
     */
    private static void clickWorkMap(MainScreen main, String street) {
        ListView list = list(main);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvAddress)).getText().toString().startsWith(street)) {
                list.getChildAt(i).findViewById(R.id.btnMap).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + street);
    }

    /**
     * Joins the text of every TextView in the tree, depth first with no separator; any other leaf
     * adds nothing.
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /**
     * A route item built without the database. Its blank city, state, zip and suite leave just the
     * street in the routed strings, as the assertions show.
     */
    private static ServiceAddress address(int id, String street) {
        ServiceAddress address = new ServiceAddress(id, street, null);
        address.city = "";
        address.state = "";
        address.zip = "";
        address.suite = "";
        return address;
    }

    @Test
    public void routeListFiltersSortsAndRoutesTheSelection() {
        // Granted up front so the distance sort can read the device location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainScreen main = openRoute();
        assertEquals(List.of(MAIN, OAK, BROADWAY), rows(main));

        EditText filter = main.findViewById(R.id.edFreeFilter);
        // Upper-case "OAK" still keeps the Oak Ave row, so the filter ignores case.
        filter.setText("OAK");
        waitUntil(() -> list(main).getAdapter().getCount() == 1);
        assertEquals(List.of(OAK), rows(main));
        filter.setText("");
        waitUntil(() -> list(main).getAdapter().getCount() == 3);

        // By city the order is Los Angeles, New York, San Diego.
        pickSort(main, SortDialog.SortOption.SORT_CITY.ordinal());
        waitUntil(() -> rows(main).equals(List.of(MAIN, BROADWAY, OAK)));

        pickSort(main, SortDialog.SortOption.SORT_DISTANCE.ordinal());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here());
        waitUntil(() -> rows(main).equals(List.of(OAK, MAIN, BROADWAY)));

        click(main, 1, R.id.tvAddress);            // Main St selected
        click(main, 0, R.id.btnStartAddress);      // Oak Ave the start
        click(main, 2, R.id.btnEndAddress);        // Broadway the end
        main.findViewById(R.id.btnRouteSelected).performClick();
        // With a start address chosen the page needs no device location. The one selected row
        // becomes the single waypoint between the start and the end.
        assertEquals("'" + OAK + "' | '" + MAIN + "' | '" + BROADWAY + "' | 1", route(routingPage(false)));
    }

    @Test
    public void routeAllAndTheRowMapButtonStartAtTheDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainScreen main = openRoute();
        // No start is marked, so the route starts at the device and the page waits for a location.
        main.findViewById(R.id.btnRouteAll).performClick();
        // The farthest address (New York) becomes the end, the others the waypoints.
        assertEquals("new google.maps.LatLng(32.720000,-117.160000) | '" + MAIN + "','" + OAK + "' | '"
                + BROADWAY + "' | 2", route(routingPage(true)));

        // Row 0 is Main St in the default order. Its map button routes from the device straight to
        // it, with no waypoints.
        click(main, 0, R.id.btnMap);
        assertEquals("new google.maps.LatLng(32.720000,-117.160000) |  | '" + MAIN + "' | 0",
                route(routingPage(true)));
    }

    @Test
    public void routingNeedsOneToTwentyFiveAddresses() {
        // The stub's data is locked while it is edited. Each copy of an existing address and job
        // gets fresh ids so the sync stores it as a separate row.
        synchronized (stub.data()) {
            // 23 more addresses for jsmith, 26 in all.
            Map<String, Object> address = stub.list("addresses").get(1), job = stub.list("jobs").get(3);
            for (int i = 0; i < 23; i++) {
                Map<String, Object> a = new LinkedHashMap<>(address), j = new LinkedHashMap<>(job);
                a.put("AddressId", 600 + i);
                a.put("JobAddressId", 9600 + i);
                a.put("Address1", (10 + i) + " Pine St");
                j.put("JobId", 3000 + i);
                j.put("AddressId", 600 + i);
                j.put("DefendantId", 7200 + i);
                stub.list("addresses").add(a);
                stub.list("jobs").add(j);
            }
        }
        MainScreen main = openRoute();
        waitUntil(() -> list(main).getAdapter().getCount() == 26);
        main.findViewById(R.id.btnRouteAll).performClick();
        // Routing all 26 is refused, because the limit is 25.
        assertEquals("Max 25 addresses can be routed at a time", ShadowToast.getTextOfLatestToast());
        // Nothing has been selected, so Route Selected refuses too.
        main.findViewById(R.id.btnRouteSelected).performClick();
        assertEquals("Please select at least one address", ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.edFreeFilter)).setText("no such street");
        waitUntil(() -> list(main).getAdapter().getCount() == 0);
        main.findViewById(R.id.btnRouteAll).performClick();
        assertEquals("There are no addresses available for routing", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void workRowMapButtonOpensTheStaticMapOrCannotFindTheAddress() {
        // With Oak Ave removed, the geocoder returns an empty list for it.
        DeviceGeocoder.PLACES.remove("456 Oak Ave");
        MainScreen main = loginAndSync();
        MainJobTest.awaitScheduledSync(stub);
        // Position 2 is the Work tab; it lists the same three addresses.
        main.selectItem(2);
        waitUntil(() -> list(main) != null && list(main).getAdapter() != null && list(main).getAdapter().getCount() == 3);

        clickWorkMap(main, "456 Oak Ave");
        StaticGoogleMap lost = next(StaticGoogleMap.class);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot find address!", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK on the "cannot find" alert closes the map screen.
        waitUntil(lost::isFinishing);

        clickWorkMap(main, "123 Main St");
        StaticGoogleMap map = next(StaticGoogleMap.class);
        // No Play services here: the map fragment shows the library's own notice, the screen stays.
        waitUntil(() -> text(map.findViewById(R.id.map)).contains("Google Play services"));
        assertFalse(map.isFinishing());
    }

    /** The Route tab left while its address query waits for the database: the query ends with no screen to fill. */
    @Test
    public void leavingTheRouteTabWhileItsQueryRuns() throws Exception {
        // openRoute leaves the tab loaded before the filter query is started.
        MainScreen main = openRoute();
        List<Throwable> crashes = new ArrayList<>();
        // Exceptions thrown on the query thread reach this handler, not the test thread, so they
        // are collected and asserted empty at the end.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Thread query;
            // Holding the AddressDatabase class monitor keeps the query that the filter change
            // starts blocked in fetchAddresses.
            synchronized (AddressDatabase.class) {      // the database busy elsewhere
                ((EditText) main.findViewById(R.id.edFreeFilter)).setText("Oak");
                waitUntil(() -> blockedIn("fetchAddresses") != null);
                query = blockedIn("fetchAddresses");
                // Switching to tab 0 while the query is blocked means it finishes with the Route
                // tab gone.
                main.selectItem(0);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Leaving the synchronized block releases the query; the join is capped at five
            // seconds.
            query.join(5000);
            // Runs whatever the finished query posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Put back in finally so a failure here does not change the handler for later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
    }

    /** RoutingGoogleMap's location source: the GPS tips (and their "Don't show again"), no provider at all, a page alert. */
    @Test
    public void routingMapFindsALocationSourceOrCloses() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The items are placed straight into the static route list, and routeAll is set, so a
        // RoutingGoogleMap built without an intent routes both.
        RouteListAdapter.routeItems.add(new RequestState(address(501, "123 Main St")));
        RouteListAdapter.routeItems.add(new RequestState(address(502, "456 Oak Ave")));
        RouteFragment.routeAll = true;
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS off with network on is the case that brings up the accuracy tips.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        RoutingGoogleMap map = Robolectric.buildActivity(RoutingGoogleMap.class).setup().get();
        AlertDialog tips = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location accuracy tips", shadowOf(tips).getTitle().toString());
        ((CheckBox) shadowOf(tips).getView()).setChecked(true);     // Don't show again
        tips.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();             // go on with the network
        String page = route(routingPage(map, true));
        // Origin is the device; Oak Ave is the waypoint and Main St the end.
        assertEquals("new google.maps.LatLng(32.720000,-117.160000) | '456 Oak Ave' | '123 Main St' | 1", page);

        // A failure on the page comes as a JavaScript alert: a dialog whose OK closes the screen.
        WebView web = map.findViewById(R.id.routingWebView);
        // JsResult's constructor takes its nested receiver interface, so it is built by reflection
        // with a Proxy that answers every call with null.
        Class<?>[] receiver = JsResult.class.getDeclaredClasses();
        JsResult result = JsResult.class.getConstructor(receiver).newInstance(Proxy.newProxyInstance(
                JsResult.class.getClassLoader(), receiver, (proxy, method, args) -> null));
        // The alert is handed straight to the chrome client the map installed on its WebView.
        shadowOf(web).getWebChromeClient().onJsAlert(web, "http://app.example/", "Cannot compute the route: ZERO_RESULTS", result);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot compute the route: ZERO_RESULTS", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(map::isFinishing);

        // The tips stay away now; with no provider at all the screen offers the settings or closes.
        map = Robolectric.buildActivity(RoutingGoogleMap.class).setup().get();
        // No new dialog has been shown, so the tips stayed hidden, and the screen asks for the
        // location permission instead.
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        // With both providers off, the next screen gets the enable-location dialog; its negative
        // button closes it.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        map = Robolectric.buildActivity(RoutingGoogleMap.class).setup().get();
        AlertDialog none = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To use routing, you must enable the location services", shadowOf(none).getMessage().toString());
        none.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(map::isFinishing);
    }
}
