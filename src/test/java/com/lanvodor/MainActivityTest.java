package com.lanvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.navigation.Navigation;
import org.robolectric.RuntimeEnvironment;

import com.lanvodor.utils.PrefsStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import pushsdk.PushMessage;

/** The web screen's jobs, through MainActivity and SuccessFragment as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String APP = "https://app-android.webapp.example";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        webView = activity.findViewById(R.id.webView1);
    }

    private void start() {
        start(new Intent(app, MainActivity.class));
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    /** Runs the screen's timers until it evaluates a script that starts with prefix. */
    private String nextScript(String prefix) {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.runMainLooperOneTask();
            String script = web().getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                return script;
            }
        }
        return null;
    }

    /** How many messages wait on the main looper, the screen's repeating timers among them. */
    private static int pending() {
        return ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).internalGetSize();
    }

    private void grantStartPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void opensTheWebAppWithLanguageTokenAndLocationBehindTheLogo() {
        PrefsStorage.setToken("tok1");
        PrefsStorage.setLat("52.37");
        PrefsStorage.setLon("4.89");
        start();
        assertEquals(APP + "?lang=en&token=tok1&lat=52.37&lon=4.89", web().getLastLoadedUrl());
        assertFalse(activity.getSupportActionBar().isShowing());

        View logo = activity.findViewById(R.id.logo);
        assertEquals(View.VISIBLE, logo.getVisibility());
        CookieSyncManager.createInstance(app); // a real WebView does this when it is made
        web().getWebViewClient().onPageFinished(webView, APP);
        ShadowLooper.idleMainLooper(499, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, logo.getVisibility());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, logo.getVisibility());
    }

    @Test
    public void aTappedPushsForwardPathOpensOnceThenIsCleared() {
        start(new Intent(app, MainActivity.class).putExtra("forward", "/orders/7"));
        assertEquals(APP + "/orders/7?lang=en&lat=&lon=", web().getLastLoadedUrl());
        assertEquals("", PrefsStorage.getForward());
    }

    @Test
    public void aLocationFixReachesThePage() {
        grantStartPermissions();
        start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.37);
        fix.setLongitude(4.89);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        assertEquals("injectLocation('52.37','4.89');", nextScript("injectLocation"));
    }

    @Test
    public void thePagesLocationAlertInjectsTheStoredLocation() {
        PrefsStorage.setLat("1.5");
        PrefsStorage.setLon("2.5");
        start();
        assertTrue(web().getWebChromeClient().onJsAlert(webView, APP, "need_update_location", new JsResult(r -> { })));
        assertEquals("injectLocation('1.5','2.5');", nextScript("injectLocation"));
        // a further alert restarts the one location timer rather than adding another
        int timers = pending();
        web().getWebChromeClient().onJsAlert(webView, APP, "need_update_location", new JsResult(r -> { }));
        assertEquals(timers, pending());
        assertFalse(web().getWebChromeClient().onJsAlert(webView, APP, "hello", new JsResult(r -> { })));
    }

    @Test
    public void cameraStateIsRefreshedOnResumeAndSentToThePage() {
        PrefsStorage.setCameraState(false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start();
        assertEquals("injectCameraState(true);", nextScript("injectCameraState"));
    }

    @Test
    public void aDeepLinkIsSentToThePageQuoted() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(APP + "/offer?id=\"7\"")));
        assertEquals("injectDeeplink(\"https:\\/\\/app-android.webapp.example\\/offer?id=\\\"7\\\"\");",
                nextScript("injectDeeplink"));
    }

    @Test
    public void aChangedBadgeCountPostsANotificationOnce() {
        start();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        nextScript("injectGetBadge");
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"3\"");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("You have 3 messages",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
        assertEquals(3, shadowOf(notifications).getAllNotifications().get(0).number);

        notifications.cancelAll();
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"3\"");
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    private static class Request extends PermissionRequest {
        final Uri origin;
        String[] granted;
        boolean denied;

        Request(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void theAppsOwnOriginIsGrantedTheCameraAndOthersAreDenied() {
        start();
        Request own = new Request(APP);
        web().getWebChromeClient().onPermissionRequest(own);
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, own.granted[0]);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        Request other = new Request("https://evil.example");
        web().getWebChromeClient().onPermissionRequest(other);
        assertTrue(other.denied);
        assertNull(other.granted);
        Request plain = new Request("http://app-android.webapp.example");
        web().getWebChromeClient().onPermissionRequest(plain);
        assertTrue(plain.denied);
    }

    private Intent chooseFile(String accept, ValueCallback<Uri[]> callback) {
        // as on a device, the public Pictures folder lies in the external storage; FileProvider
        // keeps its roots statically, so it forgets those of earlier tests
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{accept}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        assertTrue(web().getWebChromeClient().onShowFileChooser(webView, callback, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    @Test
    public void aFileInputOffersCameraAndPickerAndGetsThePickedFile() {
        start();
        Uri[][] result = new Uri[1][];
        Intent chooser = chooseFile("image/*", uris -> result[0] = uris);
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.lanvodor.provider", output.getAuthority());

        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertEquals(picked, result[0][0]);
    }

    @Test
    public void aVideoAcceptTypeGivesAThirtySecondVideoCapture() {
        start();
        Intent chooser = chooseFile("video/mp4", uris -> { });
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertEquals(30, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
    }

    private WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private String openedBy(String url) {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what this link opens counts
        }
        web().getWebViewClient().shouldInterceptRequest(webView, request(url));
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getAction();
    }

    @Test
    public void specialLinksOpenTheirAppsAndOthersLoadInTheWebView() {
        start();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, openedBy(APP + "/nocamera"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, openedBy(APP + "/nogeo"));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, openedBy(APP + "/nopush"));
        assertEquals(Intent.ACTION_DIAL, openedBy("tel:+31612345678"));
        assertEquals(Intent.ACTION_VIEW, openedBy("https://help.webapp.example/faq"));
        assertNull(openedBy(APP + "/orders"));

        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView, APP + "/orders"));
        assertEquals(APP + "/orders", web().getLastLoadedUrl());
    }

    @Test
    public void backTakesTheWebViewBack() {
        start();
        web().setCanGoBack(true);
        activity.onBackPressed();
        idle();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anSmsCodeIsPastedIntoThePage() {
        start();
        byte[] pdu = new java.math.BigInteger("0100040B911316325476F800006221810000000009C337B90CA2DD6231", 16).toByteArray();
        pdu = java.util.Arrays.copyOfRange(pdu, 1, pdu.length);
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        idle();
        assertEquals("insertSMS(\"Code 4711\");", web().getLastEvaluatedJavascript());
    }

    @Test
    public void aPushUrlLoadsAndANewTokenGoesToTheNextStart() {
        start();
        MessagingService push = Robolectric.setupService(MessagingService.class);
        push.onMessageReceived(new PushMessage(Collections.singletonMap("url", APP + "/news")));
        idle();
        assertEquals(APP + "/news", web().getLastLoadedUrl());

        push.onNewToken("tok2");
        stop();
        start();
        assertEquals(APP + "?lang=en&token=tok2&lat=&lon=", web().getLastLoadedUrl());
    }

    @Test
    public void aLostNetworkShowsNoInternetAndBackReturns() {
        start();
        int timers = pending();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
        idle();
        assertEquals(R.id.NoInternetFragment,
                Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        TextView text = (TextView) activity.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getFragments().get(0).getView();
        assertEquals("No internet connection", text.getText().toString());

        activity.onBackPressed();
        idle();
        assertEquals(R.id.SuccessFragment,
                Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertNotNull(activity.findViewById(R.id.webView1));
        assertEquals(timers, pending()); // the first view's timers are gone, not doubled
    }
}
