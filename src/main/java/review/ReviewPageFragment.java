/*
 * Loads one dictionary entry by the id saved in its arguments when the view is created and fills
 * the title, category and body views from it. The body bytes are decompressed or decoded, then
 * rendered as HTML.
 */
package review;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;

import app.dictionary.DictItem;
import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * One entry of the Compact reader (SinglePageActivity): its title, category and body. The body is
 * gzip-compressed HTML where the dictionary supports the compressor.
 */
public class ReviewPageFragment extends Fragment {
    private int pageId;

    public static ReviewPageFragment newInstance(int pageId) {
        ReviewPageFragment fragment = new ReviewPageFragment();
        Bundle args = new Bundle();
        args.putInt("page_id", pageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // pageId stays 0 when the fragment has no arguments.
            pageId = getArguments().getInt("page_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.reviewPageLayout, container, false);
        TextView titleText = rootView.findViewById(IdRes.reviewPageTitle);
        TextView categoryText = rootView.findViewById(IdRes.reviewPageCategory);
        TextView bodyText = rootView.findViewById(IdRes.reviewPageBody);

        DictItem item = AppDatabaseHelper.getInstance(getContext(), null).getItemDetails(pageId, false, false);
        // When no item is found, the views keep their layout defaults.
        if (item != null) {
            titleText.setText(item.title);
            categoryText.setText(item.categoryItem != null ? item.categoryItem.title : "");
            // GONE rather than an empty text, so a missing category takes no space.
            categoryText.setVisibility(item.categoryItem != null ? View.VISIBLE : View.GONE);
            String body = "";
            if (item.body != null) {
                if (AppUtils.isCompressorSupported(getContext())) {
                    try {
                        // If decompression throws, the trace is printed and the body stays empty,
                        // so an empty page is shown instead of a crash.
                        body = Helper.decompressGzip(item.body);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Uncompressed bodies are decoded with the platform default charset.
                    body = new String(item.body);
                }
            }
            // An empty body renders as empty text.
            bodyText.setText(Html.fromHtml(body));
        }
        return rootView;
    }
}
