/*
 * Runs the main flashcard screen, showing one page id at a time in a ReviewPageFragment. In random
 * mode randomList is the browsing history, and its last id is the current page; in favourite mode
 * favoriteList is a snapshot of favourite ids walked by favoriteIndex. Buttons and the card's
 * answer callback call showPage, goToPreviousPage, toggleLikeAndShowCard or sharePage, and every
 * showPage also counts towards an interstitial ad. Ads are set up only once consent gathering
 * calls loadAd. The lists, mode and index are kept across recreation through the saved-state
 * bundle.
 */
package com.bravolor.mainmodel;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.ads.AdProvider;
import app.ads.AdProviderFactory;
import ads.InterstitialCallback;
import app.dictionary.DictItem;
import rating.RateDialog;
import app.resources.ColorRes;
import app.resources.AnimatorRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.SlideAnimations;
import app.resources.StringIds;
import review.FlashcardFragment;
import review.ReviewPageFragment;

import com.bravolor.mainmodel.helper.AppDatabaseHelper;
import com.bravolor.mainmodel.helper.AppUtils;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ads.AdConsent;
import app.remoteconfig.RemoteConfigManager;

import logging.Logger;

import analytics.Analytics;

public class SinglePageActivity extends AppCompatActivity implements View.OnClickListener, FlashcardFragment.Listener {

    private TextView countText;

    private ImageView likeButton;
    private ImageView favoriteIcon;

    private FrameLayout fragmentContainer;

    /**
     * Ids of pages shown in random mode, oldest first; the last entry is the current page and
     * goToPreviousPage pops it. It is cleared once it holds every page or more than 500 ids.
     */
    private List randomList;

    /**
     * Stays null until consent allows ads, so each use checks it first.
     */
    AdProvider adProvider;
    LinearLayout adContainer;
    AppDatabaseHelper pageStore;

    /**
     * Favourite ids read when favourite mode starts; later like toggles do not refresh it, and
     * wrong answers remove entries from it.
     */
    private List favoriteList;
    boolean favoriteMode = false;
    /**
     * Position in favoriteList of the current page; -1 means none shown yet, and showPage moves it
     * forward before showing.
     */
    private int favoriteIndex;
    /**
     * True between onResume and onStop.
     */
    boolean resumed;

    /**
     * Armed by the store's missing-table callback; showExitDialog does nothing until it is set.
     */
    private boolean exitPending = false;

    /**
     * Total page count, read from the store on first use; null means it has not been read yet.
     */
    private Integer cachedPageCount = null;

    private void updateFavoriteIconTint() {
        // Does nothing until both views are bound. The active mode gives icon and count a fixed
        // accent colour; the inactive mode clears the icon filter and uses a different fixed text
        // colour.
        if (countText != null && favoriteIcon != null) {
            if (isFavoriteMode()) { // مدل فعال
                favoriteIcon.setColorFilter(Color.parseColor("#ff592b")); // رنگ دلخواه حالت فعال
                countText.setTextColor(Color.parseColor("#ff592b"));
            } else {                    // مدل غیر فعال
                favoriteIcon.clearColorFilter();
                countText.setTextColor(Color.parseColor("#767676"));
            }
        }
    }

    private void enableExitPrompt() {
        exitPending = true;
    }

