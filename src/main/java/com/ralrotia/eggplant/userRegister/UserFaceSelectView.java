/*
 * Builds the avatar-and-nickname screen, used either during registration or from the user's own
 * profile as chosen by setOpenFrom. setOpenFrom is the call that fills the nickname and avatar,
 * sets the confirm button and, for registration with verification enabled, plays a clip picked by
 * RegisterSession state in the VideoView; data given to applyProfile beforehand is what it falls
 * back on. The nickname passes through a blank filter and an 18-unit length filter, and each edit
 * recomputes the confirm button. Picking an avatar, submitting the nickname, going back and avatar
 * changes go out through FaceSelectCallback, while the host reports results through
 * setAvatarBitmap, setAvatarUrl and onAuditResult, which share the avatarUrl and avatarUploaded
 * fields.
 */
package com.ralrotia.eggplant.userRegister;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.common.base.Strings;
import com.ralrotia.commonutils.NetworkUtils;
import com.ralrotia.commonutils.image.ImageUtil;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.userRegister.register.RegisterSession;
import com.ralrotia.ui.AppToast;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.imageview.UIImageView;

import bellenor.FcgiGw;

public class UserFaceSelectView extends LinearLayout {

    public enum OpenFrom {
        USER_REGISTER,
        MINE,
    }

    private UIImageView avatarView;
    /**
     * Avatar chosen in this session rather than the stored profile one; any non-empty value counts
     * as an avatar change in updateNextButtonState and is the fallback image in loadAvatar.
     */
    public String avatarUrl;
    /**
     * Fallback nickname used by fillNickname when the profile has none.
     */
    public String defaultNick;
    private EditText nickInput;
    private TextView titleView;
    private Button    backButton;
    private TextView  tipsView;
    private UIButton confirmButton;
    private UIButton  changeNicknameButton;
    private FaceSelectCallback callback;
    /**
     * True from setAvatarBitmap until onAuditResult; while set, tapping the avatar shows a toast
     * instead of asking for the picker.
     */
    private boolean avatarUploaded;


    /**
     * Null until setOpenFrom is called, and updateNextButtonState treats null like MINE.
     */
    private OpenFrom    openFrom;

    public UserFaceSelectView(Context context) {
        super(context);
        initView(context);
    }

    public UserFaceSelectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void setCallback(FaceSelectCallback faceSelectCallback) {
        callback = faceSelectCallback;
    }

    private VideoView videoView;
    /**
     * Set by pauseVideo; resumeVideo acts only while it is true, and the seek-complete listener
     * clears it after restarting playback.
     */
    private boolean videoPaused;

