/*
 * Hosts the game wheel with two player countdowns, ready labels and a blinking frame, and reports
 * wheel and button events through GamePanelCallback. Construction inflates the layout, wires the
 * wheel's result and the start button, and starts a 15-second countdown. When it runs out, players
 * still Preparing become AutoReady and onTimeout fires. startLottery, once per spin, starts
 * blinking, stops the countdown, hides the timers, disables the button and spins the wheel to the
 * index given by setLotteryResultIndex. The wheel's result clears the started flag, stops blinking
 * and passes the index and its label to onSelect. Timer threads push their view work through
 * ThreadUtils.runOnUiThread.
 */
package com.ralrotia.eggplant.room.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.ui.button.UIButton;

import java.util.Timer;
import java.util.TimerTask;

public class GamePanelView extends RelativeLayout {
    private View panelView;
    private TextView leftTimerView;
    private TextView rightTimerView;

    private TextView ggStateView;
    private TextView mmStateView;

    private ImageView bgView;

    private EMLotteryView lotteryView;

    private UIButton startButton;
    private TextView titleView;
    private View lotteryContainer;

    private ImageView giftView;
    private ImageView frameNormal;
    private ImageView frameBlink1;
    private ImageView frameBlink2;

    private ImageView bottomView;
    private ImageView titleImageView;

    private int countdown;
    /**
     * Set by setLotteryResultIndex and read once in startLottery as the sector to land on.
     */
    private int luckResultIndex;
    /**
     * Blink tick count; odd and even values pick which blink frame shows.
     */
    private int blinkTick;
    /**
     * True from startLottery until the wheel reports its result, so a second startLottery during
     * that time does nothing.
     */
    private boolean started;

    private Timer countdownTimer;
    private Timer blinkTimer;

    public PlayerState ggState = PlayerState.Preparing;
    public PlayerState mmState = PlayerState.Preparing;

    /**
     * Passed to the wheel in initViews and used to look up the label sent to onSelect.
     */
    private String[] lotteryItems = {"唱一首歌", "快问快答", "三观测试", "唱一首歌", "快问快答", "三观测试"};

    public enum PlayerState {
        Preparing, Ready, AutoReady
    }

    public GamePanelView(Context context) {
        this(context, null);
    }

    public GamePanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public GamePanelView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initViews(context);

