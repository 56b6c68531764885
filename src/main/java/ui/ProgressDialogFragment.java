/*
 * Wraps a platform ProgressDialog in a DialogFragment so it can be shown through a fragment
 * manager. The static factories store title and message resource ids, and optionally a progress
 * style and a cancel flag, in the arguments; onCreate reads them back and onCreateDialog builds
 * the dialog from them. The progress, title and message setters act on that dialog, so calls made
 * before onCreateDialog has run are silently ignored. A negative cancel button, added only when
 * cancelable, forwards to the listener given to setCancelListener.
 */
package ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class ProgressDialogFragment extends DialogFragment {
    boolean cancelable;
    int style;
    int titleResId;
    int messageResId;
    DialogInterface.OnClickListener cancelListener;
    /**
     * Null until onCreateDialog runs; every setter checks it first.
     */
    ProgressDialog dialog;

    /**
     * Tries a normal dismiss; if that throws, falls back to removing the fragment with
     * commitAllowingStateLoss, which tolerates an already saved state, and swallows any error from
     * that too. A null context skips the fallback.
     */
    public static void dismissSafely(ProgressDialogFragment progressDialog, FragmentActivity context) {
        try {
            progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (context != null) {
                try{
                    context.getSupportFragmentManager().beginTransaction().remove(progressDialog).commitAllowingStateLoss();

                }catch (Exception e){

                }
            }
        }
    }

    private void dispatchCancel(DialogInterface dialog, int which) {
        if (cancelListener != null) {
            cancelListener.onClick(dialog, which);
        }
    }


    /**
     * Leaves out style and cancelable, so onCreate falls back to a spinner that cannot be
     * cancelled.
     */
    public static ProgressDialogFragment newInstance(int titleResId, int messageResId) {
        Bundle bundle = new Bundle();
        bundle.putInt("title", titleResId);
        bundle.putInt("message", messageResId);

        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static ProgressDialogFragment newInstanceWithStyle(int titleResId, int messageResId, int style, boolean cancelable) {
        Bundle bundle = new Bundle();
        bundle.putInt("title", titleResId);
        bundle.putInt("message", messageResId);
        bundle.putInt("style", style);
        bundle.putBoolean("cancelable", cancelable);

        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static ProgressDialogFragment newInstanceCancelable(int titleResId, int messageResId, boolean cancelable) {
        Bundle bundle = new Bundle();
        bundle.putInt("title", titleResId);
        bundle.putInt("message", messageResId);
        bundle.putBoolean("cancelable", cancelable);

        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setMaxProgress(int value) {
        if (this.dialog == null)
            return;
        this.dialog.setMax(value);
        Log.v("robin", "robin: setMax: " + value);
    }

    public void setCancelListener(DialogInterface.OnClickListener listener) {
        this.cancelListener = listener;
    }

    public void setProgressValue(int value) {
        if (this.dialog == null)
            return;
        this.dialog.setProgress(value);
        this.dialog.onStart();
        Log.v("robin", "robin: setProgress: " + value);

    }

    public void setProgressFormat(String format) {
        if (this.dialog == null)
            return;
        this.dialog.setProgressNumberFormat(format);
    }

    public void setDialogTitle(String title) {
        if (this.dialog != null) {
            this.dialog.setTitle(title);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // Absent keys read as 0 for title and message, STYLE_SPINNER for style and false for
        // cancelable.
        if (getArguments() != null) {
            this.titleResId = getArguments().getInt("title");
            this.messageResId = getArguments().getInt("message");
            this.cancelable = getArguments().getBoolean("cancelable");
            this.style = getArguments().getInt("style", ProgressDialog.STYLE_SPINNER);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        this.dialog = new ProgressDialog(getActivity(), getTheme());
        // A resource id of -1 skips the title or message entirely.
        if (titleResId != -1) dialog.setTitle(getString(titleResId));
        if (messageResId != -1) dialog.setMessage(getString(messageResId));
        // Only STYLE_HORIZONTAL gives a determinate bar, e.g. setMaxProgress(200) then
        // setProgressValue(50) shows it a quarter filled; any other style spins without showing a
        // value.
        dialog.setIndeterminate(this.style != ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgressStyle(this.style);
        dialog.setCancelable(cancelable);

        if (cancelable) {
            // The button label is the platform cancel string; dispatchCancel does nothing when no
            // listener is set.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
                dispatchCancel(dialog, which);
            });
        }
        // A cancel of the dialog only logs here; cancelListener is reached only through the
        // negative button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.v("robin", "robin: onCancel:");
            }
        });
        return dialog;
    }
    public void setMessage(String msg){
        if(this.dialog!=null){
            this.dialog.setMessage(msg);
        }
    }
}
