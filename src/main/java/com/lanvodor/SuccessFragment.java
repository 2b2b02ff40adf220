/*
 * Hosts the web app in a WebView and links it to the device. On view creation it sets up the
 * WebView and loads a start URL built from the stored token, forward path, language and
 * coordinates. It then starts handler loops that push location, camera state and deeplink into
 * page JavaScript and poll a badge count that drives a notification. A chrome client grants page
 * permission requests only for the app origin and answers file-chooser requests through a
 * camera-or-picker chooser whose result returns via imgFinished. A view client turns certain URLs
 * into settings, dialer or browser intents, and EventBus events received between onStart and
 * onStop drive back navigation, SMS-code insertion, offline navigation, push URLs and location
 * refreshes.
 */
package com.lanvodor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.lanvodor.utils.MessageEvent;
import com.lanvodor.utils.PrefsStorage;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class SuccessFragment extends Fragment {
    WebView mWebView;
    String token;
    View logo;
    View topView;
    /**
     * Shared by the location loop, the three notify loops and the alert trigger; onDestroyView
     * removes everything queued here at once, so a repeating task must be posted on this handler
     * to be stopped with the view.
     */
    Handler timerHandler = new Handler();
    /**
     * Set only by the permission launcher callback, and only when none of the requested
     * permissions was refused.
     */
    boolean mPermissionGranted = false;
    private PermissionRequest mPermissionRequest;
    /**
     * Last badge count shown; a notification is posted only when a polled count differs, e.g.
     * starting at 0 a poll of 3 notifies and stores 3, a second 3 does nothing, and a count of 0
     * never notifies.
     */
    int old_count = 0;
    /**
     * Requested together when the page asks for video capture; hasPermissions needs every entry
     * granted.
     */
    private static final String[] PERM_CAMERA = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    NotificationManager notificationManager;
    NotificationChannel mChannel = null;
    private final static int PUSH_SETTINGS_CHANNEL = 104;
    String channelId = "my_channel_01";
    /**
     * Pending page file-chooser callback; it must be answered once, by imgFinished or by a newer
     * chooser request replacing it with a null answer.
     */
    private ValueCallback<Uri[]> mUploadMessageArray;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * "file:" URI of the capture target, used as the result when the camera returns no data
     * intent.
     */
    private String mCameraPhotoPath;

    /**
     * Calls the page's injectLocation with the stored latitude and longitude as quoted strings.
     * First scheduled 5000 ms after view creation; the need_update_location alert and
     * location_changed events remove it and post it again at 100 ms, so only one copy stays
     * queued.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            String injectLoc = "injectLocation('"+ PrefsStorage.getLat()+"','"+PrefsStorage.getLon()+"');";
            mWebView.evaluateJavascript(injectLoc, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
            // Reposts itself every second until onDestroyView clears timerHandler.
            timerHandler.postDelayed(timerRunnable, 1000);
        }
    };

    Handler loadHandler = new Handler();
    /**
     * Hides the logo overlay; onPageFinished schedules it 500 ms after each page finishes, and the
     * null check covers a missing view.
     */
    Runnable timerLoad = new Runnable() {
        @Override
        public void run() {
            if (logo != null) {
                logo.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Registered as a field initializer, before the fragment is created, as the Activity Result
     * API requires. Cancel yields null; OK without a data intent yields the camera path; OK with
     * data yields its data string. The callback is cleared afterwards so a later result can't
     * answer it twice.
     */
    private ActivityResultLauncher<Intent> imgFinished = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Uri[] results = null;
                    if(result.getResultCode() == Activity.RESULT_OK){
                        // With no pending page callback there is nothing to answer.
                        if(mUploadMessageArray == null)
                            return;

                        // A null data intent is taken to mean the camera wrote to the file
                        // prepared in onShowFileChooser.
                        if (result.getData() == null ){
                            if (mCameraPhotoPath != null) {
                                results =  new Uri[] {Uri.parse(mCameraPhotoPath)};
                            }
                        } else {
                            String dataString = result.getData().getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    }
                    // Answered with null on cancel or an empty result, so the page's file input
                    // stops waiting.
                    mUploadMessageArray.onReceiveValue(results);
                    mUploadMessageArray = null;
                }
            });

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_success, container, false);
    }

    private ActivityResultContracts.RequestMultiplePermissions multiplePermissionsContract;
    private ActivityResultLauncher<String[]> multiplePermissionLauncher;

    /**
     * Starts the system request only when a PERM_CAMERA entry is missing; the outcome arrives in
     * the callback registered in init.
     */
    private void askPermissions(ActivityResultLauncher<String[]> launcher){
        if (!hasPermissions(PERM_CAMERA)) {
            launcher.launch(PERM_CAMERA);
        }
    }

    /**
     * True only if every entry is granted; a null array counts as not granted, while an empty
     * array returns true.
     */
    private boolean hasPermissions(String[] permissions){
        if (permissions != null){
            for (String perm : permissions){
                if (ActivityCompat.checkSelfPermission(getActivity(), perm ) != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * createTempFile adds a unique number before ".jpg", so two calls within the same second still
     * get distinct files in the shared Pictures directory.
     */
    private File createImageFile() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_"  + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName,  ".jpg",  storageDir );
    }

    /**
     * Same scheme with a "vid_" prefix and ".mp4", also stored under Pictures.
     */
    private File createVideoFile() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "vid_"  + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(videoFileName,  ".mp4",  storageDir );
    }

    /**
     * Sets up the WebView before any loadUrl, loads the start page, clears the stored forward path
     * and registers the permission launcher that onPermissionRequest uses.
     */
    private void init(View view){
        logo = view.findViewById(R.id.logo);
        mWebView = view.findViewById(R.id.webView1);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setWebViewClient(new GeoWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setSaveFormData(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.setWebChromeClient(new GeoWebChromeClient());
        // Turns on remote debugging of the WebView's content.
        WebView.setWebContentsDebuggingEnabled(true);
        token = PrefsStorage.getToken();
        Locale current = getResources().getConfiguration().locale;
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        String reforward = PrefsStorage.getForward();
        String initial_url = "https://app-android.webapp.example";
        try {
            initial_url = new URL(mWebView.getUrl()).getProtocol()+"://"+new URL(mWebView.getUrl()).getHost();
        } catch (MalformedURLException e) {
        }
        // Four URL shapes: token present or not, times forward path empty or not. getForward must
        // return non-null here; an empty value selects the root URL, otherwise the path is
        // appended to the origin, e.g. "/orders" with language "en" and no token gives origin +
        // "/orders?lang=en&lat=…&lon=…".
        if (token != null) {
            String url;
            if (reforward.equalsIgnoreCase("")) {
                url = "https://app-android.webapp.example?lang=" + current.getLanguage().toLowerCase() + "&token=" + token + "&lat=" + PrefsStorage.getLat() + "&lon=" + PrefsStorage.getLon();
            } else {
                url = initial_url + reforward + "?lang=" + current.getLanguage().toLowerCase() + "&token=" + token + "&lat=" + PrefsStorage.getLat() + "&lon=" + PrefsStorage.getLon();
            }
            mWebView.loadUrl(url);
        } else {
            if (reforward.equalsIgnoreCase("")) {
                mWebView.loadUrl("https://app-android.webapp.example?lang="+ current.getLanguage().toLowerCase()+"&lat=" + PrefsStorage.getLat() + "&lon=" + PrefsStorage.getLon());
            } else {
                mWebView.loadUrl(initial_url + reforward + "?lang="+ current.getLanguage().toLowerCase() + "&lat=" + PrefsStorage.getLat() + "&lon=" + PrefsStorage.getLon());
            }
        }
        // Clears the forward path so it applies to this load only and not to the next view
        // creation.
        PrefsStorage.setForward(null);

        multiplePermissionsContract = new ActivityResultContracts.RequestMultiplePermissions();

        // Any refused permission stores camera state false; full success stores true and sets
        // mPermissionGranted.
        multiplePermissionLauncher = registerForActivityResult(
                multiplePermissionsContract,
                isGranted -> {
                    Log.d("PERMISSIONS", "Launcher result: " + isGranted.toString());
                    if (isGranted.containsValue(false)){
                        PrefsStorage.setCameraState(false);
                    }
                    else {
                        mPermissionGranted = true;
                        PrefsStorage.setCameraState(true);
                    }
                });

    }

    /**
     * Handles page permission, file-chooser, console and alert callbacks and bridges them to the
     * fragment's launchers and timers.
     */
    public class GeoWebChromeClient extends WebChromeClient {

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Requests from other origins are denied outright. For the app origin every requested
            // resource is granted first; if video capture is among them the OS camera and storage
            // permissions are requested afterwards, so the page grant doesn't wait for that
            // result.
            mPermissionRequest = request;
            if (!isAppOrigin(request.getOrigin())) {
                mPermissionRequest.deny();
                return;
            }
            mPermissionRequest.grant(request.getResources());
            String[] permission_list = request.getResources();
            for (String permission : permission_list) {
                if (permission.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    askPermissions(multiplePermissionLauncher);
                    break;
                }
            }
        }

        /**
         * Requires an https scheme and a host equal, ignoring case, to the app host; port and path
         * are not compared, so an http origin on the same host is denied and a null origin returns
         * false.
         */
        private boolean isAppOrigin(Uri origin) {
            if (origin == null) {
                return false;
            }
            Uri app = Uri.parse("https://app-android.webapp.example");
            return "https".equalsIgnoreCase(origin.getScheme())
                    && app.getHost().equalsIgnoreCase(origin.getHost());
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // An earlier chooser still waiting is answered with null so its page callback isn't
            // left hanging.
            if(mUploadMessageArray != null) {
                mUploadMessageArray.onReceiveValue(null);
            }

            mUploadMessageArray = filePathCallback;

            int take = 0;

            Intent takePictureIntent;
            if(!Arrays.stream(fileChooserParams.getAcceptTypes()).anyMatch("video/mp4"::equals)) {
                    takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            } else {
                takePictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                take = 1;
            }

            // The output file is prepared only when an app can handle the capture intent.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                File photoFile = null;
                try {
                    if (take == 1) {
                        photoFile = createVideoFile();
                    } else {
                        photoFile = createImageFile();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                if (photoFile != null) {
                    // The camera gets a content URI from FileProvider, whose authority must match
                    // the provider declared for the app, while the "file:" path is kept for the
                    // result.
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.lanvodor.provider", photoFile));
                }
                else {
                    // Without a file the camera option is dropped and the chooser offers only the
                    // picker.
                    takePictureIntent = null;
                }
                }

            // Content picker for any openable file of any type.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            // System chooser with the picker as main intent and the camera intent, when present,
            // as an extra option; its result comes back through imgFinished.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            imgFinished.launch(chooserIntent);
            // Returning true tells the WebView the app will invoke the callback.
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Page console output goes to the log under the WebView tag; returning true suppresses
            // the default handling.
            Log.d("WebView", consoleMessage.message());
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
           // The alert text need_update_location is a signal, not a message: the location push is
           // rescheduled at 100 ms and the alert is cancelled without a dialog. Any other text
           // returns false so the WebView shows its default dialog.
           if (message.equalsIgnoreCase("need_update_location")) {
               timerHandler.removeCallbacks(timerRunnable);
               timerHandler.postDelayed(timerRunnable, 100);
               result.cancel();
               return true;
           } else {
               return false;
           }
        }
    };

    /**
     * Starting one second after view creation, calls injectCameraState each second with the stored
     * boolean as a JS literal, e.g. "injectCameraState(true);", or with no argument when the state
     * was never stored.
     */
    public void startNotifyCamera() {
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String camera_state = "";
                if (PrefsStorage.getCameraState() != null) {
                    camera_state = PrefsStorage.getCameraState().toString();
                }
                String injectCamera = "injectCameraState("+ camera_state +");";
                mWebView.evaluateJavascript(injectCamera, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
                timerHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Each second passes the stored deeplink, or "" when none is stored, e.g.
     * "injectDeeplink(\"\");".
     */
    public void startNotifyDeeplink() {
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String deeplink = "";
                if (PrefsStorage.getDeeplink() != null) {
                    deeplink = PrefsStorage.getDeeplink();
                }
                // quoted as a JS string literal so the link cannot inject script
                String injectDeeplink = "injectDeeplink("+ JSONObject.quote(deeplink) +");";
                mWebView.evaluateJavascript(injectDeeplink, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
                timerHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Each second evaluates injectGetBadge. evaluateJavascript reports the JSON-encoded value, so
     * "\"5\"" has its quotes stripped to 5, and "null" or an empty string is skipped. Notification
     * id 1 is fixed, so each new count replaces the previous notification. When the fragment is
     * detached nothing is posted and old_count is left alone, so the next poll tries again.
     */
    public void startNotifyBadge() {
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                    String injectBadge = "injectGetBadge();";
                    mWebView.evaluateJavascript(injectBadge, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            String data = "";
                            if (s != null) {
                                data = s;
                            }
                            if (data.length() > 0 && !data.equalsIgnoreCase("null")) {
                                int count = Integer.valueOf(data.replace("\"",""));
                                if (count != old_count) {
                                    if (getContext() != null) {
                                        Notification notification = new NotificationCompat.Builder(getActivity(), channelId)
                                                .setContentTitle(getString(R.string.new_messages))
                                                .setContentText(getString(R.string.you_have_x_messages).replace("%",""+count))
                                                .setNumber(count)
                                                .setSmallIcon(R.drawable.ic_lanvodor)
                                                .build();
                                        notificationManager.notify(1, notification);
                                        old_count = count;
                                    }
                                }
                            }
                        }
                    });
                timerHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * The channel is created only on API 26 and later, at low importance with badges shown, and
     * must exist before the badge loop notifies on channelId.
     */
    private void initNotificationManager(){
        notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            mChannel = new NotificationChannel(channelId, "Badge channel", importance);
            mChannel.setDescription("Devileres badge notifications");
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * init runs first because every loop uses mWebView, and the notification manager is set before
     * the badge loop; location pushes start 5 s later.
     */
    @Override
     public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topView = view;
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        init(view);
        initNotificationManager();
        startNotifyCamera();
        startNotifyBadge();
        startNotifyDeeplink();
        timerHandler.postDelayed(timerRunnable, 5000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every queued timerHandler callback so the loops stop touching the old WebView.
        timerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach the fragment only between onStart and onStop; the action bar is hidden
        // while it is shown and restored on stop.
        EventBus.getDefault().register(this);
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
    }

    /**
     * Runs on the main thread; actions compare ignoring case, and unknown actions are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        if (messageEvent.getAction().equalsIgnoreCase("back_pressed")) {
            // Back goes through WebView history only when there is an earlier page.
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
        } else if (messageEvent.getAction().equalsIgnoreCase("code_received")) {
            // quoted as a JS string literal so the payload cannot inject script
            String paste_code = "insertSMS("+ JSONObject.quote(String.valueOf(messageEvent.getPayload()))+");";
            mWebView.evaluateJavascript(paste_code, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        } else  if (messageEvent.getAction().equalsIgnoreCase("no_internet")) {
            // Switches to the offline screen through the navigation graph.
            NavHostFragment.findNavController(SuccessFragment.this).navigate(R.id.action_SuccessFragment_to_NoInternetFragment);
        } else  if (messageEvent.getAction().equalsIgnoreCase("push_received")) {
            // A push payload is loaded directly as the new page URL.
            mWebView.loadUrl(messageEvent.getPayload());
        } else  if (messageEvent.getAction().equalsIgnoreCase("location_changed")) {
            // Same reschedule as the need_update_location alert: pushes the new location in 100
            // ms.
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler.postDelayed(timerRunnable, 100);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the stored camera state from the real CAMERA permission, so a change made in
        // system settings shows on return; a state never stored stays unset.
        if (PrefsStorage.getCameraState() != null) {
            boolean hasCamera = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            PrefsStorage.setCameraState(hasCamera);
        }
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
    }

    /**
     * Keeps navigation inside the WebView and turns certain URLs into system intents.
     */
    public class GeoWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this same WebView; returning true stops the default handling.
            view.loadUrl(url);
            return true;
        }

        /**
         * This runs off the main thread, so stopLoading is posted to the WebView. Matching is by
         * substring anywhere in the URL, query included, checked in order nocamera, nogeo, nopush,
         * tel:, help.webapp, and the first match wins. Returning null lets the request itself go
         * on as usual; the intent is an extra effect.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            boolean isGesture = request.hasGesture();
            boolean isForMainFrame = request.isForMainFrame();
            if (url.contains("nocamera")) {
                // nocamera acts only for main-frame requests without a user gesture; the other
                // branches act on any request, subresources included.
                if (!isGesture && isForMainFrame) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.stopLoading();
                        }
                    });
                    // Opens this app's details screen in system settings.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getActivity().getPackageName()));
                    startActivity(intent);
                }
            } else if (url.contains("nogeo")) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.stopLoading();
                    }
                });
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getActivity().getPackageName()));
                startActivity(intent);
            } else if (url.contains("nopush")) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.stopLoading();
                    }
                });
                // Opens the app's notification settings in a new task.
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, PUSH_SETTINGS_CHANNEL);
                startActivity(intent);
            } else if (url.indexOf("tel:")>-1) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.stopLoading();
                    }
                });
                // ACTION_DIAL fills in the number without placing the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else if (url.contains("help.webapp")) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.stopLoading();
                    }
                });
                // Help links open in an outside app rather than the WebView.
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                startActivity(intent);
            }
            return null;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Flushes cookies to storage, then hides the logo 500 ms later through loadHandler.
            CookieSyncManager.getInstance().sync();
            loadHandler.postDelayed(timerLoad, 500);
        }

    }
}
