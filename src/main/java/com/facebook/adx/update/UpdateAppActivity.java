/*
 * Shows a modal "new version available" screen when the remote config names a newer version than
 * the installed one. The static launcher runs the check on a background thread and opens this
 * activity on the main thread. The check only runs when the caller is this app's launcher
 * activity. The activity's whole content is a nested frame layout: a dimmed backdrop holding a
 * white card with a message and two buttons. The config's force-update flag is read in several
 * places, and it decides whether back presses, backdrop taps and the cancel button dismiss the
 * screen or are blocked, or end the process.
 */
package com.facebook.adx.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.adx.commons.AppConfig;
import com.facebook.adx.commons.DeviceUtils;
import com.facebook.adx.commons.LogUtils;
import com.facebook.adx.commons.ResourceUtils;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class UpdateAppActivity extends Activity {

    private static final String TAG = UpdateAppActivity.class.getSimpleName();

    /**
     * The check emits at most one value and never calls onCompleted. The outcome is a single
     * boolean: true opens the dialog, and false or any error does nothing.
     */
    public static void launchIfMatchCondition(final Activity activity) {
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    AppConfig appConfig = AppConfig.getInstance(activity);
                    String launchActivity = getLaunchActivity(activity);
                    // From any activity other than the launcher, nothing is emitted and the dialog
                    // never opens.
                    if (launchActivity != null && launchActivity.equals(activity.getClass().getName())) {
                        int versionCode = DeviceUtils.getInstance(activity).getVersionCode();
                        // The config version defaults to "1". For example, an installed
                        // versionCode 5 with config "7" emits true and opens the dialog, while
                        // config "5" emits false.
                        int versionAppConfig = Integer.parseInt(appConfig.getString("version", "1"));
                        LogUtils.log(versionCode + " " + versionAppConfig);
                        subscriber.onNext(versionCode < versionAppConfig);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.log(e);
                    // A non-numeric version value or any other failure ends up here, and the empty
                    // error handler swallows it, so no dialog is shown.
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            Intent intent = new Intent(activity, UpdateAppActivity.class);
                            activity.startActivity(intent);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }

    /**
     * Lists launcher activities of every installed app, then returns the first one belonging to
     * this package, or null if it has none.
     */
    private static String getLaunchActivity(Activity activity) {

        PackageManager manager = activity.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> launchables = manager.queryIntentActivities(main, 0);

        // The list is sorted by display label, so if this app has several launcher activities, the
        // one with the alphabetically first label is returned.
        Collections.sort(launchables,
                new ResolveInfo.DisplayNameComparator(manager));

        // Find the activity name
        for (ResolveInfo app : launchables) {
            if (app.activityInfo.packageName.equals(activity.getPackageName())) {
                return app.activityInfo.name;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new LayoutUpdate(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Under a forced update, back presses are swallowed, so the dialog can only be left
        // through its buttons.
        AppConfig appConfig = AppConfig.getInstance(this);
        if (!appConfig.isForceUpdate()) {
            super.onBackPressed();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 for both animations removes the transition when this activity leaves the
        // foreground.
        overridePendingTransition(0, 0);
    }

    /**
     * This view is built with the hosting activity as its context, which is what makes the casts
     * to Activity in its click handlers hold.
     */
    static class LayoutUpdate extends FrameLayout {
        private AppConfig appConfig;

        public LayoutUpdate(Context context) {
            super(context);
            initial();

        }

        private void initial() {
            appConfig = AppConfig.getInstance(getContext());
            // A tap on the dimmed area outside the card dismisses the screen only when the update
            // is optional.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!appConfig.isForceUpdate()) {
                        ((Activity) getContext()).finish();
                    }
                }
            });
            // The colour is translucent black, so the caller's screen shows dimmed behind the
            // card.
            setBackgroundColor(Color.parseColor("#90000000"));
            addView(createUpdateNotifyView());
        }


        private View createUpdateNotifyView() {
            final LinearLayout linearLayout = new LinearLayout(getContext());
            // The card is centred with 32dp side margins and 32dp padding, with half that padding
            // at the bottom to sit the buttons closer to the edge.
            FrameLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            int margin = ResourceUtils.dpToPx(getContext(), 32);
            layoutParams.rightMargin = margin;
            layoutParams.leftMargin = margin;
            layoutParams.gravity = Gravity.CENTER;
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(margin, margin, margin, margin / 2);
            linearLayout.setBackground(createBg());


            TextView textTitle = new TextView(getContext());
            textTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            textTitle.setTypeface(null, Typeface.BOLD);
            textTitle.setTextColor(Color.BLACK);
            textTitle.setText("New version available");
            linearLayout.addView(textTitle);

            TextView textMessage = new TextView(getContext());
            LinearLayout.LayoutParams messageLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            messageLayout.topMargin = ResourceUtils.dpToPx(getContext(), 16);
            textMessage.setLayoutParams(messageLayout);
            textMessage.setTextColor(Color.BLACK);
            textMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textMessage.setText("Please, update app to new version");
            linearLayout.addView(textMessage);

            LinearLayout linearButton = new LinearLayout(getContext());
            LinearLayout.LayoutParams linearButtonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            linearButtonLayoutParams.topMargin = ResourceUtils.dpToPx(getContext(), 8);
            linearButton.setLayoutParams(linearButtonLayoutParams);
            linearButton.setOrientation(LinearLayout.HORIZONTAL);
            // RIGHT gravity packs the two buttons at the end of the row, with cancel before update
            // and 32dp apart.
            linearButton.setGravity(Gravity.RIGHT);
            linearLayout.addView(linearButton);

            Button cancelButton = new Button(getContext());
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            linearParams.rightMargin = ResourceUtils.dpToPx(getContext(), 32);
            cancelButton.setLayoutParams(linearParams);
            cancelButton.setTypeface(null, Typeface.BOLD);
            cancelButton.setTextColor(Color.parseColor("#009688"));
            // The label follows the flag: "FINISH" when the update is forced, otherwise "NO,
            // THANKS".
            cancelButton.setText((appConfig.isForceUpdate() ? "Finish" : "No, Thanks").toUpperCase());
            cancelButton.setBackgroundColor(Color.TRANSPARENT);

            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            linearButton.addView(cancelButton);

            Button updateButton = new Button(getContext());
            updateButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            updateButton.setTextColor(Color.parseColor("#009688"));
            updateButton.setText("Update".toUpperCase());
            updateButton.setTypeface(null, Typeface.BOLD);
            updateButton.setBackgroundColor(Color.TRANSPARENT);

            updateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            linearButton.addView(updateButton);


            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (appConfig.isForceUpdate()) {
                        // Under a forced update, the cancel button ends the whole app process
                        // rather than only this screen.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else {
                        ((Activity) getContext()).finish();
                    }
                }
            });

            updateButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        // The config's update_link is used when set, otherwise the store details
                        // page for this package; the dialog stays open behind the opened page.
                        intent.setData(Uri.parse(appConfig.getString("update_link", "https://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
                        intent.setAction(Intent.ACTION_VIEW);
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        // A failed launch, such as no app able to view the link, is only printed,
                        // and the dialog remains.
                        e.printStackTrace();
                    }
                }
            });

            // Consume clicks on the dialog so they don't reach the dismissing background
            linearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            return linearLayout;
        }


        private Drawable createBg() {
            // A plain white background with 4dp rounded corners.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.WHITE);
            drawable.setCornerRadius(ResourceUtils.dpToPx(getContext(), 4));
            return drawable;
        }
    }
}
