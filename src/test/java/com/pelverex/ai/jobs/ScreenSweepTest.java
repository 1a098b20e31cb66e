/*
 * Opens many screens under Robolectric and checks their view trees for two faults. One is a
 * visible control that shows no word. The other is a control whose middle lies outside the area a
 * tap can reach. opens builds each screen in turn and runs controlsWithoutWord and
 * imagesWithoutWord into one list of names. It runs unreachable into a second list, tagging every
 * name with the screen's class. It asserts only after all screens have been built, so one failure
 * lists every offender. All bounds are taken in window coordinates, so a control's rectangle, a
 * text's middle and a scrolling view's content compare in one space.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.pelverex.ai.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The screens of the layout sweep open without a crash, and each control they show carries a word
 * (a text, a hint, or a word shown over an image) and lies where a tap reaches it.
 */
public class ScreenSweepTest extends JobTest {

    /**
     * Any clickable view counts as a control, so a clickable TextView or layout counts as well as
     * the widget types.
     */
    private static boolean control(View view) {
        return view instanceof Button || view instanceof CompoundButton || view instanceof EditText || view.isClickable();
    }

    /** The visible controls of a screen that show no word, by id name. */
    static List<String> controlsWithoutWord(View view, List<String> out) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return out;
        // A non-clickable group is only a container, so its children are checked. A clickable
        // group is judged as one control, and its children are not checked on their own.
        if (view instanceof ViewGroup && !view.isClickable()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                controlsWithoutWord(((ViewGroup) view).getChildAt(i), out);
            }
            return out;
        }
        boolean control = control(view);
        boolean word;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A text counts as a word if it or its hint is non-empty. An empty EditText with a
            // hint passes.
            word = text.getText().length() > 0 || (text.getHint() != null && text.getHint().length() > 0);
        } else {
            // Every ImageView passes here. Clickable images get the stricter check in
            // imagesWithoutWord, which wants a text drawn over them.
            word = view instanceof ImageView || view.getContentDescription() != null
                    || (view instanceof ViewGroup && hasText((ViewGroup) view));
        }
        if (control && !word) {
            // Views without an id are named by toString; others are named by their resource entry
            // name.
            out.add(view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId()));
        }
        return out;
    }

    /**
     * The visible clickable images of a screen that show no word over them, by id name; a pager's
     * pictures (the shop's banner) and the action bar's overflow button show art of their own.
     */
    static List<String> imagesWithoutWord(View view, View screen, List<String> out) {
        // A ViewPager2 is skipped with its subtree, so the pictures it pages are never checked.
        if (view.getVisibility() != View.VISIBLE || view instanceof ViewPager2) return out;
        // The text may come from anywhere on the screen: wordWithin searches from the screen's
        // root for a shown text whose middle falls inside the image.
        if (view instanceof ImageView && view.isClickable() && !(view instanceof ActionMenuView.ActionMenuChildView)
                && !wordWithin(screen, bounds(view))) {
            out.add(view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imagesWithoutWord(((ViewGroup) view).getChildAt(i), screen, out);
            }
        }
        return out;
    }

    /** Whether a shown text has its middle inside the given bounds. */
    private static boolean wordWithin(View view, Rect control) {
        // isShown is false if this view or any ancestor is not visible, so hidden labels never
        // count.
        if (!view.isShown()) return false;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && control.contains(bounds(view).centerX(), bounds(view).centerY())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (wordWithin(((ViewGroup) view).getChildAt(i), control)) return true;
        }
        return false;
    }

    /**
     * The shown controls a tap can't reach, by id name: no size, or the middle outside the window; in
     * a scrolling view that is itself in reach, inside its scrolled content is enough.
     */
    static List<String> unreachable(View view, Rect reach, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        Rect at = bounds(view);
        // An empty rectangle, such as a zero-width button, fails even when its corner is inside
        // the reach.
        if (control(view) && (at.isEmpty() || !reach.contains(at.centerX(), at.centerY()))) {
            out.add(view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId()));
        }
        if (!(view instanceof ViewGroup)) return out;
        ViewGroup group = (ViewGroup) view;
        // Only these scrolling and paging types widen the reach; for other groups the parent's
        // reach is passed on unchanged.
        if (view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof NestedScrollView
                || view instanceof RecyclerView || view instanceof AbsListView || view instanceof ViewPager) {
            // A scrolling view out of reach gets an empty reach, which makes every control inside
            // it fail. One in reach gets its own bounds joined with its children's. A ScrollView
            // at 0..800 with content spanning 0..2000 gives reach 0..2000, so a button centred at
            // 1500 passes.
            reach = Rect.intersects(at, reach) ? at : new Rect();
            // The loop stops at once for an empty reach, so the empty rectangle is never grown.
            for (int i = 0; !reach.isEmpty() && i < group.getChildCount(); i++) reach.union(bounds(group.getChildAt(i)));
        }
        for (int i = 0; i < group.getChildCount(); i++) unreachable(group.getChildAt(i), reach, out);
        return out;
    }

    private static Rect bounds(View view) {
        // getLocationInWindow fills the view's left and top in window coordinates; width and
        // height then give the rectangle.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * Depth-first search for any non-empty TextView below the group, at any depth.
     */
    private static boolean hasText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().length() > 0) return true;
            if (child instanceof ViewGroup && hasText((ViewGroup) child)) return true;
        }
        return false;
    }

    /** A clickable image needs a word shown over it too. */
    @SafeVarargs
    private final void opens(Class<? extends Activity>... screens) {
        // The launcher is opened first; each screen is then built on top of it.
        launcher();
        List<String> bare = new ArrayList<>();
        List<String> unreached = new ArrayList<>();
        for (Class<? extends Activity> screen : screens) {
            // setup runs the activity through creation to resume and makes it visible, so the
            // views have their sizes and positions.
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // Runs work posted during setup before the tree is read.
            idle();
            List<String> ids = controlsWithoutWord(activity.getWindow().getDecorView(), new ArrayList<>());
            // Image findings are appended to the same list as the word findings.
            imagesWithoutWord(activity.getWindow().getDecorView(), activity.getWindow().getDecorView(), ids);
            for (String id : ids) {
                bare.add(screen.getSimpleName() + "." + id);
            }
            // The window's decor view bounds are the first reach for the whole tree.
            for (String id : unreachable(activity.getWindow().getDecorView(), bounds(activity.getWindow().getDecorView()), new ArrayList<>())) {
                unreached.add(screen.getSimpleName() + "." + id);
            }
        }
        // Comparing against an empty list puts every offending name in the failure message.
        assertEquals("controls without a word", new ArrayList<String>(), bare);
        assertEquals("controls out of a tap's reach", new ArrayList<String>(), unreached);
    }

    @Test
    public void accountAndShopScreens() {
        opens(AboutUsActivity.class, LoginActivity.class, RegisterActivity.class, ChangingPasswordActivity.class,
                WeChatBindPhoneActivity.class, MyInfoActivity.class, AddressActivity.class, AddAddressActivity.class,
                MapLocationActivity.class, AIShopActivity.class, ProductDetailActivity.class, CheckoutActivity.class,
                OrderSuccessActivity.class, OrderDetailActivity.class, WaitPayActivity.class, WaitPayOrderActivity.class,
                WaitShipActivity.class, WaitReceiveActivity.class, WaitReviewActivity.class, WriteReviewActivity.class,
                AfterSaleActivity.class, RefundApplyActivity.class, RefundDetailActivity.class, ExpressTrackActivity.class,
                CustomerServiceActivity.class, QuickCustomerServiceActivity.class);
    }

    @Test
    public void healthAndDeviceScreens() {
        opens(AiDiagnosisActivity.class, AiAdviceDetailActivity.class, BloodPressureActivity.class,
                BloodPressureMelnovelActivity.class, BloodSugarActivity.class, BloodLipidActivity.class,
                KetoneUricAcidActivity.class, UrineAnalyzerActivity.class, HealthDetectorActivity.class,
                BucketActivity.class, EyeMassagerActivity.class, ScreenEarphoneActivity.class, RecorderActivity.class,
                MainActivity.class, AlbumActivity.class, ImageRecognitionActivity.class, VideoRecordActivity.class,
                DeviceSelectActivity.class, RecorderControlActivity.class, com.kangyun.camera.ui.activity.KangYunUI.class,
                com.kangyun.camera.ui.activity.UseTutorialsActivity.class);
    }

    @Test
    public void voiceAiAndSocialScreens() {
        opens(VoiceWakeWordActivity.class, VoiceTrainingActivity.class, VoiceCommandActivity.class,
                CombinedResultActivity.class, SimultaneousSummaryActivity.class, RobotHomeActivity.class,
                RobotCreateActivity.class, RobotChatActivity.class, RobotMemoryActivity.class, RobotSettingsActivity.class,
                YueyueChatActivity.class, MusicCreationActivity.class, AddFriendActivity.class, FriendListActivity.class,
                MatchesActivity.class, PostComposeActivity.class, PostDetailActivity.class, ConversationListActivity.class,
                SpeakDoubleActivity.class);
    }

    /**
     * The speech SDK class is replaced by TranslationTest's shadow. That package is instrumented
     * so the shadow applies while these screens are built.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = TranslationTest.ShadowSpeechConfig.class,
            instrumentedPackages = "com.microsoft.cognitiveservices.speech")
    public void connectTranslationMessageAndManualScreens() {
        opens(ConnectDeviceActivity.class, DialogueTranslationActivity.class, PhotoTranslateActivity.class,
                MessageCenterActivity.class, MessageDetailActivity.class, UserProfileActivity.class,
                OpenSourceLicensesActivity.class, InstructionListActivity.class, ManualDetailActivity.class,
                VocabularyPracticeActivity.class, MusicCreationActivity.class, YueyueChatActivity.class,
                VoiceWakeWordActivity.class, SimultaneousSummaryActivity.class, SpeakDoubleActivity.class,
                EyeMassagerActivity.class, ImageRecognitionActivity.class, AlbumActivity.class, AiDiagnosisActivity.class,
                CustomerServiceActivity.class, VoiceCommandActivity.class, ConversationListActivity.class,
                AboutUsActivity.class, MyInfoActivity.class, ScreenEarphoneActivity.class);
    }
}
