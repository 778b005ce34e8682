/*
 * Robolectric tests for the shared widgets and dialogs. Each test builds one component on a plain
 * AppCompatActivity and checks what it shows or reports. Dialogs are driven by clicking their
 * buttons, and those not handed back are read from ShadowDialog. Views are measured, laid out or
 * drawn directly. The main looper is idled wherever a result arrives through posted work: dialog
 * dismissal, LiveEventBus delivery, toasts and animations. UgcBadgeStore is a shared singleton, so
 * its counts are reset after every test.
 */
package com.ralrotia.eggplant.commonUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.Dialog.ConfirmDialog;
import com.ralrotia.eggplant.commonUI.Dialog.MessageDialog;
import com.ralrotia.eggplant.commonUI.caseview.CaseView;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.ugc.UgcBadgeStore;
import com.ralrotia.eggplant.uibase.QueryDialog;
import com.ralrotia.eggplant.uibase.IconToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

// The app's shared widgets and dialogs (commonUI, uibase).
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its background ids, which only the real BitmapFactory answers
public class CommonUITest {
    /**
     * A fresh host activity is made in setUp for each test, and every widget and dialog is built
     * on it.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // Set before the activity and any widget exist, so anything that reads the holder during
        // construction finds the application.
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The badge store outlives a single test. Zeroing both counts keeps the badge test's
        // values from leaking into the next test.
        UgcBadgeStore.getInstance().setLikeUnreadCount(0);
        UgcBadgeStore.getInstance().setUnreadCount(0);
    }

    private static void idle() {
        // Runs every task already queued on the main looper. Used where a result is delivered by
        // posting rather than synchronously.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog latestDialog() {
        // Robolectric's record of the most recently shown dialog. Used for pickers and
        // QueryDialog, whose Dialog object the test never holds.
        return ShadowDialog.getLatestDialog();
    }

    // APP-26: the confirm box shows through the dialog stack and answers its OK button once.
    @Test
    public void confirmDialogAnswersOkAndCloses() {
        // Index 0 counts onOk and index 1 counts onCancel, so the asserts prove OK fired once and
        // cancel never fired.
        int[] answers = new int[2];
        ConfirmDialog dialog = new ConfirmDialog(activity, "清除", "内容", "取消", "确定");
        dialog.show(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onOk() {
                answers[0]++;
            }

            @Override
            public void onCancel() {
                answers[1]++;
            }
        });
        assertTrue(dialog.isShowing());
        // The last constructor argument is expected to become the OK button's label.
        assertEquals("确定", ((com.ralrotia.ui.button.UIButton) dialog.findViewById(R.id.room_dialog_confirm_ok_btn)).getText());
        dialog.findViewById(R.id.room_dialog_confirm_ok_btn).performClick();
        // Dismissal is checked only after idling, because closing is not assumed to happen inside
        // performClick.
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, answers[0]);
        assertEquals(0, answers[1]);
    }

    // APP-26: coloured pieces of a message are joined in order, each coloured over its own range.
    @Test
    public void messageDialogColoursEachPiece() {
        boolean[] ok = new boolean[1];
        MessageDialog dialog = new MessageDialog(activity, "提示", "plain", "知道了");
        // The empty green piece adds no text, so only two spans are expected: red ending at 2, and
        // blue starting at 2. The constructor's plain text is not part of the joined content,
        // which reads abcde.
        dialog.addContent("ab", Color.RED).addContent("", Color.GREEN).addContent("cde", Color.BLUE);
        dialog.show(() -> ok[0] = true);
        TextView content = dialog.findViewById(R.id.room_message_dialog_content);
        assertEquals("abcde", content.getText().toString());
        Spanned text = (Spanned) content.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(Color.RED, spans[0].getForegroundColor());
        assertEquals(2, text.getSpanEnd(spans[0]));
        assertEquals(Color.BLUE, spans[1].getForegroundColor());
        assertEquals(2, text.getSpanStart(spans[1]));
        dialog.findViewById(R.id.room_message_dialog_ok_btn).performClick();
        idle();
        assertTrue(ok[0]);
        assertFalse(dialog.isShowing());
    }

    // APP-27: the data picker reports the item the wheel stands on.
    @Test
    public void dataPickerReportsTheChosenItem() {
        String[] chosen = new String[1];
        DataPickerDialog picker = new DataPickerDialog(activity);
        picker.setData(Arrays.asList("正式环境", "测试环境", "开发环境"));
        // Position 2 is the third entry. Confirming without touching the wheel therefore reports
        // that entry and closes the dialog.
        picker.setCurrentPosition(2);
        picker.setListener(new DataPickerDialog.DataPickListener() {
            @Override
            public void onDataSelected(String data) {
                chosen[0] = data;
            }

            @Override
            public void onCancel() {
            }
        });
        picker.show();
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.data_picker_complete).performClick();
        assertEquals("开发环境", chosen[0]);
        assertFalse(dialog.isShowing());
    }

    // APP-27: the height range picker hands on the range that was set, in whole centimetres.
    @Test
    public void heightRangePickerReportsTheRange() {
        int[] range = new int[2];
        HeightRangeDialog picker = new HeightRangeDialog(activity);
        // The range is set in code and confirmed without moving either wheel, so the listener gets
        // back 160 and 175 unchanged.
        picker.setRange(160, 175);
        picker.setListener((min, max) -> {
            range[0] = min;
            range[1] = max;
        });
        picker.show();
        latestDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals(160, range[0]);
        assertEquals(175, range[1]);
    }

    // APP-27: the job picker reports the job the wheel shows; cancel reports no job.
    @Test
    public void jobPickerReportsTheShownJob() {
        String[] job = new String[1];
        int[] cancelled = new int[1];
        JobPickerDialog picker = new JobPickerDialog(activity);
        picker.setListener(new JobPickerDialog.JobPickListener() {
            @Override
            public void onJobSelected(String name) {
                job[0] = name;
            }

            @Override
            public void onCancel() {
                cancelled[0]++;
            }
        });
        picker.show();
        Dialog dialog = latestDialog();
        // No job is chosen in code. The report is compared with whatever the wheel shows, which
        // must not be null, and cancel must not fire.
        com.ralrotia.ui.wheelpicker.widgets.WheelJobsPicker wheel = dialog.findViewById(R.id.job_picker);
        dialog.findViewById(R.id.job_picker_ok).performClick();
        assertNotNull(job[0]);
        assertEquals(wheel.getJobName(), job[0]);
        assertEquals(0, cancelled[0]);
    }

    // APP-28: each query dialog's buttons close that dialog, not the one opened last.
    @Test
    public void queryDialogButtonsCloseTheirOwnDialog() {
        int[] confirmed = new int[1];
        QueryDialog.QueryDialogListener listener = new QueryDialog.QueryDialogListener() {
            @Override
            public void onConfirm() {
                confirmed[0]++;
            }

            @Override
            public void onCancel() {
            }
        };
        // Both dialogs share one listener. The first gets an empty cancel text and is expected to
        // hide its cancel button.
        QueryDialog.show(true, activity, "first", "m1", "好", "", listener);
        Dialog first = latestDialog();
        QueryDialog.show(true, activity, "second", "m2", "好", "取消", listener);
        Dialog second = latestDialog();
        assertEquals(View.GONE, first.findViewById(R.id.query_dialog_cancel).getVisibility());
        // The first dialog's confirm is clicked while the second is the latest shown. Only the
        // first may close, so each dialog must keep its own reference.
        first.findViewById(R.id.query_dialog_confirm).performClick();
        assertEquals(1, confirmed[0]);
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
    }

    // APP-28: the image toast carries its text and the error icon.
    @Test
    public void imageToastShowsTextAndIcon() {
        // The toast appears through posted work, hence the idle before reading the latest toast.
        IconToast.show("上传失败", IconToast.ToastType.ERROR);
        idle();
        View view = ShadowToast.getLatestToast().getView();
        assertEquals("上传失败", ((TextView) view.findViewById(R.id.toast_content_text)).getText().toString());
        assertNotNull(((android.widget.ImageView) view.findViewById(R.id.toast_content_image)).getDrawable());
    }

    // APP-29: chat, post and like badges follow the event bus and the badge store.
    @Test
    public void messageHeaderBadges() {
        MsgNavigationBar bar = new MsgNavigationBar(activity);
        TextView chatNum = bar.findViewById(R.id.tv_chat_red_num);
        View postDot = bar.findViewById(R.id.v_post_red_dot);
        View likeDot = bar.findViewById(R.id.v_like_red_dot);

        // 150 is over the display cap, so the chat count reads 99+. A post count of 2 shows the
        // post dot.
        LiveEventBus.get("msg_chat", Integer.class).post(150);
        LiveEventBus.get("msg_all_post", Integer.class).post(2);
        idle();
        assertEquals("99+", chatNum.getText().toString());
        assertEquals(View.VISIBLE, postDot.getVisibility());
        // A count of 0 hides the chat number as INVISIBLE, not GONE.
        LiveEventBus.get("msg_chat", Integer.class).post(0);
        idle();
        assertEquals(View.INVISIBLE, chatNum.getVisibility());

        // Both counts are set in the store directly. Selecting tab 1 switches the left label and
        // shows the like dot from the non-zero like count.
        UgcBadgeStore.getInstance().setLikeUnreadCount(3);
        UgcBadgeStore.getInstance().setUnreadCount(2);
        bar.setTabSelected(1);
        TextView left = bar.findViewById(R.id.msg_navigation_left_text_view);
        assertEquals("收到的赞", left.getText().toString());
        assertEquals(View.VISIBLE, likeDot.getVisibility());

        // Clearing the like dot zeroes only the like count in the store; the other unread count
        // stays at 2.
        bar.clearLikeRedDot();
        assertEquals(View.INVISIBLE, likeDot.getVisibility());
        assertEquals(0, UgcBadgeStore.getInstance().getLikeUnreadCount());
        assertEquals(2, UgcBadgeStore.getInstance().getUnreadCount());

        // Going back to tab 0 changes the left label and leaves the like dot hidden.
        bar.setTabSelected(0);
        assertEquals("我的好友", left.getText().toString());
        assertEquals(View.INVISIBLE, likeDot.getVisibility());
    }

    // APP-30: the main title bar puts its bold title in place of the plain one and hides the right button.
    @Test
    public void mainNavigationBarUsesItsOwnTitle() {
        MainNavigationBar bar = new MainNavigationBar(activity);
        // The title is expected in the bold main_nav_bar_title view, with the right button gone.
        bar.setTitle("消息");
        TextView title = bar.findViewById(R.id.main_nav_bar_title);
        assertEquals("消息", title.getText().toString());
        assertTrue(title.getPaint().isFakeBoldText());
        assertEquals(View.GONE, bar.findViewById(R.id.nav_bar_right_btn).getVisibility());

        NavigationBar plain = new NavigationBar(activity);
        boolean[] back = new boolean[1];
        // The value returned by setOnBackClickListener is clicked directly. The back flag proves
        // the listener was wired to it.
        plain.setOnBackClickListener(v -> back[0] = true).performClick();
        assertTrue(back[0]);
        assertEquals(View.VISIBLE, plain.findViewById(R.id.nav_bar_back_btn).getVisibility());
    }

    // APP-31: a user without a photo gets the gender default, with the smallest padding on all sides.
    @Test
    public void avatarFallsBackToTheGenderDefault() {
        // Paddings of 8, 4, 6 and 10 px are given. After loading gender 1 with no photo, every
        // side is expected to take the smallest, 4, as the left and bottom checks show, and a
        // background is set.
        IconImageView avatar = new IconImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.paddingLeft, "8px").addAttribute(android.R.attr.paddingTop, "4px")
                .addAttribute(android.R.attr.paddingRight, "6px").addAttribute(android.R.attr.paddingBottom, "10px").build());
        UserInfo female = new UserInfo();
        female.gender = 1;
        avatar.loadAvatar(female);
        assertEquals(4, avatar.getPaddingLeft());
        assertEquals(4, avatar.getPaddingBottom());
        assertNotNull(avatar.getBackground());
    }

    // APP-31: circle, square and polygon shapes are measured square.
    @Test
    public void roundShapesAreMeasuredSquare() {
        // shapeType 2 comes from the attribute set. With an exact 300 by 200 spec, the view
        // measures 200 square, the smaller side.
        ShapeImageView image = new ShapeImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.shapeType, "2").build());
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(200, image.getMeasuredWidth());
        assertEquals(200, image.getMeasuredHeight());
    }

    // APP-31: the round image clips to the circle of its current size, also after a resize.
    @Test
    public void roundImageClipFollowsTheSize() throws Exception {
        RoundImageView image = new RoundImageView(activity);
        Canvas canvas = new Canvas(android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888));
        // Laid out and drawn at 100, then at 40. The private circlePath is read by reflection
        // after the second draw. Bounds 40 wide prove the clip was rebuilt for the new size and
        // not kept from the first.
        image.layout(0, 0, 100, 100);
        image.draw(canvas);
        image.layout(0, 0, 40, 40);
        image.draw(canvas);
        Field field = RoundImageView.class.getDeclaredField("circlePath");
        field.setAccessible(true);
        RectF bounds = new RectF();
        ((Path) field.get(image)).computeBounds(bounds, true);
        assertEquals(40f, bounds.width(), 0.5f);
    }

    // APP-32: the age pill reads "age · location" and takes the gender's colours.
    @Test
    public void sexViewShowsAgeAndLocation() {
        String[] shown = new String[1];
        // The anonymous subclass records the last text passed to setText, so the combined label
        // can be read back.
        SexView view = new SexView(activity) {
            @Override
            public void setText(String text) {
                shown[0] = text;
                super.setText(text);
            }
        };
        UserInfo user = new UserInfo();
        user.setAge(25);
        user.province = "广东";
        user.city = "深圳";
        view.setUserInfo(user);
        // The age comes first, then a middle dot, then province and city joined by one space.
        assertEquals("25 · 广东 深圳", shown[0]);

        // With province and city both empty, only the age is shown, without the separator.
        user.province = "";
        user.city = "";
        view.setUserInfo(user);
        assertEquals("25", shown[0]);
    }

    // APP-32: the age pill keeps the exact size that its layout gives.
    @Test
    public void sexViewKeepsTheLayoutSize() {
        SexView view = new SexView(activity);
        // Exact specs of 72 by 32 are kept as given, unlike ShapeImageView, which squares its
        // size.
        view.measure(View.MeasureSpec.makeMeasureSpec(72, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(32, View.MeasureSpec.EXACTLY));
        assertEquals(72, view.getMeasuredWidth());
        assertEquals(32, view.getMeasuredHeight());
    }

    // APP-32: like and unlike flip the state; the live header shows the text of its mode.
    @Test
    public void likeAndLiveHeaderStates() {
        LikeView like = new LikeView(activity);
        like.setLike(true);
        assertTrue(like.isLiked());
        like.setLike(false);
        assertFalse(like.isLiked());

        LiveHeaderView header = new LiveHeaderView(activity);
        // Mode 1 shows the living text and hides the microphone text. The live flag shows after
        // setLive(true) and is hidden again when the mode goes to 0.
        header.setMode(1);
        assertEquals(View.VISIBLE, header.livingText.getVisibility());
        assertEquals(View.GONE, header.microphoneText.getVisibility());
        header.setLive(true);
        assertEquals(View.VISIBLE, header.liveFlag.getVisibility());
        header.setMode(0);
        assertEquals(View.GONE, header.liveFlag.getVisibility());
    }

    // APP-32: the match tip counts its number up to the rate.
    @Test
    public void matchTipCountsUpToTheRate() {
        MatchTipsView tips = new MatchTipsView(activity);
        // The number animates. Idling the looper for two seconds lets it finish, so the final text
        // is exactly 85.
        tips.animateRate(85);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("85", ((TextView) tips.findViewById(R.id.match_tips_view_rate)).getText().toString());
    }

    // APP-33: picking a tab moves the pager to it.
    @Test
    public void tabLayoutMovesThePager() {
        ViewPager pager = new ViewPager(activity);
        // A minimal two-page adapter, so there is a second item for the tab selection to move to.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View v = new View(container.getContext());
                container.addView(v);
                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        EMTabLayout tabs = new EMTabLayout(activity);
        tabs.addTab("聊天");
        tabs.addTab("动态");
        // Tabs are added before the pager is linked. Selecting the second tab must then move the
        // pager to item 1.
        tabs.setupWithViewPager(pager);
        tabs.getTabLayout().getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
    }

    // APP-33: the case view shows only the parts it is given, and hides again.
    @Test
    public void caseViewShowsGivenParts() {
        CaseView view = new CaseView(activity);
        // A new CaseView starts GONE.
        assertEquals(View.GONE, view.getVisibility());
        view.showLoading();
        assertEquals(View.VISIBLE, view.getLoadingPb().getVisibility());
        // Given an empty second text and -1, the view is expected to show only the title and hide
        // the button, the cover and the loading bar.
        view.showCase("暂无内容", "", -1);
        assertEquals(View.GONE, view.getLoadingPb().getVisibility());
        assertEquals(View.VISIBLE, view.getTitleTv().getVisibility());
        assertEquals(View.GONE, view.getClickBt().getVisibility());
        assertEquals(View.GONE, view.getCoverIv().getVisibility());
        // hide is expected to make the view GONE and remove all its children.
        view.hide();
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(0, view.getChildCount());
    }
}
