/*
 * Hosts a full-screen browser game inside an activity: launch() starts it with a URL, onCreate
 * turns shortcut names into game API URLs, and GameLayout loads the page in a WebView with device
 * details filled in. While loading, a progress bar fed by a background counter is shown; when a
 * page finishes, the WebView and close button replace it and a remote script is added to the page.
 * If the device is offline or the page load fails, an error panel with a Retry button takes the
 * place of the WebView. Back presses go to the page's own more_game() once a game page is shown,
 * and need a double press to exit otherwise.
 */
package com.facebook.adx.webview;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.adx.commons.AppConfig;
import com.facebook.adx.commons.BitmapUtils;
import com.facebook.adx.commons.Convert;
import com.facebook.adx.commons.DeviceUtils;
import com.facebook.adx.commons.LogUtils;
import com.facebook.adx.commons.NetworkUtils;
import com.facebook.adx.commons.ToolUtils;

/**
 * Activity that owns the shared state (progressBar, webView, closeButton, isPageLoaded) which the
 * inner GameLayout fills in and updates.
 */
public class Playgame extends Activity {

    /**
     * Intent extra key under which launch() passes the target URL and onCreate reads it back.
     */
    public static final String EXTRA_URL = "url";

    private FrameLayout adContainer;
    private ImageView  closeButton;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Counter from 0 to 100 written by the loadProgress worker thread and reset by the runnable it
     * posts to the UI thread.
     */
    private int progress = 0;
    private  Handler progressHandler = new Handler();

    public static  void launch(Context context, String url) {
        if(url.startsWith("http://")) url = url.replace("http://", "https://");

        Intent intent = new Intent(context, Playgame.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_URL, url);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);

        LogUtils.logEvent(context, "GAME", bundle);

        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no URL extra there is nothing to load, so the activity closes at once; finish()
        // copes with webView still being null here.
        String url = getIntent().getStringExtra(EXTRA_URL);
        if(url == null) {
            finish();
            return;
        }
        if(url.equals("menu"))  url = "https://"+ domain +"/api/app2/game/items/menu";
        if(url.startsWith("game-")) url = "https://"+ domain +"/api/app2/game/items/" +url+  "/link";

        // The Android framework requires window features to be requested before setContentView,
        // which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        RelativeLayout rootLayout = new RelativeLayout(this);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));


        // The GameLayout constructor creates progressBar, closeButton and webView and stores them
        // in the activity fields, so it must run before loadGame or any method that uses those
        // fields.
        GameLayout gameLayout = new GameLayout(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        gameLayout.setLayoutParams(params);
        gameLayout.setId(Convert.createIdView());

        gameLayout.loadGame(url);

        rootLayout.addView(gameLayout);
        setContentView(rootLayout);
    }

