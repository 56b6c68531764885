/*
 * Shows the progress of a database update run by AppDatabaseHelper on the splash screen, and tells
 * its LoadingListener when the update ends. AppDatabaseHelper calls the ProgressCallback methods
 * on this fragment. onChunkReady sets the total, onProgressUpdate and onMessage refresh the
 * labels, and onCompleted, onCancelled or onFailure end the run. Labels and progress are kept in
 * static fields, so a newly created view can redraw the current state while
 * AppDatabaseHelper.updateInProgress is set. Completion is also recorded in the static finished
 * flag, which SplashScreenActivity reads in onResume.
 */
package com.bravolor.mainmodel;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;

import resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import analytics.Analytics;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SplashProgressFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SplashProgressFragment extends Fragment implements AppDatabaseHelper.ProgressCallback {
    /**
     * Delay in milliseconds between onCompleted and notifying the listener. It is static, so a
     * value lowered by onCancelled stays lowered for later instances in the same process.
     */
    private static int completionDelay = 1200;
    /**
     * Set by notifyCompleted even when no listener was called, and reset in onCreateView;
     * SplashScreenActivity.onResume moves on when it is true.
     */
    public static boolean finished;
    LinearLayout container,progressLayout;
    TextView titleText,messageText,extraText;
    static TextView percentText,progressText;
    static ProgressBar progressBar;

   /**
    * Last values reported by the callbacks; onCreateView restores the view from them while an
    * update is still running.
    */
   public static int maxProgress;
    public static String message;
    public static long totalBytes;
    public static String totalSizeLabel;
    public static String percentLabel;
    public static String progressLabel;
    public static int progress;
    static Activity hostActivity;

    boolean listenerDetached;

    public static SplashProgressFragment newInstance() {
        return new SplashProgressFragment();
    }
    private void onErrorDialogOk(DialogInterface dialogInterface, int i)
    {
        if(getActivity()==null)
            return;
        getActivity().finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the callback object given to
        // AppDatabaseHelper survives; SplashScreenActivity finds it again by tag and points its
        // listener at the new activity.
        setRetainInstance(true);
    }

    public LoadingListener listener;

    public SplashProgressFragment() {
    }

    private void notifyCompleted()
    {
        if(!listenerDetached && listener!=null)
            listener.onLoadingComplete();
        finished =true;
    }


    @Override
    public void onCancelled() {
        // A cancelled run ends after 50 ms instead of the default 1200 ms, and with no delay under
        // Espresso tests.
        completionDelay = 50;
        if(AppUtils.isEspressoTest())
            completionDelay=0;
        onCompleted();
    }
    @Override
    public void onFailure(int code) {
        // Code 1 selects the no-free-space message and every other code selects the generic error;
        // both cases are logged before the context check.
        int message=0;
        // code 1: not enough free space
        if(code == 1)
        {
            message=StringIds.error_no_free_space;
            Analytics.log(Analytics.AnalyticsScreen.ERROR,"no free space",getContext());
        }else
        {
            message=StringIds.error_unknown;
            Analytics.log(Analytics.AnalyticsScreen.ERROR,"unknown error",getContext());
        }
        if(getContext()==null)
            return;
        // The dialog cannot be cancelled, so the user can only leave through the button, which
        // finishes the activity.
        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onErrorDialogOk(dialog, which))
                .setCancelable(false)
                .show();
    }

    @Override
    public void onChunkReady(long size, int max) {
        progressLayout.setVisibility(View.VISIBLE);
        maxProgress=max;
        totalBytes=size;
        progressBar.setMax(max);
        percentText.setText("0%");


        // The label divides size by 1023. Below 1000 it is shown truncated to two decimals in kb;
        // otherwise it is divided by 1023 again and shown with one decimal in mb. For example,
        // 512000 gives "500.48 kb", and 2000000 gives 1955.03, which becomes "1.9 mb".
        float t = ((float)size)/1023f;
        if(t<1000)
            totalSizeLabel =((int)(t*100)/100f)+" kb";
        else
            totalSizeLabel =((int)(10*(t/1023f))/10f)+" mb";
    }

    @Override
    public void onCompleted() {
        // The no-argument Handler uses the calling thread's Looper, so this must run on a thread
        // that has one; notifyCompleted runs there after completionDelay ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyCompleted();
            }
        },completionDelay);
    }


    public interface LoadingListener
    {
        void onLoadingComplete();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(LayoutRes.fragment_splash_progress, container, false);
        // Per-view state is reset, so finished from an earlier run cannot make
        // SplashScreenActivity move on at onResume.
        hostActivity=getActivity();
        listenerDetached=false;
        finished =false;
        this.container = view.findViewById(IdRes.splash_background);
        progressLayout = view.findViewById(IdRes.progress_layout);
        progressBar = view.findViewById(IdRes.progress_bar);
        titleText = view.findViewById(IdRes.title_text);
        messageText = view.findViewById(IdRes.message_text);
        percentText = view.findViewById(IdRes.percent_text);
        progressText = view.findViewById(IdRes.progress_text);

        extraText = view.findViewById(IdRes.extra_text);
        progressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), DrawableRes.progress_drawable, null));



        this.container.setBackgroundColor(AppUtils.getPrimaryColor(getActivity()));
        Window window = getActivity().getWindow();
        // setStatusBarColor only takes effect with system bar backgrounds drawn and translucent
        // status cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(AppUtils.getActivityPrimaryColor(getActivity()));




        getActivity().getFilesDir();






        long minimumSpace = Long.parseLong(getResources().getString(StringIds.minimum_free_space));
        // Low storage is only logged here; the update still goes ahead.
        if(minimumSpace*3> AppUtils.getAvailableStorageBytes())
        {
            Analytics.log(Analytics.AnalyticsScreen.ERROR,"no free space" ,getContext());
        }
        // While an update is already running, the static values are redrawn instead of starting a
        // second run. Otherwise AppDatabaseHelper.getInstance receives this fragment as its
        // ProgressCallback.
        if(AppDatabaseHelper.updateInProgress)
        {
            progressLayout.setVisibility(View.VISIBLE);
            progressBar.setMax(getMaxProgress());
            messageText.setText(getMessage());
            percentText.setText(getPercentLabel());
            progressText.setText(getProgressLabel());
            progressBar.setProgress(getProgress());
        }
        if(!AppDatabaseHelper.updateInProgress)
            AppDatabaseHelper.getInstance(getActivity(),this);

        return view;
    }


    @Override
    public void onProgressUpdate(long progress, long max) {
        // The "downloaded" text is built from max and formatted the same way as in onChunkReady.
        // progress is used as a whole percent: 42 gives "42%" and bar position 42.
        float sizeDownloaded = ((float)max)/1023f;
        String downloaded ="";
        if(sizeDownloaded<1000)
            downloaded =((int)(sizeDownloaded*100)/100f)+" kb";
        else
            downloaded =((int)(10*(sizeDownloaded/1023f))/10f)+" mb";

        percentLabel = ((int)progress)+"%";
        SplashProgressFragment.progressLabel = downloaded+" / "+ totalSizeLabel;

        SplashProgressFragment.progress =(int)progress;

        percentText.setText(percentLabel);
        progressText.setText(progressLabel);
        progressBar.setProgress((int)progress);

    }

    @Override
    public void onMessage(String message) {
        // The raw string is kept so onCreateView can show it again; it is displayed as HTML.
        SplashProgressFragment.message=message;
        messageText.setText(Html.fromHtml(message));
    }

    public int getProgress() {
        return progress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public String getMessage() {
        return message;
    }

    public String getPercentLabel() {
        return percentLabel;
    }

    public String getProgressLabel() {
        return progressLabel;
    }
}