    /**
     * Only acts once the missing-table callback has armed it. The dialog cannot be cancelled, its
     * one button finishes the activity, and any exception while building or showing it is
     * swallowed.
     */
    private void showExitDialog() {
        if (exitPending) {
            try {
                new AlertDialog.Builder(this)
                        .setMessage(StringIds.exitDialogMessage)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitPending = true;
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Chooses the fragment transition in showPageWithAnimation; NO_ANIMATION has no branch there,
     * so the page is replaced without custom animations.
     */
    private enum AnimationType {
        FLIP_ANIMATION,
        SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT,
        SLIDE_ANIMATION_FROM_LEFT_TO_RIGHT,
        SLIDE_ANIMATION_FROM_RIGHT_TO_UP,
        SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN,
        NO_ANIMATION
    }

    /**
     * Dispatches on the clicked view's id and then logs an analytics event for that button; the
     * favourite button toggles between the two modes.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == IdRes.shareButtonId) {
            sharePage();
            Analytics.log(Analytics.AnalyticsScreen.HOME, Analytics.Action.SHARE, this);
        } else if (view.getId() == IdRes.nextButtonId) {
            showPage(AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
            Analytics.log(Analytics.AnalyticsScreen.HOME, Analytics.Action.NEXT, this);
        } else if (view.getId() == IdRes.likeButtonId) {
            toggleLikeAndShowCard();
            Analytics.log(Analytics.AnalyticsScreen.HOME, Analytics.Action.LIKE, this);
        } else if (view.getId() == IdRes.previousButtonId) {
            goToPreviousPage();
            Analytics.log(Analytics.AnalyticsScreen.HOME, Analytics.Action.PREVIOUS, this);
        } else if (view.getId() == IdRes.favoriteButtonId) {
            if (isFavoriteMode()) {
                leaveFavoriteMode();
            } else {
                enterFavoriteMode();
            }
            Analytics.log(Analytics.AnalyticsScreen.HOME, Analytics.Action.FAVORITE, this);
        }
    }

    private void leaveFavoriteMode() {
        // Leaving favourite mode drops the snapshot and resets the index, then shows a fresh
        // random page; if the mode was already off, only the tint is refreshed.
        if (favoriteMode) { // وضعیت فعلی: حالت ذخیره‌شده‌ها
            // پاک کردن لیست ذخیره‌شده‌ها
            if (favoriteList != null) {
                favoriteList.clear();
            }
            favoriteIndex = 0;
            favoriteMode = false;

            // آپدیت رنگ آیکن‌ها به حالت غیرفعال
            updateFavoriteIconTint();

            // رفرش صفحه اصلی (مثلاً به صفحه اولین فلش‌کارت یا تصادفی)
            showPage(AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
        } else {
            // در غیر اینصورت فقط نشانگر حالت را تغییر بده
            favoriteMode = false;
            updateFavoriteIconTint();
        }
    }


    /**
     * Favorites are loaded newest first (order 0 of the store is f_id descending), and the index
     * starts at -1 so showPage moves to 0.
     */
    private void enterFavoriteMode() {
        // اگر هیچ فلش‌کارتی ذخیره نشده باشد حتی فعال نشود
        int total = pageStore.getFavoriteItemIds(0, 0).size();
        // With no favourites the mode stays off, so showPage never runs on an empty list.
        if (total == 0) {
            favoriteMode = false;
            updateFavoriteIconTint();
            return;                      // هیچ ورود انجام نشود
        }

        favoriteMode = true;
        updateFavoriteIconTint();
        favoriteIndex = -1;
        // The list is read again after the count check, and this copy is what the mode walks
        // through.
        favoriteList = pageStore.getFavoriteItemIds(0, 0);
        showPage(AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
    }

    private boolean isFavoriteMode() {return favoriteMode; }

    private void loadAd(boolean canRequestAds) {
        // Consent gathering passes whether ads may be requested; with false no provider is created
        // and adProvider stays null.
        if (!canRequestAds) {
            return;
        }
        // The remote config key picks which ad provider the factory builds; configuration, banner
        // setup and the listener are applied before the view is added.
        String adProviderString = RemoteConfigManager.getRemoteConfig(this).getString("app_ad_provider");

        adProvider = new AdProviderFactory(adProviderString, this).create();

        adProvider.configure();
        adProvider.initBanner();
        adProvider.setState(new BannerAdListener(this));


        // The view work is posted to the UI thread because it changes the view hierarchy.
        runOnUiThread(this::addAdViewToContainer);

    }

    private void addAdViewToContainer() {
        if (adProvider != null) {
            // The provider's view is added only when it has one, but the banner load is requested
            // either way.
            if (adProvider.getView() != null)
                adContainer.addView(adProvider.getView());
            adProvider.loadBanner();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // picks it up.
        AppUtils.applyTheme(AppUtils.isResourceFlagSet(getApplicationContext()), this);
        super.onCreate(savedInstanceState);

        Logger.log("salamlar");

        setContentView(LayoutRes.singlePageLayout);

        adContainer = findViewById(IdRes.cardContainerId);

        fragmentContainer = findViewById(IdRes.frameContainerId);
        countText = findViewById(IdRes.countTextId);
        favoriteIcon = findViewById(IdRes.favoriteIconId);

        // Set button callbacks.
        likeButton = findViewById(IdRes.likeButtonId);
        View shareButton = findViewById(IdRes.shareButtonId);
        shareButton.setOnClickListener(this);
        View nextButton = findViewById(IdRes.nextButtonId);
        nextButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        View previousButton = findViewById(IdRes.previousButtonId);
        previousButton.setOnClickListener(this);
        findViewById(IdRes.favoriteButtonId).setOnClickListener(this);

        // One helper instance serves the activity; onDestroy closes its database.
        pageStore = AppDatabaseHelper.getInstance(this, null);

        // The exit dialog appears only if the missing-table signal arrives before the list-loaded
        // one, since showExitDialog checks the flag that the first signal sets.
        pageStore.callback = new MainActivity.ExitListener() {

            @Override
            public void onDictionaryTableMissing() {
                enableExitPrompt();
            }

            @Override
            public void onListLoaded() {
                showExitDialog();
            }
        };
        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        window.setStatusBarColor(AppUtils.getActivityPrimaryColor(this));

        // On recreation the fragment manager restores the shown page, so no page is chosen here.
        // Only the lists, mode and index come back from the bundle, and the page count is read
        // again on demand.
        if (savedInstanceState != null) {

            randomList = savedInstanceState.getIntegerArrayList("random_list");

            favoriteMode = savedInstanceState.getBoolean("favorite_mode_enabled");

            favoriteIndex = savedInstanceState.getInt("favorite_index");

            favoriteList = savedInstanceState.getIntegerArrayList("favorite_list");
        } else {
            randomList = new ArrayList();
            // First start shows a random page without animation; its interstitial check cannot
            // show an ad because no provider exists yet.
            showPage(AnimationType.NO_ANIMATION);
        }


        updateCountText();
        updateFavoriteIconTint();
        initRateDialog();

        requestAdConsent();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the store's database when the screen is destroyed.
        AppDatabaseHelper.getInstance(this, null).closeDatabase();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adProvider != null) {
            // A banner that is not currently shown is requested again each time the screen returns
            // to the foreground.
            if (!adProvider.isShown()) {
                adProvider.loadBanner();
            }
        }
        resumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The cast holds because randomList is either created as an ArrayList here or comes back
        // from getIntegerArrayList.
        outState.putIntegerArrayList("random_list", (ArrayList<Integer>) randomList);

        outState.putBoolean("favorite_mode_enabled", favoriteMode);

        outState.putInt("favorite_index", favoriteIndex);

        if (favoriteList != null) {
            // Copied into an ArrayList, which the bundle method requires; with no list the key is
            // left out and the restore yields null.
            outState.putIntegerArrayList("favorite_list", new ArrayList<Integer>(favoriteList));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
    }

    public void showPage(AnimationType animationType) {

        if (isFavoriteMode()) {
            // Math.max keeps a stray index below -1 from skipping entries, so -1 becomes 0, the
            // first favourite. With three favourites, index 2 becomes 3, which is past the end.
            favoriteIndex = Math.max(favoriteIndex, -1) + 1;
            if (favoriteList == null || favoriteIndex >= favoriteList.size()) {
                // Running past the end, or having no list, leaves favourite mode, so the rest of
                // this method continues in random mode.
                leaveFavoriteMode();
            }
        }

        if (!isFavoriteMode()) {
            addRandomIndex();
        }

        showPageWithAnimation(animationType);

        // Every call counts towards the interstitial, whichever mode showed the page.
        maybeShowInterstitial();
    }

    public int getCurrentPageId() {

        int pageId;
        if (isFavoriteMode()) {


            // An index outside the list falls through to the random-mode history below.
            if (favoriteList != null && favoriteList.size() > 0 && favoriteIndex < favoriteList.size() && favoriteIndex > -1) {
                pageId = (Integer) favoriteList.get(favoriteIndex);


                return pageId;

            }
        }

        if (randomList == null || randomList.size() == 0) {
            addRandomIndex();
        }

        // Fallback id 1 when no random id could be stored.
        if (randomList.size() == 0) {
            return 1;
        }

        return (Integer) randomList.get(randomList.size() - 1);

    }

    private void addRandomIndex() {
        if (randomList == null) {
            randomList = new ArrayList();
        }

        // Resets once every page id has been shown, for example 40 entries with 40 pages, or when
        // the history passes 500 entries.
        if (randomList.size() == getPageCount() || randomList.size() > 500) {
            randomList.clear();
        }

        Random random = new Random();


        int counter = 0;

        int min = 1;
        int max = getPageCount();
        int randomIndex;

        // pick a page id in [1, page count] that is not in the list yet
        do {

            // Uniform over [min, max]: with 200 pages nextInt(200) gives 0..199, and adding 1
            // gives 1..200.
            randomIndex = random.nextInt((max - min) + 1) + min;

            // If 500 draws in a row hit used ids, the history is cleared, so the 500th draw is
            // accepted.
            if (++counter == 500) {
                randomList.clear();
            }

        } while (randomList.contains(randomIndex));
        randomList.add(randomIndex);

    }

    private int getPageCount() {
        // Read once, so items added or removed later are not seen until the activity is recreated,
        // unlike updateCountText, which queries every time.
        if (cachedPageCount == null) {
            cachedPageCount = pageStore.getItemCount();
        }
        return cachedPageCount;
    }

    private void initRateDialog() {
        RateDialog.Config rateConfig = new RateDialog.Config(1, 5);
        rateConfig.setCancelable(false);
        RateDialog.init(rateConfig);
        // Each of the three dialog answers is logged to analytics under the rate screen.
        RateDialog.setCallback(new RateDialog.Callback() {

            @Override
            public void onNoClicked() {
                Analytics.log(Analytics.AnalyticsScreen.RATE_THIS_APP, Analytics.Action.NO, SinglePageActivity.this);
            }

            @Override
            public void onYesClicked() {
                Analytics.log(Analytics.AnalyticsScreen.RATE_THIS_APP, Analytics.Action.YES, SinglePageActivity.this);
            }

            @Override
            public void onCancelClicked() {
                Analytics.log(Analytics.AnalyticsScreen.RATE_THIS_APP, Analytics.Action.CANCEL, SinglePageActivity.this);
            }
        });

        // This launch is recorded first; a failure in showIfNeeded is printed and reported to
        // Crashlytics instead of crashing the screen.
        RateDialog.registerLaunch(this);

        //Fire the show
        try {

            RateDialog.showIfNeeded(this);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void requestAdConsent() {
        AdConsent.prepare(this);

        // prepare runs first; gatherConsent later calls loadAd with whether ads may be requested.
        AdConsent.gatherConsent(this, this::loadAd);
    }

    private void toggleLikeAndShowCard() {

        DictItem item = pageStore.getItemById(getCurrentPageId());

        // Default card, used as is when the page id has no stored item; then nothing is toggled,
        // but the card still flips in.
        FlashcardFragment flashcardFragment = FlashcardFragment.newInstance(ColorRes.favoriteAdded);


        if (item != null) {


            // The stored favourite flag before the toggle picks the feedback: 1 means it is being
            // removed, which gives the removed card and an empty heart, while any other value gets
            // the added card and a filled heart.
            if (item.favorite == 1) {
                // removing from favorites

                flashcardFragment = FlashcardFragment.newInstance(ColorRes.favoriteRemoved);
                likeButton.setImageResource(ColorRes.likeEmpty);

            } else {
                // adding to favorites
                flashcardFragment = FlashcardFragment.newInstance(ColorRes.favoriteAdded);
                likeButton.setImageResource(ColorRes.likeFilled);
            }
            pageStore.toggleFavorite(item.id, false);

        }

        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(AnimatorRes.flipEnter, AnimatorRes.flipExit, AnimatorRes.flipPopEnter, AnimatorRes.flipPopExit);
            // Uses the same tag as the page fragment, so the feedback card takes the page's place
            // in the container.
            transaction.replace(fragmentContainer.getId(), flashcardFragment, "flashcard_fragment").commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        updateCountText();


    }



    private void showPageWithAnimation(AnimationType animationType) {
        try {
            // Builds the fragment for getCurrentPageId, so callers must update randomList or
            // favoriteIndex first; a failed commit, such as one after the state has been saved, is
            // only printed.
            ReviewPageFragment pageFragment = ReviewPageFragment.newInstance(getCurrentPageId());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (animationType == AnimationType.FLIP_ANIMATION) {
                transaction.setCustomAnimations(AnimatorRes.flipEnter, AnimatorRes.flipExit, AnimatorRes.flipPopEnter, AnimatorRes.flipPopExit);
            } else if (animationType == AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT)
                transaction.setCustomAnimations(SlideAnimations.slideInRight, SlideAnimations.slideOutLeft);
            else if (animationType == AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN)
                transaction.setCustomAnimations(SlideAnimations.slideInRight, SlideAnimations.slideOutDown);
            else if (animationType == AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_UP)
                transaction.setCustomAnimations(SlideAnimations.slideInRight, SlideAnimations.slideOutUp);
            else if (animationType == AnimationType.SLIDE_ANIMATION_FROM_LEFT_TO_RIGHT)
                transaction.setCustomAnimations(SlideAnimations.slideInLeft, SlideAnimations.slideOutRight);

            transaction.replace(fragmentContainer.getId(), pageFragment, "flashcard_fragment").commit();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even if the transaction failed, so the heart still follows the current page id.
        updateLikeIcon();
    }

    private void goToPreviousPage() {
        if (isFavoriteMode()) {
            // Stepping back past the first favourite, for example from index 0 to -1, resets the
            // index to 0 and shows nothing.
            favoriteIndex--;
            if (favoriteList == null || favoriteList.size() <= 0 || favoriteIndex <= -1 || favoriteIndex >= favoriteList.size()) {
                favoriteIndex = 0;
                return;
            }

        } else {

            // With fewer than two entries there is no earlier page; otherwise dropping the last id
            // makes the one before it current.
            if (randomList == null || randomList.size() < 2) {
                return;
            }


            randomList.remove(randomList.size() - 1);


        }
        // Going back never counts towards the interstitial, unlike showPage.
        showPageWithAnimation(AnimationType.SLIDE_ANIMATION_FROM_LEFT_TO_RIGHT);
    }

    private void resetInterstitialCounters() {
        // Called only after an interstitial succeeds, so both thresholds in maybeShowInterstitial
        // start again from here.
        AppUtils.resetItemCounter(this);
        AppUtils.setInstallTimestamp(this);
    }

    private void sharePage() {
        int pageId = getCurrentPageId();
        DictItem item = pageStore.getItemDetails(pageId, false, false);
        StringBuilder share = new StringBuilder();
        if (item != null) {


            String bodyText = "";

            // The body is gunzipped when isCompressorSupported holds and read as raw bytes
            // otherwise; a failed decompression leaves it empty, while the title and category are
            // still shared.
            if (AppUtils.isCompressorSupported(this)) {
                try {
                    bodyText = Helper.decompressGzip(item.body);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            } else {
                bodyText = new String(item.body);
            }

            share.append(item.title + "<br>");

            // añadir categorias como etiquetas

            if (item.categoryItem != null) {
                share.append(item.categoryItem != null ? item.categoryItem.title + "<br>" : "");
            }

            share.append("<br>" + bodyText);

            // The text is built as HTML with br tags; Html.fromHtml turns them into line breaks
            // and toString drops the markup before sharing.
            Helper.shareTextWithAppLink(Html.fromHtml(share.toString()).toString(), this);

            Analytics.log(Analytics.AnalyticsScreen.MAIN, Analytics.Action.OPEN_VK, this);

        }

    }

    private void maybeShowInterstitial() {
        // The counter is read before it is incremented, so the test uses the count from before
        // this page.
        int requestCount = AppUtils.getItemCounter(this);
        long lastResetTime = AppUtils.getInstallTimestamp(this);
        long currentTimeMilis = System.currentTimeMillis();
        long showCount = RemoteConfigManager.getRemoteConfig(this).getLong("interstitial_count_interval");
        long showTimeInterval = RemoteConfigManager.getRemoteConfig(this).getLong("interstitial_time_interval");
        AppUtils.incrementItemCounter(this);
        // Both limits must be strictly passed. With a count interval of 5 and a time interval of
        // 60000 ms, 6 pages and 90000 ms since the last reset show an ad, but 5 pages do not.
        // Counters reset only when an ad succeeds, so once passed the test stays true on later
        // pages.
        boolean showAd = requestCount > showCount && currentTimeMilis - lastResetTime > showTimeInterval;
        Logger.log("show ad: requestCount: " + requestCount);
        Logger.log("show ad: interval: " + (currentTimeMilis - lastResetTime));
        Logger.log("show ad: showTimeInterval: " + showTimeInterval);
        if (showAd) {
            // Before consent there is no provider, so the counter still grows but no ad is shown.
            if (adProvider != null) {

                adProvider.showInterstitial(new InterstitialCallback() {
                    @Override
                    public void onSuccess() {
                        // ثبت شماره و زمان

                        resetInterstitialCounters();
                    }
                });

            }

        }

    }



    @Override
    public void onAnswered(boolean answeredCorrectly) {

        // Trace with favourites [7, 9, 4] at index 1. A wrong answer removes 9 and steps the index
        // back to 0, so showPage's increment lands on 4, which moved into the freed slot. A
        // correct answer moves on to index 2.
        if (isFavoriteMode()) {
            // اگر پاسخ صحیح نبود از لیست حذف می‌کنیم
            if (!answeredCorrectly && favoriteList != null) {
                // indexOf receives the boxed id and remove receives the int position, so the entry
                // at that position is removed rather than looked up by value.
                int delIndex = favoriteList.indexOf(getCurrentPageId());
                if (delIndex > -1) favoriteList.remove(delIndex);
            }

            // نگه می‌داریم که همان جای‌گاه بعدی را جلو ببریم:
            if (!answeredCorrectly && favoriteIndex >= 0) favoriteIndex--;

            // نمایش برگهٔ بعدی با انیمیشن
            showPage(answeredCorrectly
                    ? AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_UP
                    : AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN);
            return;
        }

        // در غیر حالت ذخیره‌شده‌ها (تصادفی)
        showPage(answeredCorrectly
                ? AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_UP
                : AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN);
    }

    /**
     * راه‌اندازی آیکن قلب
     */
    private void updateLikeIcon() {
        // Skipped when the button is not bound or the current id has no stored item; otherwise the
        // heart matches whether the stored favourite flag is 1.
        if (this.likeButton == null)
            return;

        DictItem item = pageStore.getItemById(getCurrentPageId());
        if (item == null)
            return;

        likeButton.setImageResource(item.favorite == 1 ? ColorRes.likeFilled : ColorRes.likeEmpty);
    }

    private void updateCountText() {
        // Queried on every call rather than taken from cachedPageCount, so it reflects the store
        // at that moment.
        int count = pageStore.getItemCount();


        if (countText != null)
            countText.setText("" + count);

    }


}