    /**
     * A worker thread adds 1 to progress every 50 ms, so the bar fills in about 5 seconds. When
     * the UI thread sees 100, it resets the bar and the counter to 0.
     */
    protected void loadProgress(){
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            public void run() {
                while (progress<100) {
                    progress+=1;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The bar is a view, so each update is posted to the main thread through
                    // progressHandler rather than set from the worker thread.
                    progressHandler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(progress);
                            if(progress == 100) {
                                progressBar.setProgress(0);
                                progress =0;
                            }
                        }
                    });
                }
            }
        }).start();
    }

    // Host of the game API, stored encoded
    private String domain = ToolUtils.decode("4da7c03d60ed87c498aae921b4844772a38a34365805189dc27d09df8fbfe46d");
    /**
     * Adds a script element pointing at p-games.js on the game host to the current page's head,
     * through a javascript: URL that runs in the page. Any exception from loadUrl is swallowed.
     */
    private void injectScript(String url) {
        try {
            webView.loadUrl("javascript:(function() {var head = document.getElementsByTagName('head')[0];\n" +
                    "var script = document.createElement('script');\n" +
                    "script.type = 'text/javascript';\n" +
                    "script.src = 'https://"+domain+"/api/app2/game/items/p-games.js';\n" +
                    "head.appendChild(script);})()");
        } catch ( Exception ex) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Child views are removed before the WebView is destroyed, so its resources are released when
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
    }

    /**
     * Fades adContainer to transparent and clears its children when the animation ends; while
     * adContainer is null nothing happens.
     */
    protected void hideAd() {
        if(adContainer != null) {
            adContainer.animate()
                    .translationX(0f)
                    .alpha(0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if(adContainer != null) {
                                adContainer.removeAllViews();
                            }
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        }
    }

    /**
     * The WebView is destroyed after super.finish(), and the fade pair replaces the default exit
     * transition.
     */
    @Override
    public void finish() {
        super.finish();
        if(webView != null) {
            webView.destroy();
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * On a loaded game page, back runs the page's more_game() and the activity stays open.
     * Otherwise the first press shows a toast and arms the flag for 2 seconds: a press at 1.5 s
     * exits, but one at 2.5 s only shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if(isPageLoaded) {
            webView.loadUrl(jsFunction("more_game();"));
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            Toast.makeText(this, "Double press to exit!", Toast.LENGTH_SHORT).show();
            doubleBackToExitPressedOnce = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }
    }

    /**
     * Wraps a snippet in an immediately invoked function inside a javascript: URL, e.g.
     * "more_game();" becomes "javascript:(function() {more_game();})()".
     */
    private String jsFunction(String f) {
        return "javascript:(function() {"+ f +"})()";
    }

    /**
     * Its pending callbacks are cleared whenever the WebView is touched.
     */
    final Handler handler = new Handler();
    /**
     * True only after a non-menu page has finished loading; it is reset by loadGame and by every
     * navigation the WebView allows.
     */
    private Boolean isPageLoaded =  false;
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Frame that swaps its children between a preload layer (progress bar or error panel) and the
     * WebView with the close button on top.
     */
    private class GameLayout extends FrameLayout {

        private Context context ;
        private String url;

        private FrameLayout preload;

        public GameLayout(Context context) {
            super(context);
            this.context = context;
            preload = new FrameLayout(context);
            preload.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));


            // Assigned to the activity field that loadProgress uses, which is why loadProgress is
            // called only after this assignment.
            progressBar = new ProgressBar(context, null,
                    android.R.attr.progressBarStyleHorizontal);
            progressBar.setId(Convert.createIdView());
            LayoutParams progressBarParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    Convert.dpToPx(context, 12));
            progressBarParams.gravity = Gravity.CENTER;
            progressBarParams.rightMargin = Convert.dpToPx(context, 80);
            progressBarParams.leftMargin = Convert.dpToPx(context, 80);
            progressBar.setLayoutParams(progressBarParams);
            progressBar.setProgress(0);
            loadProgress();

            preload.addView(progressBar);

            addView(preload);

            // The embedded Base64 PNG is decoded into the icon for a 30 dp close button placed at
            // the top-left corner.
            Bitmap closeImage = BitmapUtils.bitmapFromBase64("iVBORw0KGgoAAAANSUhEUgAAADwAAAA8CAYAAAA6/NlyAAAAAXNSR0IArs4c6QAAB6pJREFUaAXdmltsFUUYxzktoRUoFcrpDY1Nq2ALVNomFZv0QR4gBHpJSAgJJDxKDI+GtsQXExUk4cGYaKIPvvIA4Q6BB+WBKCnWQulpKFhCIr2JoLS1ttJS///jmcPsntnd2d05zcEv+c7szpn5Zn47s9/cNrIgfbIQpldA86FLE5qDkPFUykxCpxFOJPQJwseJeARmJWLW3AICrYKWQJdDg9qfQ94/oMPQQSgfiBEJWiF74QWIeB0ahZqyKcog/EPoL9BHIjJoGLZyK1HwGii77nwIu3o/9PeghQUFzkWBa6GlQQsOmW8I+WPQKb92ggAXoZBaqHA8fss0lZ4O72foqB+D2X4SI20FdAM0y2e+dCRnHeggZ6F0cFqiC8x0BCVwpgkd5RIoHRsdnKvoAHOoeRvKrpypsgwVowNl92aLO4oXMP8nLMfUTJeXUEGOFhy3HVvaC5jdOJNbFtWzCKGpI5ZY6cYNuALpqC+asHs7OjInYLYqW9dRsrOzI3v37l21evXqJbFYjPPgtMvOnTuLa2tr81ne3Jxjr2U96Mg4J/+LN7KoxmFOKt6FOo6zu3btKj569Oj7xcXFVc+ePZu9d+/ejzt27Pi6t7d3UjZu6rquri7v2LFj75WVldVHIpGskZGRW/v37//q1KlTv7mUwXH6e6hlcqICrkMixxlUQUHBQoB9BNj1cmFDQ0PdW7duPdLT05PyVOV0fq83bty4DGBtRUVFlvIGBwe7KisrPx4fH3fzypyRdcll2icQdO2OsMzY1NRUVFhYWCUb4XVpaWnNxYsXD9TU1HApaEQSsO12WBrnA9+yZQvr6yZksaSxA3Mh4CpjY2NP8f6wu6QIoc+fP9/GLpjyp88ICXadKivqMDs5OenWuiKbhUkG5pPwXPWcPn36Id9ZYc0elpSUvHX27NkDYaC9YFnm3bt3r166dOmRvXzFPZmSrSwDaw1Bs7Ozc3v27PlmdHT0lsJ4PIrQ586da6uvr/fd0g0NDfl4ZzvQjZUtywKGh4dv7t69+1vWxakOtvgkmwDm9JGuXEs6OzvHm5ubDwO61ykD3rFq9IZ2P9CEPXnyJN9ZLj2VQtht27Z91t3dPaFMoI4kGxmTqx6uOlQem2mUQujW1lYv6PVnzpzRghawcIimYVl/spExCcw9KN9y7dq1MS9oelgv6MbGRrZshxcsRogjPltWZoozsktzghF4ceADuoPOSK4Brwl74sSJg6qhTqRlNyZsV1fXuIgLEJJxIYHpxXx1Z3thmtDr4IzaZWgBG41GK+02xb0hWJoj4wr+vAF9ExpadIYTOLoYZmSf5OTkZKGrfwhYx7INwgq22wSugb4iYsKGutBZkHlqWRnpAYEboS/LsWGvdaDdykhDy4ri/uQ7HB+fRIyJUOeddionjbAsMkd4aafyA8cTGpOTQ26TE7txwnJSEdIb283K93Ev7bjulVMGuebkBA7qU65fvfJjeXlj8+bNh0KMs15F8P84sE7C/00admnlUs8EIefRWCMftG8WqGxjabnh8uXLHSbX04pyZtIGTE+NcdZ11WOvEFdZptbTdtuJ+ziwsbNXUUiYYcnEelrUQxFOs4X9LLMUNqxROrDc/4LetOZ8fpdG6AmjwLqwmzZtOoz9qENu3jtN0HHgJ8+fbfArXVjubPb39//NLd2WlpbD8wz9hC38GKq7VaJ8In5g5W1cjtPzCE3Gx8JLa5+v2omDwgo7hN6+fbtWS4ccssgY99Ise1hUwE8YFlaUxamkTktjY/BAdXU1z4KDSJyRLUxxPWL8L4n11xSssKrTvTk5wUSmLQA0uzMZk3taHIt5gq4lnEFx98JtKzXI0YsfaJ/dm2zx+QbXw0IKcNEgbpxC7FREcHr3QUVFBdfRSgkCKxviA+UWr9uU9M6dO99VVVV9rrk3/QPsxzftRZdmeYygx3YVbKYV4hSPXwUoJSwsjeq0dHl5+TsYy9lIXkKm5AmFDMyM/V65c3Nzs3lkqUpnAlbY9YJGHbIXL17sdL4tzDC0MNkrzi/ceMToKPCUo5gspJw4mIQVhbtBo7yeCxcuePkdspApKaonxPHqNaj9YcQzTU1Nzd2/fz+GLdZX8YSX4x2aHhgYuIph5Qt5UpEsIeQFzoH/uXLlynVMR6N5eXlRnhoi7sa+ffu+7OvrczuL5rK3E2pZ/spOS64aP3molyPs1/zkAaf+RTiynEGrW56iPa2pe2wZRRctWpR1/PjxUQ2bhE1J5wRMezxxSzn45h8vgPShjgOqeqq6tEjHrs1ZTcrxiEiQoeED1IvASnEDZgY6hZVQfvv0IggbqQvquBjyAmZGvgc8f8p0aMJehz6FOooXMDPyOwrOQwmcqd2b3Zgt6wqL/xfoADMdW5qf8xFe+0sBpJ0P4ftKdezGciV0gUUedhvukHDYUo7TIuE8hBxff4L+6qcst2HJzQ6/1lsLdf2my81AyP84g4pBLV/Z6dgMCixs04OvgXp+7iQyhAy5EODcOPBEJyywqD/BK6B8v03ZFLb5bnJ45EQiMKgwZrpyPHrl1zIl0OXQoPYJSX/BbRmOENNQIxK0QjqF81SSXT0fujShfCCMp1LoeKgEmkgonSK7rmXSj3sj8i9eP1U9PnTD/wAAAABJRU5ErkJggg==");
            closeButton = new ImageView(context);
            FrameLayout.LayoutParams params = new LayoutParams(Convert.dpToPx(context, 30), Convert.dpToPx(context, 30));
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.rightMargin = Convert.dpToPx(context, 5);
            params.topMargin = Convert.dpToPx(context, 5);

            closeButton.setImageBitmap(closeImage);
            closeButton.setLayoutParams(params);
            // Sends the click through onBackPressed, so the close button acts the same as the
            // hardware back key.
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            // The WebView is not added to the layout here; it loads while detached and
            // onPageFinished attaches it.
            webView = new WebView(getContext());

            WebSettings ws = webView.getSettings();
            ws.setJavaScriptEnabled(true);
            ws.setAllowContentAccess(true);
            ws.setDatabaseEnabled(true);
            ws.setDomStorageEnabled(true);

            webView.setWebChromeClient(new WebChromeClient() {

            });
            // Page scripts can reach the WebViewJavaScriptInterface instance as window.app; only
            // its @JavascriptInterface methods can be called from the page.
            webView.addJavascriptInterface(new WebViewJavaScriptInterface(context), "app");

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                        if(url.startsWith("http://")) return true;
                        if(url.endsWith("close_game")) {
                            onBackPressed();
                            return true;
                        }
                        if(url.endsWith("exit_game")) {
                            finish();
                            return true;
                        }

                        isPageLoaded = false;
                        return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // A page that failed keeps the error screen that error() put up
                    if(webView.getVisibility() == GONE) return;
                    // The menu page counts as not loaded, so back on the menu uses the
                    // double-press exit instead of calling more_game().
                    if(url.contains("game/items/menu")) isPageLoaded = false;
                    else  isPageLoaded = true;
                    if(preload != null) preload.removeAllViews();
                    if(preload != null) preload.setVisibility(GONE);

                    closeButton.setVisibility(GONE);
                    // Re-adding the WebView first and the close button second keeps the button
                    // drawn above the page.
                    removeAllViews();
                    addView(webView);
                    addView(closeButton);

                    // The script is added again after each finished page, because a new document
                    // does not keep script elements from the previous one.
                    injectScript(url);
                    webView.setVisibility(VISIBLE);
                    if(progressBar != null) progressBar.setVisibility(GONE);

                }
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Shows the error panel and hides the WebView, which makes the following
                    // onPageFinished return early.
                    error();
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            });

            // A touch down hides the close button and any ad and drops pending handler callbacks.
            // Returning false leaves the event to the WebView, so the game still gets the touch.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        closeButton.setVisibility(GONE);
                        hideAd();
                        handler.removeCallbacksAndMessages(null);
                    }
                    return false;
                }
            });
            webView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(closeButton);
        }

        /**
         * Fills the {placeholders} with device values, e.g. {build_model} becomes
         * DeviceUtils.getModel(). {device_rooted} is replaced with "1" only on rooted devices and
         * otherwise stays in the URL. If one lookup throws, the replacements already made are kept
         * and the rest are skipped.
         */
        public void loadGame(String url) {
            if(url.contains("game/items/menu")) hideAd();

            isPageLoaded = false;
            try {
                DeviceUtils deviceUtils = DeviceUtils.getInstance(context);
                url = url.replace("{app_id}", AppConfig.getInstance(getContext()).getAppId());
                url = url.replace("{build_version_sdk_int}", Integer.toString(Build.VERSION.SDK_INT));
                url = url.replace("{build_manufacturer}", DeviceUtils.getManufacturer());
                url = url.replace("{build_model}", DeviceUtils.getModel());
                url = url.replace("{device_d}", deviceUtils.getDeviceId());
                url = url.replace("{advertising_id}", deviceUtils.getAdvertisingId());
                url = url.replace("{screen_size}", deviceUtils.getDisplayResolution());
                if (DeviceUtils.isDeviceRooted()) url = url.replace("{device_rooted}", "1");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Stored so the Retry button can reload the same URL with its placeholders already
            // filled.
            this.url = url;
            // When offline, the error panel is shown straight away and no load is started.
            if(!NetworkUtils.isOnline(context)) error();
            else{
                loadProgress();
                webView.loadUrl(url);
            }
        }

        /**
         * Builds a centred message and Retry button inside preload, then makes preload the only
         * child, which detaches the WebView.
         */
        protected void error() {

            webView.setVisibility(GONE);
            preload.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            FrameLayout.LayoutParams rootParams =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            rootParams.gravity = Gravity.CENTER;
            root.setLayoutParams(rootParams);

            TextView messageError =  new TextView(context);
            LinearLayout.LayoutParams messageParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            messageParams.gravity = Gravity.CENTER_HORIZONTAL;
            messageError.setLayoutParams(messageParams);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                messageError.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
            messageError.setText("Unable to load data, please check the connection and try again.");
            messageError.setPadding(Convert.dpToPx(context, 20),Convert.dpToPx(context, 20),0,Convert.dpToPx(context, 20));
            root.addView(messageError);

            Button retry = new Button(context);
            LinearLayout.LayoutParams retryParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            retryParams.gravity = Gravity.CENTER_HORIZONTAL;
            retry.setLayoutParams(retryParams);
            retry.setText("Retry");
            // Retry clears the panel and reloads the stored URL without checking the network
            // again. Because the WebView is made visible here, onPageFinished gets past its early
            // return and attaches it; if the load fails again, onReceivedError builds a new panel.
            retry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick (View v){
                if (preload != null) preload.removeAllViews();
                preload.setVisibility(GONE);
                webView.loadUrl(url);
                webView.setVisibility(VISIBLE);
            }
        });
        root.addView(retry);
        preload.addView(root);

        removeAllViews();
        addView(preload);
    }
}

    /**
     * Object exposed to page scripts under the name "app".
     */
    public class WebViewJavaScriptInterface{

        private Context context;

        public WebViewJavaScriptInterface(Context context){
            this.context = context;
        }

        /**
         * lengthLong selects Toast.LENGTH_LONG, and false selects LENGTH_SHORT.
         */
        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong){
            Toast.makeText(context, message, (lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
        }

    }
}
