/*
 * Shows the given icon above two answer buttons and reports the choice to the host activity. The
 * icon id travels in the fragment arguments, so it is restored when the system recreates the
 * fragment.
 */
package review;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * The card the Compact reader flips to after a like or unlike: it shows the given icon (favorite
 * added or removed) and asks whether the entry was known. The answer goes to the host activity,
 * which must implement Listener.
 */
public class FlashcardFragment extends Fragment implements View.OnClickListener {

    public interface Listener {
        void onAnswered(boolean answeredCorrectly);
    }

    private int iconRes;

    public static FlashcardFragment newInstance(int iconRes) {
        FlashcardFragment fragment = new FlashcardFragment();
        Bundle args = new Bundle();
        args.putInt("icon_res", iconRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, iconRes stays 0.
        if (getArguments() != null) {
            iconRes = getArguments().getInt("icon_res");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.flashcardLayout, container, false);
        ImageView icon = rootView.findViewById(IdRes.flashcardIcon);
        // 0 keeps whatever image the layout sets.
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
        }
        // Both buttons share this fragment as listener, and onClick tells them apart by view id.
        rootView.findViewById(IdRes.flashcardKnownButton).setOnClickListener(this);
        rootView.findViewById(IdRes.flashcardUnknownButton).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // The known button reports true and any other click (the unknown button) reports false; if
        // the host does not implement Listener, the click is ignored.
        if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).onAnswered(view.getId() == IdRes.flashcardKnownButton);
        }
    }
}