    private void initView(final Context context) {

        LayoutInflater.from(context).inflate(R.layout.user_face_view, this);

        titleView = findViewById(R.id.user_face_view_title);
        backButton = findViewById(R.id.user_face_view_back);
        avatarView = findViewById(R.id.user_face_view_image);
        tipsView = findViewById(R.id.bottom_tips);
        confirmButton = findViewById(R.id.user_face_view_confirm);
        nickInput = findViewById(R.id.user_face_view_nick);
        changeNicknameButton = findViewById(R.id.user_register_change_nickname);
        videoView = findViewById(R.id.video_view);

        backButton.setOnClickListener(v -> onBackClicked(v));
        avatarView.setOnClickListener(v -> onAvatarClicked(context, v));
        avatarView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_default_image));

        InputFilter lengthFilter = getLengthInputFilter();
        InputFilter blankFilter = getBlankInputFilter();
        // Filters run in array order, so blanks are handled before the length is counted.
        nickInput.setFilters(new InputFilter[] {
                blankFilter,
                lengthFilter,
        });

        nickInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNickname();
            }
        });

        changeNicknameButton.setOnClickListener(v -> onChangeNicknameClicked(v));
    }

    private void onBackClicked(View v) {
        notifyBack();
    }

    private void onAvatarClicked(Context context, View v) {
        openAvatarPicker(context);
    }

    private void onChangeNicknameClicked(View v) {
        restoreNickname();
    }


    /**
     * Covers the paused video with white; the cover turns transparent again only when the player
     * reports that rendering has started.
     */
    public void pauseVideo() {
        if (null != videoView) {
            videoView.pause();
            videoView.setBackground(new ColorDrawable(getResources().getColor(R.color.white)));
            videoPaused = true;
        }
    }

    /**
     * videoPaused stays true here and is cleared later by the seek-complete listener.
     */
    public void resumeVideo() {
        if (null != videoView && videoPaused) {
            videoView.resume();
            videoView.start();
        }

    }


    /**
     * MINE blanks the title and confirm text and USER_REGISTER hides the back button; the fills
     * that follow read the profile, defaultNick and avatarUrl, so applyProfile must come first for
     * its values to show.
     */
    public void setOpenFrom(OpenFrom from) {
        openFrom = from;

        if (openFrom == OpenFrom.MINE) {
            titleView.setText("");
            confirmButton.setText("");
        } else if (openFrom == OpenFrom.USER_REGISTER) {
            backButton.setVisibility(View.GONE);
        }
        fillNickname();
        loadAvatar();
        updateNextButtonState();
        showRegisterVideo();

    }

    /**
     * The video panel is shown only for registration, and only when RegisterSession reports
     * verification enabled.
     */
    private void showRegisterVideo() {
        if (openFrom == OpenFrom.USER_REGISTER
                && RegisterSession.getInstance().isVerifyEnabled()) {

            playVideo(getContext());
            View videoView = findViewById(R.id.video_panel);
            videoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returning true from the error listener marks playback errors as handled, so VideoView shows
     * no error dialog; the view stays white until rendering starts and then turns transparent.
     */
    private void playVideo(final Context context) {
        videoView.setMediaController(null);
        videoView.setKeepScreenOn(true);
        videoView.setClickable(false);
        videoView.setVideoURI( Uri.parse(""+context.getPackageName()+"" + getVideoResId()));
        videoView.setBackground( new ColorDrawable(getResources().getColor(R.color.white)));
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Once prepared, the video view is made square before the seek and info listeners
                // are attached.
                fitVideoToSquare();
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {

                        if (videoPaused) {
                            videoView.start();
                            videoPaused = false;
                        }
                    }
                });

                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int i1) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            videoView.setBackgroundColor(Color.TRANSPARENT);
                        }
                        return true;
                    }
                });
            }
        });

        videoView.start();
        videoView.requestFocus();
    }



    /**
     * Copies the width into the height, so a width of 600 px gives a 600 by 600 view.
     */
    private void fitVideoToSquare() {
        if (null != videoView) {
            ViewGroup.LayoutParams videoLayoutParams = videoView.getLayoutParams();
            videoLayoutParams.height = videoLayoutParams.width;
            videoView.setLayoutParams(videoLayoutParams);
        }
    }

    /**
     * RegisterSession state 1 selects nickname_select_man; any other state selects
     * nickname_select_woman.
     */
    private int getVideoResId() {
        if (RegisterSession.getInstance().getState() == 1) {
            return R.raw.nickname_select_man;
        } else {
            return R.raw.nickname_select_woman;
        }
    }

    public void resetVideoBackground() {
        if (null != videoView) {
            videoView.setBackground(new ColorDrawable(getResources().getColor(R.color.white)));
        }

    }

    /**
     * An empty avatar leaves avatarUrl unchanged and sends no callback, and a set avatar is
     * announced only when bNotifyAvatarChanged is true. Nicknames of one character are ignored and
     * keep the previous defaultNick.
     */
    public void applyProfile(String nickname, String avatar, boolean bNotifyAvatarChanged) {
        if (!Strings.isNullOrEmpty(avatar)) {
            avatarUrl = avatar;

            if (null != callback && bNotifyAvatarChanged) {
                callback.onAvatarSelected(avatarUrl);
            }
        }

        if (!Strings.isNullOrEmpty(nickname) && nickname.length() > 1) {
            defaultNick = nickname;
        }
    }

    /**
     * ASCII characters count 1 and all others 2, against a limit of 18, and the count runs over
     * the existing text first and then over the new input.
     */
    private InputFilter getLengthInputFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // check start
                int byteCount = 0;
                int i = 0;
                // Counts the kept existing text; because i is bumped before the check, the skipped
                // characters are positions dstart to dend-1, the ones being replaced. If this
                // alone passes 18, the existing text cut just before the overflowing character is
                // returned as the replacement.
                while (byteCount <= 18 && i < dest.length()) {
                    char c = dest.charAt(i++);
                    if (i > dstart && i <= dend) {
                        continue; // the part being replaced does not count
                    }
                    if (c < 128) {
                        ++byteCount;
                    } else {
                        byteCount += 2;
                    }
                }

                if (byteCount > 18) {
                    return dest.subSequence(0, (i - 1));
                }

                // check end, continuing the count from the existing text
                i = 0;
                // Adds the new characters to the running count and returns the longest prefix of
                // source that stays within 18; with 16 ASCII characters kept and two non-ASCII
                // characters typed, 16+2 is 18 and keeps the first, 18+2 is 20 and drops the
                // second.
                while (byteCount <= 18 && i < source.length()) {
                    char c = source.charAt(i++);
                    if (c < 128) {
                        ++byteCount;
                    } else {
                        byteCount += 2;
                    }
                }

                if (byteCount > 18) {
                    return source.subSequence(0, (i - 1));
                } else {
                    return source.subSequence(0, i);
                }
            }
        };
    }

    /**
     * Only a source that is a single space, tab or newline is examined, so pasted text containing
     * blanks passes unchanged; such a blank is dropped at position 0 or at the end of the text and
     * kept between other characters.
     */
    private InputFilter getBlankInputFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd) {
                // An empty source, as when deleting, is accepted unchanged.
                if (sourceEnd <= 0) {
                    return null;
                }

                if (!isBlankChar(source)) {
                    return null;
                }

                // drop a blank typed at the beginning or end of the text
                if (destStart == 0 || destStart >= dest.length()) {
                    return "";
                }

                return null;
            }
        };
    }

    /**
     * Compares the whole sequence, so only one-character input can match.
     */
    private boolean isBlankChar(CharSequence source) {
        return source != null && (source.equals(" ") || source.equals("\t") || source.equals("\n"));
    }

    /**
     * The profile nickname wins over defaultNick; if both are empty the field is left as it is.
     */
    private void fillNickname() {
        String nickname = UserManager.getInstance().userInfo.nickName;
        if (!Strings.isNullOrEmpty(nickname)) {
            nickInput.setText(nickname);
        } else if (!Strings.isNullOrEmpty(defaultNick)) {
            nickInput.setText(defaultNick);
        }
    }

    /**
     * From MINE the profile gender is copied into RegisterSession state before the session is
     * asked for a name; the field is then overwritten with that name.
     */
    private void restoreNickname() {
        if (openFrom == OpenFrom.MINE) {
            int nGender = UserManager.getInstance().userInfo.gender;
            RegisterSession.getInstance().setState(nGender);
        }

        String nickName = RegisterSession.getInstance().buildUserName();
        nickInput.setText(nickName);
    }

    /**
     * Profile icon first, then this session's avatarUrl, which the local variable shadows, hence
     * this.avatarUrl; either one hides the mask and cover text, while with neither only the tips
     * change and the current image stays.
     */
    private void loadAvatar() {
        String avatarUrl = UserManager.getInstance().userInfo.iconUrl;
        if (!Strings.isNullOrEmpty(avatarUrl)) {
            SafeImageLoader.loadImage(getContext(), avatarUrl, avatarView);
            findViewById(R.id.background_maskView).setVisibility(View.INVISIBLE);
            findViewById(R.id.user_face_cover_text).setVisibility(View.INVISIBLE);
            updateTipsText(true);
        } else if (!Strings.isNullOrEmpty(this.avatarUrl)) {
            SafeImageLoader.loadImage(getContext(), this.avatarUrl, avatarView);
            findViewById(R.id.background_maskView).setVisibility(View.INVISIBLE);
            findViewById(R.id.user_face_cover_text).setVisibility(View.INVISIBLE);
            updateTipsText(true);
        } else {
            updateTipsText(false);
        }
    }

    private void updateTipsText(boolean bHasAvatar) {
        if (bHasAvatar) {
            tipsView.setText("");
        } else {
            tipsView.setText("");
        }
    }

    /**
     * Remote addresses get an nfc query parameter appended through Uri.Builder and local paths are
     * stored as given; an empty remote value is stored as the empty string, which
     * updateNextButtonState treats as no avatar change.
     */
    public void setAvatarUrl(String avatarFile, boolean localPath) {
        if (!localPath) {
            if (Strings.isNullOrEmpty(avatarFile)) {
                this.avatarUrl = "";
            } else {
                Uri uri = Uri.parse(avatarFile);
                this.avatarUrl = uri.buildUpon().appendQueryParameter("nfc", "").toString();
            }
        } else {
            this.avatarUrl = avatarFile;
        }

        updateNextButtonState();
    }


    /**
     * Registration always leaves confirm at state 0. Elsewhere state 0 needs a non-empty avatarUrl
     * or a non-empty nickname that differs from the profile one, else state 3; retyping the
     * current nickname with no new avatar gives 3.
     */
    private void updateNextButtonState() {
        String nickname = nickInput.getText().toString();
        if (openFrom == OpenFrom.USER_REGISTER) {
            confirmButton.setState(0);
        } else {
            boolean avatarChanged = !Strings.isNullOrEmpty(avatarUrl);
            String oldNickname = UserManager.getInstance().userInfo.nickName;
            boolean nickChanged = !Strings.isNullOrEmpty(nickname) && !nickname.equals(oldNickname);
            if (!avatarChanged && !nickChanged) {
                confirmButton.setState(3);
            } else {
                confirmButton.setState(0);
            }
        }
    }

    /**
     * An empty nickname opens a dialog and stops; otherwise focus is dropped, the video stopped
     * and confirm set to state 2 before the callback is told.
     */
    private void submitNickname() {
        String nickname = nickInput.getText().toString();
        if (Strings.isNullOrEmpty(nickname)) {
            ConfirmDialog confirmDialog = new ConfirmDialog(getContext(),
                    "",
                    "",
                    null,
                    "");
            confirmDialog.show();
            return;
        }

        nickInput.clearFocus();
        nickInput.setSelected(false);
        videoView.stopPlayback();
        confirmButton.setState(2);

        if (null != callback) {
            callback.onNicknameSubmit(nickname);
        }
    }

    private void notifyBack() {
        if (null != callback) {
            callback.onBack();
        }
    }

    /**
     * Decodes the picked file at the avatar view's current size, clears avatarUrl and sets
     * avatarUploaded, which keeps the picker closed until onAuditResult; confirm is put in state
     * 2.
     */
    public void setAvatarBitmap(String avatarFile) {
        Bitmap bitmap = ImageUtil.decodeFile(avatarFile, avatarView.getWidth(), avatarView.getHeight());
        avatarView.setImageBitmap(bitmap);
        avatarUrl = null;
        findViewById(R.id.background_maskView).setVisibility(View.INVISIBLE);
        findViewById(R.id.user_face_cover_text).setVisibility(View.INVISIBLE);
        updateTipsText(true);
        confirmButton.setState(2);
        avatarUploaded = true;
    }

    public void setNextButtonState(int state) {
        confirmButton.setState(state);
    }

    /**
     * Clears avatarUploaded first, so the picker opens again whatever the result. A failure shows
     * an error toast and resets the avatar without recomputing confirm. On success, ADT_OK keeps
     * avatarUrl, and from MINE without bHasAvatar it resets the image while still keeping
     * avatarUrl; any other level clears avatarUrl and resets. Every success path then recomputes
     * confirm.
     */
    public void onAuditResult(boolean success, FcgiGw.AuditLevel level, boolean bHasAvatar) {
        avatarUploaded = false;
        if (!success) {
            String err = "";
            // The error message depends on whether the network is connected.
            if (NetworkUtils.isNetworkConnected(getContext())) {
                err = "";
            } else {
                err = "";
            }

            new ToastMessage(getContext(), err, ToastMessage.ToastType.ERROR).show();
            resetAvatarToDefault();
        } else {
            if (level == FcgiGw.AuditLevel.ADT_OK) {
                if ( openFrom==OpenFrom.USER_REGISTER ) { //注册流程
                    new ToastMessage(getContext(), "").show();
                } else {
                    if (bHasAvatar) {
                        new ToastMessage(getContext(), "").show();
                    } else {
                        new ToastMessage(getContext(), "", ToastMessage.ToastType.ERROR).show();
                        resetAvatarToDefault();
                    }
                }
            } else if (level == FcgiGw.AuditLevel.ADT_NOK || level == FcgiGw.AuditLevel.ADT_REVIEW) {
                avatarUrl = null;
                new ToastMessage(getContext(), "", ToastMessage.ToastType.ERROR).show();
                resetAvatarToDefault();
            } else {
                avatarUrl = null;
                new ToastMessage(getContext(),"", ToastMessage.ToastType.ERROR).show();
                resetAvatarToDefault();
            }

            updateNextButtonState();
        }
    }

    /**
     * With no profile icon the default drawable is shown; otherwise loadAvatar runs, and since it
     * prefers the profile icon, that icon is shown rather than avatarUrl.
     */
    private void resetAvatarToDefault() {
        if (Strings.isNullOrEmpty(UserManager.getInstance().userInfo.iconUrl)) {
            avatarView.setImageDrawable(getResources().getDrawable(R.drawable.avatar_default_image));
        } else {
            loadAvatar();
        }
    }

    private void openAvatarPicker(Context context) {
        if (avatarUploaded) {
            AppToast.makeText("", Toast.LENGTH_LONG).show();
            return;
        }

        // The picker itself is opened by the host through the callback; without one, the tap does
        // nothing.
        if (null != callback) {
            callback.onOpenAvatarPicker();
        }
    }

    /**
     * Implemented by the host; each method is invoked only after setCallback has supplied a
     * non-null callback.
     */
    public interface FaceSelectCallback {
        void onOpenAvatarPicker();

        void onNicknameSubmit(String nickname);

        void onBack();

        void onAvatarSelected(String avatarUrl);
    }
}