        // The countdown begins as soon as the panel is built, before any callback can be set;
        // onTimeout only fires if one has been set by then.
        startCountdown();
    }

    private void initViews(Context context) {
        setBackgroundColor(getResources().getColor(R.color.transparent));

        //填充
        LayoutInflater.from(context).inflate(R.layout.layout_play_game_view, this);

        panelView = findViewById(R.id.game_panel_view);
        bgView = findViewById(R.id.game_panel_view_bg);
        SafeImageLoader.loadImage(context,R.drawable.game_bg_3x,bgView);

        leftTimerView = findViewById(R.id.game_left_timer);
        rightTimerView = findViewById(R.id.game_right_timer);
        ggStateView = findViewById(R.id.game_gg_state_view);
        mmStateView = findViewById(R.id.game_mm_state_view);

        lotteryView = findViewById(R.id.lottery_rotate_view);
        startButton = findViewById(R.id.play_game_start_btn);
        titleView = findViewById(R.id.game_title_view);
        giftView = findViewById(R.id.many_gift_view);

        SafeImageLoader.loadImage(context,R.drawable.game_bg_gift_3x,giftView);

        bottomView = findViewById(R.id.bottom_holder_view);
        SafeImageLoader.loadImage(context,R.drawable.game_bg_lottory_bottom_3x,bottomView);
        titleImageView = findViewById(R.id.game_panel_view_game_title);
        SafeImageLoader.loadImage(context,R.drawable.game_title_view_3x,titleImageView);

        lotteryContainer = findViewById(R.id.lottery_view_container);
        frameNormal = findViewById(R.id.lottery_view_frame_normal);
        SafeImageLoader.loadImage(context,R.drawable.game_rotate_frame_3x,frameNormal);

        frameBlink1 = findViewById(R.id.lottery_view_frame_blink_1);
        SafeImageLoader.loadImage(context,R.drawable.game_rotate_frame_blick1_3x,frameBlink1);

        frameBlink2 = findViewById(R.id.lottery_view_frame_blink_2);
        SafeImageLoader.loadImage(context,R.drawable.game_rotate_frame_blink2_3x,frameBlink2);

        // Both timers show 15 to match the starting countdown value.
        leftTimerView.setText(String.valueOf(15));
        rightTimerView.setText(String.valueOf(15));
        lotteryView.setItems(lotteryItems);
        lotteryView.setCallback(new EMLotteryView.OnResultListener() {
            @Override
            public void onResult(int index) {
                // Clearing started lets a later startLottery spin again.
                started = false;
                // State 3 is the same one disableStartButton sets.
                startButton.setState(3);
                stopBlinking();
                if(callback != null) {
                    // index is the one given to spinTo, so it must be a valid index into
                    // lotteryItems.
                    callback.onSelect(index,lotteryItems[index]);
                }
            }
        });

        // Pressing start only disables the button and calls onStart; the spin itself happens in
        // startLottery.
        startButton.setOnClickListener(view ->{
            startButton.setState(3);
            if(callback != null) {
                callback.onStart();
            }
        });

        panelView.setOnClickListener(GamePanelView::onPanelClicked);
    }

    /**
     * Replaces only the labels used for onSelect; the wheel keeps the items set in initViews.
     */
    public void setLotteryItems(String[] items) {
        this.lotteryItems = items;
    }

    public void setLotteryResultIndex(int index) {
        this.luckResultIndex = index;
    }

    public void disableStartButton() {
        startButton.setState(3);
    }
    public void setPanelTips(String msg) {
        titleView.setText(msg);
    }

    public void playGiftAnimations() {
        // The gift view slides up from 70% of its own height below its place, over 800 ms after a
        // 200 ms delay; the wheel container follows from a full height below and the bottom view
        // from 60% below.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0.7f, Animation.RELATIVE_TO_SELF, 0f);
        translateAnimation.setDuration(800);
        translateAnimation.setStartOffset(200);
        ElasticOutInterpolator elasticOutInterpolator = new ElasticOutInterpolator(0.3F);
        translateAnimation.setInterpolator(elasticOutInterpolator);
        giftView.startAnimation(translateAnimation);

        TranslateAnimation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        a.setDuration(300);
        a.setStartOffset(100);
        lotteryContainer.startAnimation(a);

        TranslateAnimation b = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0.6f, Animation.RELATIVE_TO_SELF, 0.0f);
        b.setDuration(200);
        b.setStartOffset(100);
        bottomView.startAnimation(b);
    }

    public void startCountdown() {
        countdownTimer = new Timer();
        countdown = 15;
        // First tick after one second, then one per second: the display counts 14 down to 0, and
        // the sixteenth tick takes countdown to -1, which stops the timer and times out about 16
        // seconds after the start.
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadUtils.runOnUiThread(() -> {
                    countdown--;
                    if(countdown >= 0) {
                        rightTimerView.setText(String.valueOf(countdown));
                        leftTimerView.setText(String.valueOf(countdown));
                    }
                    if(countdown < 0) {
                        //自动倒计时已到，双方都按开始啊
                        stopCountdown();
                        autoReadyIfPreparing();

                        if(callback != null) {
                            callback.onTimeout();
                        }
                    }
                });
            }
        }, 1000, 1000);
    }


    public void stopCountdown() {
        if(countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Only Preparing players change; a player already Ready stays Ready.
     */
    public void autoReadyIfPreparing() {
        if(ggState == PlayerState.Preparing) {
            setGGState(PlayerState.AutoReady);
        }

        if(mmState == PlayerState.Preparing) {
            setMMState(PlayerState.AutoReady);
        }
    }

    public void startBlinking() {
        blinkTimer = new Timer();
        blinkTick = 0;
        // Ticks at once and then every 300 ms; blinkTick rises on the timer thread and the swap
        // runs on the UI thread, so tick 1 shows blink frame 1, tick 2 frame 2, and so on.
        blinkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                blinkTick += 1;
                ThreadUtils.runOnUiThread(() -> {
                    toggleBlinkFrame();
                });
            }
        },0,300);

        // The normal frame stays hidden while blinking; stopBlinking restores it.
        frameNormal.setVisibility(View.INVISIBLE);
    }

    private void toggleBlinkFrame() {
        if(blinkTick % 2 == 1) {
            frameBlink1.setVisibility(View.VISIBLE);
            frameBlink2.setVisibility(View.INVISIBLE);
        } else {
            frameBlink1.setVisibility(View.INVISIBLE);
            frameBlink2.setVisibility(View.VISIBLE);
        }
    }


    public void stopBlinking() {
        if(blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }

        frameNormal.setVisibility(View.VISIBLE);
        frameBlink1.setVisibility(View.INVISIBLE);
        frameBlink2.setVisibility(View.INVISIBLE);
    }

    public void startLottery() {
        if(!started) {
            started = true;

            // 开始闪烁
            // 停止倒计时
            // 隐藏左右计时器
            // 禁用按钮
            // 激活转盘
            // 设置双方状态

            startBlinking();
            stopCountdown();

            leftTimerView.setVisibility(View.GONE);
            rightTimerView.setVisibility(View.GONE);
            startButton.setState(3);

            // Uses the index from setLotteryResultIndex, or 0 if it was never called.
            lotteryView.spinTo(luckResultIndex);

            // Whoever has not pressed start is shown as auto-started when the spin begins.
            autoReadyIfPreparing();
            setPanelTips("转盘转转转起来");
        }
    }

    public interface GamePanelCallback {
        void onSelect(int index, String value);
        void onStart();
        void onTimeout();
    }

    private GamePanelCallback callback;
    public void setCallback(GamePanelCallback callback) {
        this.callback = callback;
    }

    /**
     * Ready and AutoReady both count, so this holds once neither side is Preparing.
     */
    public boolean isBothReady() {
        return (ggState == PlayerState.Ready || ggState == PlayerState.AutoReady)
                && (mmState == PlayerState.Ready || mmState == PlayerState.AutoReady);
    }

    private static void onPanelClicked(View view) {
        // Swallows clicks on the panel.
    }

    public void setGGState(PlayerState state) {
        ggState = state;
        // Preparing sets the field but leaves the label and timer as they are.
        switch (state) {
            case Ready:
                ggStateView.setText("已按开始");
                leftTimerView.setVisibility(View.GONE);
                break;
            case AutoReady:
                ggStateView.setText("已自动开始");
                leftTimerView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    public void setMMState(PlayerState state) {
        mmState = state;
        switch (state) {
            case Ready:
                mmStateView.setText("已按开始");
                rightTimerView.setVisibility(View.GONE);
                break;
            case AutoReady:
                mmStateView.setText("已自动开始");
                rightTimerView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Roles 0 and 1 both disable the start button; any other role changes nothing.
     */
    public void setPanelRole(int role) {
        switch (role) {
            case 0:
                disableStartButton();
                break;
            case 1:
                disableStartButton();
                break;
            default:
                break;
        }
    }
}
