/*
 * Shows one web page in a WebView inside a toolbar activity, and sends link clicks either to other
 * apps through intents or back into the WebView. onCreate sets up the WebView, attaches WebClient
 * for navigation and loading state and ChromeClient for storage quota and geolocation prompts,
 * then loads a page. WebClient keeps lastUrl, the target it last routed, so an about:blank
 * navigation can replay it. A geolocation prompt that needs a runtime permission is parked in
 * pendingGeoCallback and pendingGeoOrigin, and onRequestPermissionsResult answers and clears it
 * under request code 1. Page callbacks and the options menu share isLoading and refreshItem to
 * show a progress view while a page loads.
 */
package com.mivorio.dev638744.app785905;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The layout comes from the setContentView() override near the end, and the analytics and parent
 * values come from the small getters; the web behaviour lives in the two inner clients.
 */
public class Custompage634716
   extends MivorioActivity
{
   /**
    * A non-static inner class, so it can read geolocationEnabled and write the activity's pending
    * geolocation fields.
    */
   private final class ChromeClient
      extends WebChromeClient
   {
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
      {
         // Grants twice the size the page estimated and ignores the other size arguments; for
         // example, an estimate of 5 MB yields a 10 MB quota.
         quotaUpdater.updateQuota(2L * estimatedSize);
      }

      @Override
      public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
      {
         // When geolocation is off, every origin is refused at once in the else branch, without
         // any runtime permission check.
         if (geolocationEnabled)
         {
            // Both fine and coarse location must already be granted to allow the origin at once;
            // the false retain flag means the WebView does not keep the decision.
            if (ContextCompat.checkSelfPermission(Custompage634716.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage634716.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) //$NON-NLS-1$
            {
               callback.invoke(origin, true, false);
            }
            else
            {
               // save these to later use when permissions are granted
               pendingGeoCallback = callback;
               pendingGeoOrigin = origin;
               // Should we show an explanation?
               if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage634716.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage634716.this, Manifest.permission.ACCESS_COARSE_LOCATION)) //$NON-NLS-1$
               {
                  // A rationale dialog appears when the system says to explain either permission;
                  // the permission request itself happens only if the user taps OK.
                  String message = getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // One listener serves both buttons, so which tells them apart: OK starts
                        // the request, whose answer arrives in onRequestPermissionsResult, and
                        // Cancel denies the pending origin directly.
                        switch (which)
                        {
                           case DialogInterface.BUTTON_POSITIVE:
                              // Request the permission
                              ActivityCompat.requestPermissions(Custompage634716.this, locationPermissions, 1);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                              break;
                        }
                     }
                  };

                  // Dismissing the dialog with back or an outside touch counts as Cancel, so the
                  // WebView callback is still answered.
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                  {
                     public void onCancel(DialogInterface dialog)
                     {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                     }
                  };
                  // Uses the v7 support AlertDialog with the platform OK and Cancel labels.
                  android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage634716.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
                  Dialog locDialog = builder.create();
                  locDialog.show();
               }
               else
               {

                  // Request the permission. The result will be received in onRequestPermissionResult().
                  ActivityCompat.requestPermissions(Custompage634716.this, locationPermissions, 1);
               }
            }
         }
         else
            callback.invoke(origin, false, false);

      }


   }

   /**
    * Decides for each navigation whether the WebView loads it (false) or this client handles it
    * (true), and records in lastUrl the target it dealt with.
    */
   private final class WebClient
      extends WebViewClient
   {

      /**
       * Set by most routing branches; only the about:blank branch of shouldOverrideUri reads it,
       * to replay the previous target.
       */
      String lastUrl = ""; //$NON-NLS-1$

      /**
       * Records the URI before trying, so lastUrl changes even when no app accepts the intent. Any
       * exception while building or starting the intent shows a toast and returns false. Only the
       * sms branch calls it.
       */
      private boolean openWithIntent(Uri uri, String action)
      {
         lastUrl = uri.toString();
         try
         {
            Intent intent = IntentHelper.createIntent(uri, action);
            startActivity(intent);
            return true;
         }
         catch (Exception e)
         {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      /**
       * Branches are tested in order and the first match wins: app URIs, tel, sms/smsto, mailto,
       * geo, market, vnd.youtube, then external handling or WebView loading. The result stays true
       * unless a branch sets handled to false, so a failed intent still consumes the navigation
       * and the WebView does not try to load that scheme.
       */
      private boolean shouldOverrideUri(WebView webView, Uri uri)
      {
         String scheme = uri.getScheme();
         String url = uri.toString();

         boolean handled = true;
         // If IntentHelper reports failure, a toast shows the decoded URI, but the navigation is
         // still consumed.
         if (UriUtils.isAppUri(uri))
         {
            if (!IntentHelper.handleUri(Custompage634716.this, uri))
            {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.decode(uri)), Toast.LENGTH_SHORT).show();
            }
            lastUrl = uri.toString();
         }
         else if ("tel".equals(scheme))
         {
            // The number is normalised before SchemeHelper.prepare; ACTION_DIAL opens the dialer
            // with the number filled in and does not place the call.
            Uri intentUri = SchemeHelper.prepare(UriUtils.normalize(uri), 5432);
            startIntentWithFallback(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
         }
         else if (!useExternalHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
         {
            // Only reached when useExternalHandling is false; with its initial true value, sms
            // links skip this branch and reach the external-handling branch.
            Uri smsUri = SchemeHelper.prepare(uri, 5432);
            openWithIntent(smsUri, Intent.ACTION_SENDTO);
         }
         else if ("mailto".equals(scheme))
         {
            Uri mailUri = SchemeHelper.prepare(uri, 5418);
            startIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
         }
         else if ("geo".equals(scheme))
         {
            Uri geoUri = SchemeHelper.prepare(uri, 5418);
            startIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
         }
         else if ("market".equals(scheme))
         {
            Uri marketUri = SchemeHelper.prepare(uri, 5432);
            startIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
         }
         else if ("vnd.youtube".equals(scheme))
         {
            Uri youtubeUri = SchemeHelper.prepare(uri, 5383);
            startIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
         }
         else if (useExternalHandling)
         {
            // Declared outside the try so the catch can see whether encoding finished before the
            // failure and pick the text for its toast.
            Uri encodedUri = null;
            try
            {
               // Non-local URIs are encoded and passed to another app through
               // IntentHelper.openUrl; local URIs return false so the WebView loads them itself.
               if (!UriUtils.isLocalUri(uri))
               {
                  encodedUri = SchemeHelper.encode(uri);
                  String encodedUrl = encodedUri.toString();
                  try
                  {
                     IntentHelper.openUrl(webView.getContext(), encodedUrl);
                  }
                  catch (ActivityNotFoundException anf)
                  {
                     // A missing handler app only shows a toast; lastUrl is still set to the
                     // encoded URL just below.
                     Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                  }
                  lastUrl = encodedUrl;
               }
               else
               {
                  lastUrl = url;
                  handled = false;
               }
            }
            catch (Exception e)
            {
               // Any other exception lands here, for example one thrown by SchemeHelper.encode.
               // The three cases differ only in which form of the URI goes into the toast and
               // lastUrl: if encoding threw, encodedUri is still null and the last case uses the
               // raw url.
               if ( UriUtils.isLocalUri(uri) ) {
                  Uri passthroughUri = UriUtils.decode(uri);
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, passthroughUri), Toast.LENGTH_SHORT).show();
                  lastUrl = url;
               }
               else if (encodedUri != null)
               {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.decode(encodedUri)), Toast.LENGTH_SHORT).show();
                  lastUrl = encodedUri.toString();
               }
               else
               {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.decode(uri)), Toast.LENGTH_SHORT).show();
                  lastUrl = url;
               }
            }

         }
         else
         {
            // Reached only when useExternalHandling is false. The exact asset webkit folder URL is
            // left for the WebView to load and is not stored in lastUrl.
            if ("file:///android_asset/webkit/".equals(url))
            {
               handled = false;
            }
            else if ("about:blank".equalsIgnoreCase(url))
            {
               // about:blank is treated as a request to redo the last target: a scheme handled by
               // the branches above goes through shouldOverrideUri again, and anything else is
               // reloaded in the WebView. For example, after a tel: link, about:blank opens the
               // dialer again.
               Uri lastUri = Uri.parse(lastUrl);
               boolean overrideUri = false;
               if (lastUri != null)
               {
                  String uriScheme = lastUri.getScheme();
                  // These are the schemes routed to apps above, with mivorio included alongside
                  // them.
                  overrideUri = "mivorio".equals(uriScheme) || "tel".equals(uriScheme) || "mailto".equals(uriScheme) || "geo".equals(uriScheme) || "market".equals(uriScheme) || "vnd.youtube".equals(uriScheme) || "sms".equals(uriScheme) || "smsto".equals(uriScheme);
               }

               if (overrideUri)
               {
                  // The result of the recursive call is ignored; this branch keeps handled true.
                  shouldOverrideUri(webView, lastUri);
               }
               else
               {
                  webView.loadUrl(lastUrl);
               }
            }
            else
            {
               // Any other URL loads in the WebView and is remembered for a later about:blank
               // replay.
               lastUrl = url;
               handled = false;
            }
         }
         return handled;
      }

      /**
       * Unlike openWithIntent, this builds a plain Intent(action, uri). lastUrl is set before the
       * attempt, and a resource id of zero suppresses the toast; each caller here passes a message
       * resource.
       */
      private boolean startIntentWithFallback(String action, Uri uri, int errorMessageResId)
      {
         boolean success = false;
         lastUrl = uri.toString();
         try
         {
            Intent intent = new Intent(action, uri);
            startActivity(intent);
            success = true;
         }
         catch (Exception e)
         {
            if (errorMessageResId != 0)
            {
               Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
            }
         }
         return success;
      }


      @Override
      public final void onLoadResource(WebView webView, String url)
      {
      }

      @Override
      public final void onPageFinished(WebView view, String url)
      {
         // Clears the loading flag and removes the progress view set by onPageStarted; refreshItem
         // stays null until the options menu exists.
         isLoading = false;
         if (refreshItem != null)
         {
            refreshItem.setActionView(null);
         }
         // Pushes the cookies held in memory to storage after each page, as CookieSyncManager does
         // on older platforms.
         CookieSyncManager.getInstance().sync();
      }

      @Override
      public final void onPageStarted(WebView view, String url, Bitmap favicon)
      {
         // isLoading is set first, so a menu created later can start the animation itself in
         // onCreateOptionsMenu.
         isLoading = true;
         startRefreshAnimation();
      }


      /**
       * The empty body means a load error brings no extra UI from this activity.
       */
      @Override
      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
      }

      @Override
      public final WebResourceResponse shouldInterceptRequest(WebView webView, String url)
      {
         return super.shouldInterceptRequest(webView, url);
      }

      /**
       * The request-based overload, added in API 24; both overloads lead into shouldOverrideUri.
       */
      @TargetApi(24)
      @Override
      public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
      {
         return shouldOverrideUri(webView, request.getUrl());
      }

      /**
       * The string overload for older platforms. A null or empty url is consumed without loading
       * (returns true), and lastUrl is set to it.
       */
      public final boolean shouldOverrideUrlLoading(WebView webView, String url)
      {
         boolean success = true;
         if (url != null && !url.equals("")) //$NON-NLS-1$
         {
            Uri uri = Uri.parse(url);
            success = shouldOverrideUri(webView, uri);
         }
         else
         {
            lastUrl = url;
         }
         return success;
      }
   }

   /**
    * Both permissions are requested together under request code 1, which
    * onRequestPermissionsResult uses to match the geolocation reply.
    */
   private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
   /**
    * Static, so every instance shares it; only isParentReachable uses it.
    */
   private static ParentChecker helper = new ParentChecker();
   WebView webView;

   MenuItem refreshItem;
   /**
    * -1 means not yet looked up; onCreate fills it from AppInfo.
    */
   int appId = -1;

   private int lastRequestCode = -1;
   /**
    * Starts true and is not reassigned in this class, so ordinary links take the external-handling
    * branch of shouldOverrideUri.
    */
   private boolean useExternalHandling = true;
   private boolean isLoading = false;
   /**
    * Starts false and is not reassigned here, so onCreate leaves WebView geolocation off and
    * ChromeClient refuses every prompt.
    */
   private boolean geolocationEnabled = false;
   /**
    * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in onCreate
    * together.
    */
   private boolean zoomEnabled = true;
   /**
    * Set only between a geolocation prompt that needed a permission request and the matching
    * result, and cleared after it is answered.
    */
   @Nullable
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   @Nullable
   private String pendingGeoOrigin = null;

   /**
    * Calls a public no-argument WebView method by name through reflection, and does nothing if the
    * view is missing or the lookup or call throws; onPause and onResume use it to pass lifecycle
    * calls to the WebView.
    */
   private void callWebViewMethod(String name)
   {
      if (webView != null)
      {
         try
         {
            Method method = WebView.class.getMethod(name);
            method.invoke(webView);
         }
         catch (NoSuchMethodException e)
         {
            // No such method.
         }
         catch (IllegalAccessException e)
         {
            // Illegal Access.
         }
         catch (InvocationTargetException e)
         {
            // Invocation Target Exception.
         }
      }
   }

   /**
    * Swaps the refresh menu item for the refresh_progress layout; onPageFinished restores the
    * plain item by setting the action view to null.
    */
   protected final void startRefreshAnimation()
   {
      if (refreshItem != null)
      {
         refreshItem.setActionView(R.layout.refresh_progress);
      }
   }

   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Custompage634716_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Custom Page";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return helper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   public void onBackPressed()
   {
      super.onBackPressed();
   }

   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The lookup runs only while appId still holds -1.
      if (appId == -1)
         appId = AppInfo.getAppId(this);
      setToolbarTitle(R.string.Custompage634716_activity_title);

      // Must run before onPageFinished, onPause and onResume call CookieSyncManager.getInstance(),
      // which requires an instance to exist.
      CookieSyncManager.createInstance(this);

      this.webView = (WebView) findViewById(R.id.webView1);

      webView.setWebChromeClient(new ChromeClient());

      if (geolocationEnabled)
      {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new WebClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      // Keeps the web databases under the app's own data directory, built from the package name.
      this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/"); //$NON-NLS-1$ //$NON-NLS-2$
      this.webView.getSettings().setDomStorageEnabled(true);

      // From API 21, mixed HTTP content on HTTPS pages is allowed in compatibility mode, and
      // third-party cookies, blocked by default there, are accepted.
      if (Build.VERSION.SDK_INT >= 21)
      {
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager cookieManager = CookieManager.getInstance();
         cookieManager.setAcceptThirdPartyCookies(this.webView, true);
      }

      // Greater than 7 means API 8 onward, where setPluginState exists.
      if (Build.VERSION.SDK_INT > 7)
      {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      // Pinch zoom can be on while the on-screen zoom buttons stay hidden.
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(zoomEnabled);

      // Downloads go to an app that can view the URL with its MIME type; if none exists, the URL
      // is opened through IntentHelper.openUrl instead.
      this.webView.setDownloadListener(new DownloadListener()
      {
         public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
         {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), mimetype);
            try
            {
               startActivity(i);
            }
            catch (ActivityNotFoundException anfe)
            {
               IntentHelper.openUrl(webView.getContext(), url);
            }
         }


      });

      String filePath = ""; //$NON-NLS-1$
      Intent intent = getIntent();
      if (intent != null)
      {
         filePath = intent.getStringExtra("com.mivorio.dev638744.app785905.NAVIGATION_PAGE");
      }
      if (filePath != null && !filePath.equals("")) //$NON-NLS-1$
      {
         filePath = "file:///android_asset/Custompage634716" + filePath; //$NON-NLS-1$
         this.webView.loadUrl(filePath);
      }
      else if (savedInstanceState != null)
      {
         webView.restoreState(savedInstanceState);
      }
      else
      {
         this.webView.loadUrl(getString(R.string.Custompage634716_webview_content));
      }

      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);

   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.webview_options_menu, menu);

      // The animation starts here if a page is already loading, because onPageStarted may have run
      // before the menu existed.
      refreshItem = menu.findItem(R.id.refresh);
      if (isLoading)
         startRefreshAnimation();

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
   }

   /**
    * Back moves through the WebView history while there is any; only then does the activity's
    * default back handling run.
    */
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      boolean handled = false;
      if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack()))
      {
         handled = true;
         this.webView.goBack();
      }
      else
      {
         handled = super.onKeyDown(keyCode, event);
      }
      return handled;
   }


   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch (item.getItemId())
      {
         // Reload fires onPageStarted, which starts the refresh animation.
         case R.id.refresh:
            if (webView != null)
            {
               webView.reload();
            }
            handled = true;
            break;

         default:
            handled = super.onOptionsItemSelected(item);
            break;
      }
      return handled;
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Pauses the WebView after the activity and stops cookie syncing until onResume starts it
      // again.
      callWebViewMethod("onPause"); //$NON-NLS-1$

      CookieSyncManager.getInstance().stopSync();
   }


   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
   {
      switch (requestCode)
      {
         // A code-1 reply is consumed only while a prompt is pending; otherwise control falls
         // through to the default case.
         case 1:
         {
            if (pendingGeoCallback != null && pendingGeoOrigin != null)
            {
               // If request is cancelled, the result arrays are empty.
               boolean allPermissionsGranted = false;
               // An empty array, which means the request was cancelled, counts as denied;
               // otherwise every entry must be granted. For example, fine denied and coarse
               // granted gives false.
               if (grantResults.length > 0)
               {
                  allPermissionsGranted = true;
                  for (int result : grantResults)
                  {
                     if (result != PackageManager.PERMISSION_GRANTED)
                        allPermissionsGranted = false;
                  }
               }

               pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);
               // Clearing the fields sends a later code-1 result with nothing pending on to the
               // superclass.
               pendingGeoCallback = null;
               pendingGeoOrigin = null;
               break;
            }
            // no pending geolocation request: falls through to the default handling
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }

      }
   }


   @Override
   protected void onResume()
   {
      super.onResume();

      callWebViewMethod("onResume");

      CookieSyncManager.getInstance().startSync();

   }

   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Saves the WebView history into the same bundle that onCreate restores when no page extra
      // is given.
      webView.saveState(outState);
   }

   protected void onStart()
   {
      super.onStart();

   }

   protected void onStop()
   {
      super.onStop();
   }


   /**
    * onCreate expects this layout to contain webView1 and contentAdLayout, since it casts both
    * lookups and uses them directly.
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.webview_main);
   }


}
