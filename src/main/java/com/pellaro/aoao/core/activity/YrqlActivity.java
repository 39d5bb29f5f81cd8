/*
 * Runs a card-swiping screen in which the user flips through other users' cards, likes, passes or
 * reports them, and edits and publishes their own card of one picture and one line of text.
 * onCreate either fetches the first page of cards and, through init and show, fills a list that is
 * shuffled on first load, or goes straight to the user's own card. The InputFrameView flips
 * between two frames, each holding one ImageView; getImageView picks the visible or the next one,
 * and showItem paints a card into it. State shared across the flow lives in currentPage,
 * currentIndex, currentMsg, tmpFile, isPickPhotoViewOn and the static JsonLoginRsl card fields,
 * which publishing rewrites. The static helpers at the end delete a paired partner and show the
 * match dialog for an incoming EMMessage.
 */
package com.pellaro.aoao.core.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.adapter.UsrBtnAdapter;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.G;
import com.pellaro.aoao.core.base.GValue;
import com.pellaro.aoao.core.base.UAgent;
import com.pellaro.aoao.core.element.ColoredRatingBar;
import com.pellaro.aoao.core.element.Guide;
import com.pellaro.aoao.core.element.InputFrameView;
import com.pellaro.aoao.core.element.UserBtn;
import com.pellaro.aoao.core.element.YrqlScorer;
import com.pellaro.aoao.core.json.InterfaceUser;
import com.pellaro.aoao.core.json.JsonLoginRsl;
import com.pellaro.aoao.core.json.JsonUser;
import com.pellaro.aoao.core.json.JsonYrqlData;
import com.pellaro.aoao.core.json.JsonYrqlMsg;
import com.pellaro.aoao.core.myapi.DmCallback;
import com.pellaro.aoao.core.myapi.UserApi;
import com.pellaro.aoao.core.myapi.YrqlApi;
import com.pellaro.aoao.core.utils.ImageUtil;
import com.pellaro.aoao.core.utils.SystemUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YrqlActivity extends BaseActivity {

    /**
     * Log tag, also used as the page name given to UAgent.onPageStart and onPageEnd.
     */
    private static final String TAG = "DM_YrqlContrler";

    /**
     * The two flipper frames inside inputFrameView; comparing getCurrView() against frameA tells
     * which of imageA and imageB is on screen.
     */
    private FrameLayout frameA, frameB;

    /**
     * Page ids stored in currentPage; the back button and several click paths switch on them.
     */
    private static final int cntMainPage = 0;
    private static final int cntMyMsgPage = 1;
    private static final int cntMyMsgEditPage = 2;
    private static final int cntUserInfoPage = 3;

    /**
     * Position in YrqlList of the card on screen; show() resets it to 0 and showItem(int,
     * ImageView) sets it only after a card was painted.
     */
    private int currentIndex = 0;
    private int currentPage = cntMainPage;
    /**
     * Server offset for the next page of cards; init resets it to 0 and loadMoreData adds
     * msgCountReadOneTime before each request, so the pages asked for start at 0, 50, 100 and so
     * on.
     */
    private int msgNumFrm = 0;

    /**
     * The other user's card on screen; static and public, so it outlives this instance. It is null
     * before the first card and after an empty page, and report and pass check that.
     */
    public static JsonYrqlMsg currentMsg;

    /**
     * Cards in display order as raw JSON; entries are built by addMsg and wrapped into JsonYrqlMsg
     * only when shown or prefetched.
     */
    private List<JSONObject> YrqlList;
    private FrameLayout cntMainFrm, cntMyMsgFrm, cntMyMsgEditFrm;
    private View yrqlBtnMyMsg, yrqlLoverEmptyImg;
    private InputFrameView inputFrameView;
    /**
     * Static, but onCreate rebuilds it from the stored "yrqlAttrData" attribute; it records which
     * message ids were reported so addMsg skips them.
     */
    private static JsonYrqlData yrqlData;

    private TextView userNameTextView, yrqlTagsTextView;
    private ImageView userInfoView;
    private ColoredRatingBar yrqlRatingBar;
    private ImageView loveImage;
    /**
     * How far ahead images are prefetched: showing card n starts loading the image of card n + 5,
     * and show() preloads cards 0 to 4.
     */
    private static int readyImageCount = 5;
    private ImageView imageA, imageB;
    /**
     * Page size added to msgNumFrm on each loadMoreData call.
     */
    private static final int msgCountReadOneTime = 50;
    private Button yrqlBtnLove;
    private TextView yrqlLoveCountText;
    private View yrqlTagLove;
    /**
     * Likes left for today; refreshLoveCount reloads it from storage, so 24 here is only a start
     * value.
     */
    private int yrqlLoveCount = 24;

    private boolean isFirstOpen = false;
    /**
     * True only while the set-your-card hint picture is on screen; showItem sets it, and pass,
     * like and report behave differently while it holds.
     */
    private boolean isPickPhotoViewOn = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // When G.getMyInfo() returns null the screen is not built at all; it opens MainActivity
        // and closes itself, so none of the view fields below get set.
        if (G.getMyInfo() == null) {
            Intent mainIntent = new Intent(YrqlActivity.this, MainActivity.class);
            YrqlActivity.this.startActivity(mainIntent);
            finish();
        } else {
            setContentView(R.layout.activity_yrql);
            View yrqlCmeraFrm = findViewById(R.id.yrqlCameraFrm);
            // Sets height and width from the same value so the camera frame is square.
            yrqlCmeraFrm.getLayoutParams().height = yrqlCmeraFrm.getLayoutParams().width = GValue.getSW(0.97);

            // The three content frames are shown one at a time by showCntMainPage, showMyMsgPage
            // and showMyMsgEditPage.
            cntMainFrm = (FrameLayout) findViewById(R.id.yrqlCntMainFrm);
            cntMyMsgFrm = (FrameLayout) findViewById(R.id.yrqlCntMyMsgFrm);
            cntMyMsgEditFrm = (FrameLayout) findViewById(R.id.yrqlCntMyMsgEditFrm);

            yrqlBtnMyMsg = findViewById(R.id.yrqlBtnMyMsg);
            userNameTextView = (TextView) findViewById(R.id.yrqlUsrNameTextView);
            yrqlTagsTextView = (TextView) findViewById(R.id.yrqlTagsTextView);
            yrqlLoveCountText = (TextView) findViewById(R.id.yrqlLoveCountText);
            yrqlLoverEmptyImg = findViewById(R.id.yrqlLoverEmptyImg);
            yrqlRatingBar = (ColoredRatingBar) findViewById(R.id.yrqlRatingBar);
            yrqlBtnLove = (Button) findViewById(R.id.yrqlBtnLove);
            yrqlTagLove = findViewById(R.id.yrqlTagLove);

            // onBtnClick handles the action buttons; clickListener handles taps that open user
            // details or the photo chooser.
            findViewById(R.id.yrqlBtnDelete).setOnClickListener(onBtnClick);
            findViewById(R.id.yrqlBtnPass).setOnClickListener(onBtnClick);
            yrqlBtnLove.setOnClickListener(onBtnClick);
            findViewById(R.id.yrqlBtnInfor).setOnClickListener(clickListener);
            findViewById(R.id.yrqlDetailLayout).setOnClickListener(clickListener);
            findViewById(R.id.yrqlBtnSend).setOnClickListener(onBtnClick);
            findViewById(R.id.yrqlBtnCancel).setOnClickListener(onBtnClick);
            findViewById(R.id.yrqlBtnPicture).setOnClickListener(onBtnClick);
            findViewById(R.id.yrqlBtnSure).setOnClickListener(onBtnClick);
            findViewById(R.id.yrqlBtnChangeMyMsg).setOnClickListener(onBtnClick);

            findViewById(R.id.yrqlBtnBack).setOnClickListener(onBtnClick);

            Button btnMyYrql = (Button) findViewById(R.id.yrqlBtnMyMsg);
            GValue.setBannerBtnLps(btnMyYrql, false);
            btnMyYrql.setOnClickListener(onBtnClick);

            inputFrameView = (InputFrameView) findViewById(R.id.yrqlInputFrame);
            // Returning true consumes the key, so only a hardware Enter key is swallowed; other
            // editor actions fall through to the default handling.
            inputFrameView.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // 软键盘动作没有按键事件
                    return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                }
            });
            // The card text starts read-only and non-swipeable; flips are driven from code through
            // Flip(true) and the listener below.
            inputFrameView.lockEditText();
            inputFrameView.lockTouchFlip();
            inputFrameView.setHint(null);
            inputFrameView.lockEditTextColor(Color.WHITE);
            // Backward flips are always refused; forward flips are allowed only on the main page
            // and only when showItem reports it painted something into the next image.
            inputFrameView.setFlipperListener(new InputFrameView.FlipperListener() {
                @Override
                public boolean onShowPrevious() {
                    return false;
                }

                @Override
                public boolean onShowNext() {
                    if (currentPage == cntMainPage) {
                        //自己的卡片为空时，看到第三张卡片后提示先设置自己的卡片
                        if (isMyYrqlCardEmtpy() && currentIndex == 2) return showItem(-1, getImageView(true));
                        return showItem(currentIndex + 1, getImageView(true));
                    }
                    return false;
                }
            });

            frameA = (FrameLayout) inputFrameView.findViewById(R.id.inputFrmFlipperA);
            frameB = (FrameLayout) inputFrameView.findViewById(R.id.inputFrmFlipperB);

            // Color.alpha(0) yields 0, which as a colour int is fully transparent, so only the
            // ImageViews added below give the frames a colour.
            frameA.setBackgroundColor(Color.alpha(0));
            frameB.setBackgroundColor(Color.alpha(0));

            // Each frame gets one full-size ImageView; cards alternate between them as the flipper
            // turns.
            imageA = new ImageView(this);
            imageB = new ImageView(this);
            FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            frameA.addView(imageA, layoutParams1);
            frameB.addView(imageB, layoutParams1);

            imageA.setBackgroundColor(Color.parseColor("#FFFFFF"));
            imageB.setBackgroundColor(Color.parseColor("#FFFFFF"));

            // Taps on either card picture go to clickListener, which only acts on them while the
            // hint picture is up and no card exists.
            imageA.setOnClickListener(clickListener);
            imageB.setOnClickListener(clickListener);

            userInfoView = (ImageView) findViewById(R.id.yrqlUsrInfoView);
            userInfoView.setOnClickListener(clickListener);

            // An empty stored attribute marks the first visit; it is written as "N" at once, so
            // isFirstOpen is true only on that visit.
            isFirstOpen = TextUtils.isEmpty(getAttr("yrqlFirstOpen"));
            if (isFirstOpen) setAttr("yrqlFirstOpen", "N");

            yrqlData = new JsonYrqlData(getAttr("yrqlAttrData"));


            // The "src" extra chooses the flow: "main" loads the card list from offset 0, any
            // other value opens the user's own card and leaves hasInitCardList false.
            String src = getIntent().getStringExtra("src");
            if ("main".equals(src)) {
                // Passing 0 only reloads today's count from storage and writes it back without
                // changing it.
                refreshLoveCount(0);
                initIdsRead();
                YrqlApi.getYrqlList(new DmCallback() {
                    @Override
                    public void onSucc(Object obj) {
                        final JSONArray list = (JSONArray) obj;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // init runs on the UI thread because it changes YrqlList and may
                                // set an image bitmap.
                                init(list, new DmCallback() {
                                    @Override
                                    public void onSucc(Object obj) {
                                        // show() and the unmask of MainActivity wait 300 ms after
                                        // init reports the first image loaded, failed or
                                        // cancelled.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                show();
                                                MainActivity.mainActivity.unmask();
                                            }
                                        }, 300);
                                    }
                                });
                            }
                        });
                    }
                }, 0);
            } else {
                showMyMsgPage();
            }
        }
    }

    public void initIdsRead() {

    }


    @Override
    protected void onResume() {
        super.onResume();
        Core.setActivityOn(this, "YRQL");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Storage key for the remaining likes, made per user by appending G.getHxId(), so two accounts
     * on one device keep separate counts.
     */
    private String getYrqlLoveCountLeftAttr() {
        return "yrqlLoveCountLeft-" + G.getHxId();
    }

    /**
     * The stored value has the form "date,count". Example: stored "D,3" with today equal to D
     * gives 3, addCount -1 makes 2, and "D,2" is written back; an empty value or a stored date
     * other than today resets to 24 first. The result never goes below 0 and is always saved and
     * shown.
     */
    public void refreshLoveCount(int addCount) {
        String dateStr = SystemUtils.getSysDate();
        String leftStr = getAttr(getYrqlLoveCountLeftAttr());
        if (TextUtils.isEmpty(leftStr)) {
            yrqlLoveCount = 24;
        } else {
            String[] data = leftStr.split(",");
            if (!dateStr.equals(data[0])) {
                yrqlLoveCount = 24;
            } else {
                yrqlLoveCount = Integer.parseInt(data[1]);
            }
        }

        yrqlLoveCount += addCount;
        if (yrqlLoveCount < 0) yrqlLoveCount = 0;
        setAttr(getYrqlLoveCountLeftAttr(), dateStr + "," + yrqlLoveCount);

        yrqlLoveCountText.setText("" + yrqlLoveCount);
    }

    /**
     * Static test of the published card only: it is empty while JsonLoginRsl.yrqlMsgUrl is empty,
     * whatever photo has been picked.
     */
    public static boolean isMyYrqlCardEmtpy() {
        return TextUtils.isEmpty(JsonLoginRsl.yrqlMsgUrl);
    }

    /**
     * Unlike isMyYrqlCardEmtpy, a picked but unpublished photo in tmpFile also counts as a card.
     */
    private boolean isYrqlCardEmpty() {
        return TextUtils.isEmpty(JsonLoginRsl.yrqlMsgUrl) && tmpFile == null;
    }


    /**
     * Leaving for the main page drops any picked but unpublished photo and repaints the card at
     * currentIndex into the visible image.
     */
    private void showCntMainPage() {
        tmpFile = null;
        currentPage = cntMainPage;
        inputFrameView.lockEditText();
        inputFrameView.getEditText().setHint(null);
        yrqlTagLove.setVisibility(View.GONE);
        cntMyMsgFrm.setVisibility(View.GONE);
        cntMyMsgEditFrm.setVisibility(View.GONE);
        imageA.setVisibility(View.VISIBLE);
        imageB.setVisibility(View.VISIBLE);
        cntMainFrm.setVisibility(View.VISIBLE);
        yrqlBtnMyMsg.setVisibility(View.VISIBLE);
        showItem(currentIndex, getImageView(false));
    }

    /**
     * Shows the user's published card read-only; with no published card it falls through to the
     * edit page, which shows the hint picture instead.
     */
    public void showMyMsgPage() {
        tmpFile = null;
        currentPage = cntMyMsgPage;
        inputFrameView.lockEditText();
        inputFrameView.getEditText().setHint(null);
        yrqlTagLove.setVisibility(View.GONE);
        yrqlLoverEmptyImg.setVisibility(View.GONE);
        imageA.setVisibility(View.VISIBLE);
        imageB.setVisibility(View.VISIBLE);
        cntMainFrm.setVisibility(View.GONE);
        cntMyMsgEditFrm.setVisibility(View.GONE);
        yrqlBtnMyMsg.setVisibility(View.GONE);
        cntMyMsgFrm.setVisibility(View.VISIBLE);
        // JsonLoginRsl.yrqlMsgUrl and yrqlMsgText hold the published card; doPublishYrql rewrites
        // them on success.
        if(isMyYrqlCardEmtpy()){
            showMyMsgEditPage();
        }else {
            showItem(UserApi.getMyInfo(), JsonLoginRsl.yrqlMsgUrl, JsonLoginRsl.yrqlMsgText, getImageView(false));
        }
    }

    /**
     * Unlike the other two page switches this one keeps tmpFile, so a photo already picked
     * survives returning to the edit page.
     */
    private void showMyMsgEditPage() {
        currentPage = cntMyMsgEditPage;
        yrqlTagLove.setVisibility(View.GONE);
        yrqlLoverEmptyImg.setVisibility(View.GONE);
        cntMainFrm.setVisibility(View.GONE);
        cntMyMsgFrm.setVisibility(View.GONE);
        yrqlBtnMyMsg.setVisibility(View.GONE);
        cntMyMsgEditFrm.setVisibility(View.VISIBLE);
        // With no published card the hint drawable is shown, which sets isPickPhotoViewOn; with
        // one, the current text is loaded and made editable.
        if (TextUtils.isEmpty(JsonLoginRsl.yrqlMsgUrl)) {
            showItem(UserApi.getMyInfo(), null, R.drawable.yrql_set_card_hint, null, getImageView(false));
        } else {
            showItem(UserApi.getMyInfo(), JsonLoginRsl.yrqlMsgUrl, JsonLoginRsl.yrqlMsgText, getImageView(false));
            inputFrameView.unLockEditText();
        }
        setCardTextHit();
    }

    /**
     * True while the hint picture is up or the edit page is current; it decides whether detail
     * taps open the user's own info and whether the tag prompt text is shown.
     */
    private boolean isEditingMyCard(){
       return isPickPhotoViewOn || currentPage == cntMyMsgEditPage;
    }

    /**
     * The text box gets its prompt and is unlocked only once a card exists, published or picked;
     * otherwise the prompt is cleared.
     */
    private void setCardTextHit() {
        if (!isYrqlCardEmpty()) {
            inputFrameView.getEditText().setHint("写下你想对恋人说的一句话/心愿/心情");
            inputFrameView.unLockEditText();
        } else {
            inputFrameView.getEditText().setHint(null);
        }
    }

    private Button.OnClickListener onBtnClick = new Button.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every button plays the click sound before its action runs.
            btnVoice();

            int id = view.getId();
            if (id == R.id.yrqlBtnDelete) {
                confirm("如果你觉得对方的状态带有情色、庸俗、骚扰成分，请点击确认向我们举报哦~", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Reporting is ignored while the hint view is up or before any card was
                        // shown, because no other user's card is shown.
                        if (!isPickPhotoViewOn && currentMsg != null)
                            doDelete(dialogInterface);
                    }
                }, null);
            } else if (id == R.id.yrqlBtnPass) {
                doPass();
            } else if (id == R.id.yrqlBtnLove) {
                doLike(view);
            } else if (id == R.id.yrqlBtnMyMsg) {
                // Same choice as showMyMsgPage makes: with no published card go to the edit page,
                // otherwise show the card.
                if (TextUtils.isEmpty(JsonLoginRsl.yrqlMsgUrl)) {
                    showMyMsgEditPage();
                } else {
                    showMyMsgPage();
                }
            } else if (id == R.id.yrqlBtnCancel) {
                // Cancel returns to the main page when yrqlData reports an empty status, otherwise
                // to the user's own card.
                if (yrqlData.isYrqlStatusEmpty()) showCntMainPage();
                else showMyMsgPage();
            } else if (id == R.id.yrqlBtnSend) {
                onPublishMsg();
            } else if (id == R.id.yrqlBtnBack) {
                // Without a loaded card list there is no main page to return to, so back and
                // confirm close the screen.
                if (!hasInitCardList) {
                    finish();
                } else {
                    switch (currentPage) {
                        case cntMainPage:
                            finish();
                            break;
                        case cntMyMsgPage:
                            showCntMainPage();
                            break;
                        case cntMyMsgEditPage:
                            showMyMsgPage();
                            break;
                    }
                }
            } else if (id == R.id.yrqlBtnSure) {
                if (!hasInitCardList) {
                    finish();
                } else {
                    showCntMainPage();
                }
            } else if (id == R.id.yrqlBtnChangeMyMsg) {
                showMyMsgEditPage();
            } else if (id == R.id.yrqlBtnPicture) {
                // The picked file arrives in choosePhotoCallback.onS and is stored by setTempFile.
                showChoosePhoto(choosePhotoCallback);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The detail area, and the info button while the hint picture is up, open the user's
            // own info only while editing their card; otherwise the tap does nothing.
            if (view.getId() == R.id.yrqlDetailLayout || (isPickPhotoViewOn && view.getId() == R.id.yrqlBtnInfor)) {
                if(isEditingMyCard()){
                    btnVoice();
                    UserInfoActivity.open(YrqlActivity.this, UserApi.getMyInfo());
                }
            } else if (view.getId() == R.id.yrqlBtnInfor) {
                // currentMsg is passed as the user, so the info button shows the author of the
                // card on screen.
                UserInfoActivity.open(YrqlActivity.this, currentMsg);
            } else if (view.getId() == R.id.yrqlUsrInfoView) {
                btnVoice();
                // The avatar opens the user's own info on any page but the main one, and on the
                // main page while the hint picture is up.
                if (currentPage != cntMainPage || isEditingMyCard()) {
                    UserInfoActivity.open(YrqlActivity.this, UserApi.getMyInfo());
                } else {
                    UserInfoActivity.open(YrqlActivity.this, currentMsg);
                }
            } else if (isPickPhotoViewOn && isYrqlCardEmpty()) {
                btnVoice();
                showChoosePhoto(choosePhotoCallback);
            }
        }
    };


    /**
     * Picked photo waiting to be published; cleared when leaving for the main or own-card page and
     * after any publish or upload attempt.
     */
    private File tmpFile = null;
    /**
     * Placeholder bitmaps decoded once on first use and reused for every card.
     */
    Bitmap emptyImg = null;
    Bitmap emptyTxImg = null;

    private BaseActivity.ChoosePhotoCallback choosePhotoCallback = new BaseActivity.ChoosePhotoCallback() {
        @Override
        public void onS(File file) {
            // deleteOnExit asks the JVM to delete the file when it exits; the file is used at once
            // for the preview.
            file.deleteOnExit();
            setTempFile(file);
        }

        @Override
        public void onE() {
        }
    };


    /**
     * Three cases: no card at all asks for a picture; a picked photo is uploaded and then
     * published; otherwise only the text is republished with the published URL, unless it is
     * unchanged, meaning both empty or equal to the published text.
     */
    private void onPublishMsg() {
        if (isYrqlCardEmpty()) {
            toast("请选择图片");
        } else if (tmpFile != null) {
            saveImageAndSendMsg();
        } else {
            String myText = inputFrameView.getInputText();
            if ((TextUtils.isEmpty(myText) && TextUtils.isEmpty(JsonLoginRsl.yrqlMsgText)) || (myText != null && myText.equals(JsonLoginRsl.yrqlMsgText))) {
                toast("没有内容更新");
            } else {
                sendMsg(JsonLoginRsl.yrqlMsgUrl, myText);
            }
        }
    }

    private void saveImageAndSendMsg() {
        if (tmpFile == null) alert("图片为空，无法发送");
        else {
            // The text is read before the upload starts, so edits made while it runs are not sent.
            final String myText = inputFrameView.getInputText();
            MainActivity.voice(MainActivity.myVoice.sendMsgVoice);
            mask("正在上传图片...");
            // The callback's result is taken as the uploaded image's URL and passed to sendMsg; on
            // failure the picked photo is dropped.
            ImageUtil.saveImage(tmpFile, new DmCallback() {
                @Override
                public void onSucc(Object obj) {
                    final String url = (String) obj;
                    unmask();
                    sendMsg(url, myText);
                }

                @Override
                public void onError(Object obj) {
                    super.onError(obj);
                    tmpFile = null;
                    unmask();
                    alert("上传图片发生未知错误");
                }
            });
        }
    }

    private void sendMsg(final String url, final String text) {
        // The statistics event is raised before the request, so failed publishes are counted too.
        UAgent.raise("postOneday");
        mask("正在发送...");
        doPublishYrql(text, url, new DmCallback() {
            @Override
            public void onSucc(Object obj) {
                tmpFile = null;
                MainActivity.voice(MainActivity.myVoice.sendCompletedVoice);
                // After publishing from the edit page the user sees their card; from anywhere else
                // doPass moves on to the next card.
                if (currentPage == cntMyMsgEditPage) showMyMsgPage();
                else doPass();
                unmask();
            }

            @Override
            public void onError(Object obj) {
                super.onError(obj);
                tmpFile = null;
                unmask();
                alert("上传图片发生未知错误");
            }
        });
    }

    /**
     * Previews the local file in the visible image, then re-runs setCardTextHit, which now unlocks
     * the text box because tmpFile is set.
     */
    private void setTempFile(File file){
        tmpFile = file;
        getImageView(false).setImageBitmap(ImageUtil.getBitmapFromLocal(file.getAbsolutePath()));
        setCardTextHit();
        // On the hint picture with no text typed, a toast suggests adding a line.
        if(isPickPhotoViewOn && TextUtils.isEmpty(inputFrameView.getInputText())){
            toast("写下你想对恋人说的一句话/心愿/心情,更容易匹配未来的TA");
        }
    }

    /**
     * Wraps YrqlApi.publishYrqlMsg: on success it stores the published card in JsonLoginRsl before
     * calling back, and both outcomes reach cb on the UI thread.
     */
    private void doPublishYrql(String text, final String imgUrl, DmCallback cb) {
        YrqlApi.publishYrqlMsg(new DmCallback() {
            @Override
            public void onSucc(Object obj) {
                String url = imgUrl;
                // Any query part is cut off before storing. Example: "a.jpg?x=1" becomes "a.jpg".
                // A "?" at index 0 is left in place because the test is > 0.
                if (url.indexOf("?") > 0) url = url.substring(0, url.indexOf("?"));
                JsonLoginRsl.yrqlMsgUrl = url;
                JsonLoginRsl.yrqlMsgText = text;
                if (cb != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cb.onSucc(obj);
                        }
                    });
                }
            }

            @Override
            public void onError(Object obj) {
                super.onError(obj);
                if (cb != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cb.onError(obj);
                        }
                    });
                }
            }
        }, imgUrl, text);
    }


    /**
     * Without a published card a like publishes a picked photo from the hint picture, or else only
     * flips forward. With a card and a current message it either accepts a mutual like or spends
     * one daily like, then plays the heart animation and flips.
     */
    private void doLike(View view) {
        if (isMyYrqlCardEmtpy()) {
            if (isPickPhotoViewOn && tmpFile != null) {
                onPublishMsg();
            } else inputFrameView.Flip(true);
        } else if (currentMsg != null) {
            // When JsonLoginRsl.isMeBeDeleted is true no request is sent, but the animation and
            // flip below still run.
            if (!JsonLoginRsl.isMeBeDeleted) {
                // A card that already likes the user is matched through its likeId and spends no
                // daily like.
                if (currentMsg.isLikeMe()) {
                    YrqlApi.YrqldoMatch(currentMsg.getLikeId());
                } else {
                    handleMsgRead();
                    if (!likeable()) return; //没有机会避免继续跑到后面去
                    if (currentMsg == null) return;
                    // The user's own card text and URL are sent along with the liked message id.
                    YrqlApi.YrqldoLike(currentMsg.getMsgId(), JsonLoginRsl.yrqlMsgText, JsonLoginRsl.yrqlMsgUrl);
                }
            }

            // The flip makes the next card current, so whether the liked card likes me is read first.
            final boolean likedLikesMe = currentMsg.isLikeMe();
            // The heart view is looked up once and kept in loveImage.
            if (loveImage == null) {
                loveImage = (ImageView) findViewById(R.id.yrqlLoveImage);
            }
            loveImage.setVisibility(View.VISIBLE);//使图片再次可见
            // Grows the heart from 20% to full size around its own centre over 200 ms; its end
            // starts a 150 ms fade to 10% opacity.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(200);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
                    alphaAnimation.setDuration(150);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // After the fade, alpha is reset to 1 and the view hidden, so the next
                            // like starts from a fully opaque heart.
                            loveImage.setAlpha(1.0f);//设置透明度为1
                            loveImage.setVisibility(View.GONE);//当前动画执行完毕后，将图片设置为不可见
                        }
                    });
                    loveImage.startAnimation(alphaAnimation);
                    // The flip starts together with the fade rather than after it.
                    inputFrameView.Flip(true);
                    // Uses the value read before the animation, since by now currentMsg may
                    // already be the next card.
                    if (likedLikesMe) {
                        Core.showHomePage();
                    }
                }
            });
            loveImage.startAnimation(scaleAnimation);
        }
    }

    /**
     * Spends one like and returns true when any remain; returns false with an alert at zero.
     * Example: 24 left becomes 23 and a toast shows the count; toasts also appear on reaching 20,
     * 10 and 5. If yrqlLoveCountText is null it returns true without spending.
     */
    private boolean likeable() {
        if (yrqlLoveCountText != null) {
            if (yrqlLoveCount <= 0) {
                alert("今天的24次机会用完啦，若对方也喜欢你，即可成为一日情侣~卡片有趣更招人喜欢哦。");
                return false;
            } else {
                refreshLoveCount(-1);
                if (yrqlLoveCount == 23 || yrqlLoveCount == 20 || yrqlLoveCount == 10 || yrqlLoveCount == 5)
                    toast("今天还有" + yrqlLoveCount + "次喜欢的机会");
            }
        }
        return true;
    }

    /**
     * Passing on the hint picture with a picked photo publishes it instead; a card that likes the
     * user is declined through its likeId before flipping.
     */
    private void doPass() {
        handleMsgRead();

        if (isPickPhotoViewOn && tmpFile != null) {
            onPublishMsg();
            return;
        }

        // With no current card nothing is flipped.
        if (currentMsg != null) {
            if (currentMsg.isLikeMe()) {
                YrqlApi.YrqlLikePass(currentMsg.getLikeId());
            }
            inputFrameView.Flip(true);
        }
    }

    private void handleMsgRead() {
        if (currentMsg == null) return;
    }

    /**
     * Reached only with a current card, since the dialog checks currentMsg; on the hint picture
     * with a picked photo it publishes instead.
     */
    private void doDelete(final DialogInterface dialog) {
        if (isPickPhotoViewOn && tmpFile != null) {
            onPublishMsg();
            return;
        }

        // The ids are copied before the request, so later changes to currentMsg do not affect the
        // callback.
        final String msgId = currentMsg.getMsgId();
        final String likeId = currentMsg.getLikeId();

        YrqlApi.doDelete(msgId, likeId, new DmCallback() {
            @Override
            public void onSucc(Object obj) {
                // Only messages whose id is not "0" are marked locally, stored, and flipped past;
                // for id "0" the request is sent but the dialog stays open and the card stays.
                if (!"0".equals(msgId)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Storing the id makes addMsg skip this message in every later page.
                            yrqlData.addDelId(msgId);
                            yrqlData.saveData(YrqlActivity.this);
                            if (dialog != null) dialog.dismiss();
                            toast("已将该消息标志位垃圾");
                            inputFrameView.Flip(true);
                        }
                    });
                }
            }
        });

    }

    /**
     * Paints one card: the picture goes into image, either loaded from url or decoded from
     * resource when url is null, and the name, location, age, tags, rating, blurred avatar and
     * like tag go into the shared views. It resets isPickPhotoViewOn and sets it again only for
     * the hint drawable.
     */
    private void showItem(InterfaceUser user, String url, Integer resource, String msg, final ImageView image) {
        isPickPhotoViewOn = false;
        String yrqlTags = user.getMyTags();
        if (image != null) {
            if (url != null) {
                if (emptyImg == null) emptyImg = ImageUtil.getBitmapByRes(this, R.drawable.img_loading);
                // The loading placeholder shows until the download finishes; the bitmap is applied
                // only if the loaded URI equals this call's url.
                image.setImageBitmap(emptyImg);
                ImageUtil.loadBitmapImage(url, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        if (s.equals(url)) {
                            image.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            } else {
                if(resource == R.drawable.yrql_set_card_hint) isPickPhotoViewOn = true;
                image.setImageBitmap(ImageUtil.getBitmapByRes(YrqlActivity.this, resource));
            }
        }

        // The tag prompt must be set before the default below, which only fills a still empty
        // value.
        if (isEditingMyCard() && TextUtils.isEmpty(yrqlTags)) yrqlTags = "点击设置更多标签";
        inputFrameView.setText(msg);

        userNameTextView.setText(user.getUserName());

        String city = user.getCity();

        // Keeps what follows the first comma. Example: "Prov,City" gives "City,"; with no comma
        // indexOf returns -1, so the whole string is kept.
        if (!TextUtils.isEmpty(city)) city = city.substring(city.indexOf(",") + 1, city.length()) + ",";
        else city = "";
        String age = "";
        if (user.getAge() > 0) age = user.getAge() + ",";
        if (TextUtils.isEmpty(yrqlTags)) yrqlTags = "神秘气质";
        yrqlTagsTextView.setText(city + age + yrqlTags);
        // The score is halved for the bar. Example: a score of 7 shows 3.5.
        yrqlRatingBar.setRating((float) (user.getYrqlScore() / 2.0));

        final String txUrl = user.getTxImage();
        // The avatar shows a placeholder first; when loaded it is blurred with radius 18 and given
        // 20-pixel corners, but only if the URI still matches txUrl.
        if (emptyTxImg == null) emptyTxImg = ImageUtil.getBitmapByRes(this, R.drawable.guide_aoao);
        userInfoView.setImageBitmap(emptyTxImg);

        ImageUtil.loadBitmapImage(txUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (imageUri.equals(txUrl)) {
                    loadedImage = ImageUtil.blurPic(userInfoView, loadedImage, 18);
                    loadedImage = ImageUtil.getCornerBitmap(loadedImage, 20f);
                    userInfoView.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        // The like tag shows whether this card's user already likes the current user.
        yrqlTagLove.setVisibility(user.isLikeMe() ? View.VISIBLE : View.GONE);
    }

    private void showItem(InterfaceUser user, String url, String msg, final ImageView image) {
        showItem(user, url,null, msg, image);
    }

    /**
     * 展示卡片内容
     *
     * @param index
     */
    private boolean showItem(int index, final ImageView image) {
        // Returns whether something was painted, which onShowNext hands back to the flipper. Index
        // -1 shows the set-your-card hint; index equal to the list size loads the next page
        // instead and returns false.
        boolean result = false;
        if (index == -1) {
            toast("设置你的卡片，才能匹配未来的TA哦~");
            if (UserApi.getMyInfo() == null) {
                finish();
            } else {
                showItem(UserApi.getMyInfo(), null, R.drawable.yrql_set_card_hint, null, image);
                Log.d(TAG, "give up showItem index=-1");
                result = true;
            }

            return result;
        }

        // Negative indexes other than -1, a missing list, or an index past the end are ignored.
        if (index < 0 || YrqlList == null || index > YrqlList.size()) {
            Log.d(TAG, "give up showItem index:" + index + ",yrqlList:" + (YrqlList == null));
            return result;
        }
        // Example: with 50 cards, index 50 requests the page from offset 50; if it brings cards,
        // loadMoreData flips again and index 50 is then valid.
        if (index == YrqlList.size()) {
            Log.d(TAG, "loadMoreData");
            loadMoreData();
            return result;
        }

        // currentMsg is replaced before painting and currentIndex only after, so both point at the
        // shown card.
        currentMsg = new JsonYrqlMsg(YrqlList.get(index));
        showItem(currentMsg, currentMsg.getImgUrl(), currentMsg.getText(), image);
        currentIndex = index;

        // Prefetch five ahead. Example: showing card 10 of 50 starts loading card 15's image; near
        // the end nothing is fetched.
        int i = index + readyImageCount;
        if (i < YrqlList.size()) {
            JsonYrqlMsg jmsg = new JsonYrqlMsg(YrqlList.get(i));
            ImageLoader.getInstance().loadImage(jmsg.getImgUrl(), null);
        }
        result = true;
        return result;
    }

    /**
     * The offset grows before the request, so it names the page being fetched. New cards are
     * appended, and the flip is retried only when addMsg reports it added something.
     */
    private void loadMoreData() {
        mask("加载更多数据...");
        ImageLoader.getInstance().clearMemoryCache();
        msgNumFrm += msgCountReadOneTime;
        YrqlApi.getYrqlList(new DmCallback() {
            @Override
            public void onSucc(Object obj) {
                final JSONArray yrqlList = (JSONArray) obj;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (addMsg(yrqlList, false)) inputFrameView.Flip(true);
                        unmask();
                    }
                });
            }
        }, msgNumFrm);
    }

    /**
     * The frame on screen holds the current picture and the other frame the next one. Example:
     * with frameA on screen, isNext false gives imageA and true gives imageB.
     */
    private ImageView getImageView(boolean isNext) {
        ImageView current;
        if (inputFrameView.getCurrView() == frameA) current = isNext ? imageB : imageA;
        else current = isNext ? imageA : imageB;
        return current;
    }


    /**
     * Set by init only when the first page had cards; show() and the back and confirm buttons
     * check it.
     */
    private boolean hasInitCardList = false;


    /**
     * Static; addMsg sets it on first load to whether the newest card likes the user.
     */
    private static boolean hasYrqlLikeMe = false;

    /**
     * Does nothing unless init loaded cards. Otherwise it raises a statistics event chosen by
     * yrqlData, updates the button image, preloads the first five cards and their avatars, shows
     * card 0 and may start the guide.
     */
    public void show() {
        UAgent.onPageStart(TAG);

        if (hasInitCardList) {
            if (yrqlData.isYrqlStatusEmpty()) UAgent.raise("openOneDay");
            else UAgent.raise("OpenOnedayWithStatus");

            yrqlLoverEmptyImg.setVisibility(View.GONE);

            final UserBtn yrqlBtn = UsrBtnAdapter.getUserBtn("btnYrql");
            if (yrqlBtn != null) {
                // The button image is changed on MainActivity's UI thread.
                Core.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        yrqlBtn.getUser().imageSrc = R.drawable.btn_yrql;
                        yrqlBtn.RefreshImage();
                    }
                });
            }

            currentIndex = 0;
            // With fewer than five cards get throws once the list ends; the catch stops the
            // preload there and the page still opens.
            try {
                for (int i = 0; i < readyImageCount; i++) {
                    JsonYrqlMsg json = new JsonYrqlMsg(YrqlList.get(i));
                    ImageLoader.getInstance().loadImage(json.getImgUrl(), null);
                    ImageLoader.getInstance().loadImage(json.getTxImage(), null);
                }
            } catch (Exception ex) {
            }

            showCntMainPage();

            // If UserBtn flagged someone liking the user but the newest loaded card does not like
            // them, a toast says that person was already matched; both flags are then cleared.
            if (!hasYrqlLikeMe && UserBtn.hasYrqlLikeMe) {
                hasYrqlLikeMe = false;
                UserBtn.hasYrqlLikeMe = false;
                toast("来晚了，喜欢你的人已被匹配，下次来早一点吧");
            }

            startGuide();
        }
    }


    /**
     * Clears the list flag and the like flag and ends the page-statistics record.
     */
    public void hide() {
        hasInitCardList = false;
        UserBtn.hasYrqlLikeMe = false;
        UAgent.onPageEnd(TAG);
    }


    /**
     * 初次进一日情侣所执行的加载数据
     * @param yrqlList
     * @param cb
     */
    public void init(JSONArray yrqlList, final DmCallback cb) {
        // Starts a fresh list from offset 0. cb always fires: at once with null if nothing is left
        // after filtering, or once the first card's image loads, fails or is cancelled.
        msgNumFrm = 0;
        YrqlList = new ArrayList<JSONObject>();
        addMsg(yrqlList, true);
        if (YrqlList.size() == 0) {
            cb.onSucc(null);
        } else {
            JsonYrqlMsg msg = new JsonYrqlMsg(YrqlList.get(0));
            ImageLoader.getInstance().loadImage(msg.getTxImage(), null);
            ImageLoader.getInstance().loadImage(msg.getImgUrl(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    cb.onSucc(view);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The first picture is placed into the visible image before show() is called.
                    getImageView(false).setImageBitmap(bitmap);
                    cb.onSucc(view);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    cb.onSucc(view);
                }
            });
            hasInitCardList = true;
        }
    }

    //*******isFirstTime主要判断是第一次加载（看到的是卡片主页面）与第二次加载（卡片内容全部过了一遍，进行的数据的再次重载）*******//

    /**
     * 添加 一日情侣匹配 的信息
     *
     * @param yrqlList
     * @return 是否有新增数据
     */
    private boolean addMsg(JSONArray yrqlList, boolean isFirstTime) {
        // Returns true when the page had any entries, even if all were filtered out. An empty page
        // clears currentMsg and shows the empty picture. On first load, cards that like the user
        // are set aside, the rest shuffled, and those cards put back in front in their original
        // order.
        boolean result = false;
        if (yrqlList.length() == 0) {
            currentMsg = null; // no card is shown while the empty picture is
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    yrqlLoverEmptyImg.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // The memory cache is cleared before each non-empty page, as loadMoreData also does.
            ImageLoader.getInstance().clearMemoryCache();//加载前清除所有内存缓存
            String likeMeUrl = "";

            int isLikeMeCount = 0;
            List<JSONObject> likeMeList= null;
            if (isFirstTime) likeMeList = new ArrayList<JSONObject>(); //匹配消息前腾出固定位置，之后统一放回

            for (int i = 0; i < yrqlList.length(); i++) {
                try {
                    JSONObject msg = yrqlList.getJSONObject(i);

                    boolean isLikeMe = JsonYrqlMsg.isLikeMe(msg); //记录卡片是匹配信息还是卡片信息
                    if (isFirstTime) {
                        if (i == 0) hasYrqlLikeMe = isLikeMe; //最近一张卡片是匹配还是卡片信息
                        isLikeMeCount++;
                    }

                    String msgid = msg.getString("msgId");//判断是否被删除
                    if (!yrqlData.isMsgDel(msgid)) {
                        String imgUrl = msg.getString("imgUrl");//去重复
                        // Entries with msgId "0" record their image URL. A later entry whose URL
                        // is in that record is skipped; since the record starts with ";", a match
                        // is never at index 0, so > 0 finds any match.
                        if ("0".equals(msgid)) likeMeUrl += ";" + imgUrl;
                        else if (likeMeUrl.indexOf(imgUrl) > 0) continue;

                        // On later pages cards that like the user are appended in server order
                        // without shuffling, since likeMeList is only built on first load.
                        if (isFirstTime && isLikeMe) likeMeList.add(msg);  //匹配信息腾出来
                        else YrqlList.add(msg);  //不是匹配信息先放进去。 或是匹配消息，直接加载
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }

            // Example: entries L1, C1, L2, C2 where L cards like the user give C1 and C2 shuffled,
            // then L1 at 0 and L2 at 1, so the list is L1, L2 followed by the shuffled cards.
            if (isFirstTime) {  //第一次加载的话，卡片列表打乱
                Collections.shuffle(YrqlList);
                for (int i = 0; i < likeMeList.size(); i++) {
                    YrqlList.add(i, likeMeList.get(i));
                }
            }
            result = true;
        }

        return result;
    }

    /**
     * Asks for confirmation in a dialog built by YrqlScorer and on confirm deletes the partner
     * with the action "DELETE".
     */
    public static void doYrqlDelete(JsonUser user, final BaseActivity activity, final DmCallback cb){
        View cntView = YrqlScorer.getCmmCntView(activity, user, "你要删除一日情侣\"" + user.getUserName() + "\"", true);
        activity.confirm(cntView, "确定删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteYrql(user, activity, "DELETE", cb);
                dialog.dismiss();
            }
        }, "取消", null, null);
    }

    /**
     * 删除rqql
     *
     * @param user
     * @param activity
     */
    public static void deleteYrql(final JsonUser user, final BaseActivity activity, final String action, final DmCallback cb) {
        // The chain runs in order: delete the friend, refresh the friend list, then on the UI
        // thread record the score, close that user's chat and notify cb. The mask is removed on
        // every path, and an error at either step skips the rest.
        activity.mask("正在断开联系...");
        UserApi.deleteFriend(new DmCallback() {
            @Override
            public void onSucc(Object obj) {
                Core.mainActivity.refresFriendList(new DmCallback() {
                    @Override
                    public void onSucc(Object obj) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                YrqlScorer.doYrqlScore(user, action);
                                activity.unmask();
                                ChatActivity.closeIfIsUser(user.getHuanXinId());
                                activity.toast("已断开一日情侣联系");
                                if (cb != null) cb.onSucc(obj);
                            }
                        });
                    }

                    @Override
                    public void onError(Object obj) {
                        activity.unmask();
                    }
                });
            }

            @Override
            public void onError(Object obj) {
                activity.unmask();
            }
        }, user.getUserId(), user.getHuanXinId());
    }

    /**
     * Yrql 匹配之后的弹窗提示
     *
     * @param message
     */
    public static void handledYrqlMatchMsg(EMMessage message) {
        // Needs an active activity to host the dialog; without one the message is dropped with a
        // log entry.
        final BaseActivity activity = Core.getActivityOn();
        if (activity == null) {
            Log.e(TAG, "activityOn null:" + (activity == null));
            return;
        }

        String prefix = "", tarUsrName = "", tarUserTx = "";
        try {
            // The partner is the other side of the pair: if the user's id is in "aUserId", the
            // partner's fields are read with prefix "b", otherwise with "a".
            if (G.getUserId().equals(message.getStringAttribute("aUserId"))) prefix = "b";
            else prefix = "a";

            tarUsrName = message.getStringAttribute(prefix + "UserName");
            tarUserTx = message.getStringAttribute(prefix + "TxImage");

            // UpYun-hosted avatars get the "!min" suffix before display.
            if (ImageUtil.isUpYunImg(tarUserTx)) tarUserTx += "!min";
            Core.mainActivity.refresFriendList(null);
        } catch (Exception e) {
            Log.e(TAG, "error:" + e.getMessage());
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cntView = inflater.inflate(R.layout.customdialog_cnt_img_txt_view, null);
        ImageView imageView = (ImageView) cntView.findViewById(R.id.custDCITImage);
        ImageUtil.displayImage(imageView, tarUserTx, 25);

        TextView txtView = (TextView) cntView.findViewById(R.id.custDCITText);
        txtView.setText("你与\"" + tarUsrName + "\"相互喜欢了对方，成为一日情侣");

        activity.alert(cntView, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Closing the dialog also closes the screen when Core reports it is active.
                if (Core.isYrqlActivityOn()) activity.finish();
            }
        });

        // The match counter is raised as soon as the dialog is shown, not when it is closed.
        UAgent.raise("matchCount");
    }

    public void startGuide() {
        // Runs only while Core.isGuideShown reports this guide as not shown.
        if (!Core.isGuideShown("guideYrqlShown")) {
            final Guide guide = new Guide(this);
            final ImageView iv = guide.getImageView(R.drawable.newer_guide_android_3);
            guide.show(null);
            // Positioning waits 200 ms so the guide image and button have sizes. The image is
            // centred over the button and placed just above it. Example: button at x 100 and width
            // 80, image width 60 gives x = 100 - 30 + 40 = 110, and y is the button top minus the
            // image height.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int[] location = new int[2];
                    yrqlBtnLove.getLocationOnScreen(location);
                    iv.setX((float) (location[0] - (iv.getWidth() * 0.5) + (yrqlBtnLove.getWidth() * 0.5)));
                    iv.setY(location[1] - iv.getHeight());
                }
            }, 200);
        }
    }

}
