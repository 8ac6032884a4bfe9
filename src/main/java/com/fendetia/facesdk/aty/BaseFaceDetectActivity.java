/*
 * Runs a camera face-detection screen that subclasses build on. initFaceDetect finds the views,
 * sizes the preview to 480:640 and registers the face-found and camera-error callbacks; it must
 * run before onResume, onPause or onDestroy, which use the objects it creates. Lifecycle methods
 * stop and restart the preview, detection and accelerometer, and re-apply dark-light mode when it
 * was chosen. A quick double tap switches dark-light mode, and a timer shows a no-face prompt
 * until a face is seen. When a face is found, detection stops, the camera is hidden and the
 * mFaceCallback hook runs.
 */
package com.fendetia.facesdk.aty;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendetia.facesdk.common.DebugMode;
import com.fendetia.facesdk.common.PermissionChecker;
import com.fendetia.facesdk.common.SAnimation;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.ScreenModeUtils;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.view.FaceDetectView;
import com.fendetia.facesdk.view.LoadingView;
import com.selvito.androidapi.face.Accelerometer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseFaceDetectActivity extends BaseActivity {

    protected boolean mCanStartNightMode = true; //是否能够开启暗光线模式, 如果识别到人脸了就不允许开启暗光线模式

    /**
     * Kept apart from nightModeOn: onPause turns the screen mode off but leaves this set, so
     * resumeDetection and faceDetection switch night mode back on.
     */
    protected boolean mIsOnNightMode = false; //当前是否在暗光模式

    protected FaceDetectView mFaceRegistView; //人脸检测控件

    protected TextView mTvBarTitle; //人脸是中间的title

    protected LoadingView mLoadingView; //菊花

    protected View mViewContain; //活体和扫脸的摄像机区域

    /**
     * Delayed work here uses postDelayed, and those runnables bypass handleMessage, so each one
     * checks isFinishing or a null view itself.
     */
    protected ActivityHandler mHandler = new ActivityHandler(this);

    /**
     * Set true only 100 ms after faceDetection starts, and cleared when a face is found;
     * resumeDetection restarts detection only while it is true.
     */
    private boolean mIsFaceDete = false; //当前是否开启了人脸检测

    /**
     * Assigned only in the face callback; onDestroy deletes it when it exists and isDeleteFile
     * returns true.
     */
    protected File mFile; //人脸数据文件

    /**
     * When true, analytics events 101 to 105 are recorded at detection start, face found, no-face
     * prompt, night mode on and night mode off.
     */
    protected boolean mAddData = false; //是否增加数据的统计

    protected RelativeLayout mRlroot; //点击用

    public Accelerometer acc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Later lifecycle methods depend on the fields set here: onResume uses acc and
     * permissionChecker, and onDestroy reaches the tip views through stopNoFaceTimer.
     */
    protected void initFaceDetect() {
        acc = new Accelerometer(mContext);
        acc.start();
        permissionChecker = new PermissionChecker(this);

        screenModeUtils = new ScreenModeUtils(mContext);
        mRlroot = (RelativeLayout) findViewById("rlroot");
        nightModeView = findViewById("nightmodeview");
        mFaceRegistView = (FaceDetectView) findViewById("mFaceRegistView");
        noFaceTipView = (TextView) findViewById("t_nofacetips");
        scanBgView = (ImageView) findViewById("scanfacebg");
        mViewContain = findViewById("camerashade");
        mTvBarTitle = (TextView) findViewById("bar_title");
        mLoadingView = (LoadingView) findViewById("wiget_loading");


        // Keeps the preview at 480:640, multiplying before dividing so integer math keeps
        // precision, e.g. a height of 1920 gives 1920 * 480 / 640 = 1440 wide; any orientation
        // other than portrait or landscape leaves the size and landscape unchanged.
        ViewGroup.LayoutParams params = mFaceRegistView.getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.height = SuperIDUtils.getScreenSizeArray(mContext)[0];
            params.width = params.height * 480 / 640;
            landscape = false;
            mFaceRegistView.setLand(false);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.width = SuperIDUtils.getScreenSizeArray(BaseFaceDetectActivity.this)[1];
            params.height = params.width * 480 / 640;
            landscape = true;
            mFaceRegistView.setLand(true);
        }


        faceCallback();
        cameraError();
        setupNightModeToggle();
        // setOnClickListener makes the root clickable, so this call afterwards keeps the
        // double-tap listener inactive until the root is made clickable again.
        mRlroot.setClickable(false);
    }

    /**
     * This double tap only turns dark-light mode on: a tap more than 300 ms after the first
     * restarts the count, and a second tap within 300 ms disables the root, calls hidePopView and,
     * 800 ms later, enters night mode and restarts detection.
     */
    private void setupNightModeToggle() {
        mRlroot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (firstClickTime != 0 && System.currentTimeMillis() - firstClickTime > 300) {
                    count = 0;
                }
                count++;
                if (count == 1) {
                    firstClickTime = System.currentTimeMillis();
                }
                // 两次点击小于某个值的时候就会开启暗光模式
                else if (count == 2) {
                    secondClickTime = System.currentTimeMillis();
                    if (secondClickTime - firstClickTime < 300) {
                        mRlroot.setClickable(false);
                        hidePopView();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mFaceRegistView == null) return;
                                mIsOnNightMode = true;
                                mFaceRegistView.setNightMode(true);
                                mViewContain.setVisibility(View.GONE);
                                faceDetection();
                            }
                        }, 800);
                    }
                }
            }
        });
    }

    /**
     * After a camera error, waits 500 ms, then shows the permission dialog if the camera object is
     * still null, or otherwise restarts detection.
     */
    private void cameraError(){
        mFaceRegistView.cameraError(new FaceDetectView.ICameraError() {
            @Override
            public void cameraError() {
                if(isFinishing()) return;
                //使用消除相机错误状态的消息
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mFaceRegistView == null) return;
                        if(mFaceRegistView.isCameraNull()){
                            if (!isFinishing()) permissionChecker.showDialog();
                        }else {
                            faceDetection();
                        }
                    }
                }, 500);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch(action){
            case MotionEvent.ACTION_DOWN:
                if(mCanStartNightMode){
                    if(firstTapTime!=0&&System.currentTimeMillis() - firstTapTime > 300){
                        tapCount = 0;
                    }
                    tapCount++;
                    if(tapCount == 1){
                        firstTapTime = System.currentTimeMillis();
                    }else if(tapCount == 2){
                        secondTapTime = System.currentTimeMillis();
                        if(secondTapTime - firstTapTime < 300){
                            if(!nightModeOn){
                                onNightMode();
                                mIsOnNightMode = true;
                            }else{
                                offNightMode(true);
                                mIsOnNightMode = false;
                            }
                            mFaceRegistView.setNightMode(nightModeOn);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return true;
    }

    /**
     * Stops the no-face timer so the prompt does not appear while night mode is on.
     */
    protected void onNightMode(){
        if(mAddData)mEAnalytics.addEvent("104");
        screenModeUtils.setOnNightMode();
        this.nightModeOn = true;
        nightModeView.setVisibility(View.VISIBLE);
        nightModeView.setAnimation(SAnimation.alphaShow());
        stopNoFaceTimer();
    }

    /**
     * restartTimer says whether to restart the no-face timer. It is false after a face is found, so no
     * prompt follows.
     */
    protected void offNightMode(boolean restartTimer){
        if(mAddData)mEAnalytics.addEvent("105");
        nightModeOn = false;
        nightModeView.setAnimation(SAnimation.alphaHide());
        nightModeView.setVisibility(View.GONE);
        screenModeUtils.setOffNightMode();
        if(restartTimer)startNoFaceTimer();
    }

    public void onResume() {
        super.onResume();
        acc.start();
        // Without camera permission, detection waits for onRequestPermissionsResult, which resumes
        // it once the checker reports success.
        if(permissionChecker.checkPermission(Manifest.permission.CAMERA)){
            resumeDetection();
        }
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(permissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults)){
            resumeDetection();
        }
    }

    /**
     * Any exception is printed and swallowed, so a failed restart leaves the screen without
     * detection instead of crashing.
     */
    private void resumeDetection(){
        try{
            mFaceRegistView.onResume();
            if(mIsFaceDete) mFaceRegistView.startFaceDetect(); //开始人脸检测
            // onPause cleared the screen mode but not mIsOnNightMode, so night mode is applied
            // again here.
            if(mIsOnNightMode) onNightMode();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onPause() {
        DebugMode.debug(">>>>>>>onPause>>>>>>>>>");
        mFaceRegistView.onStop();
        mFaceRegistView.stopFaceDetect();
        acc.stop();
        if(nightModeOn)
            offNightMode(true);
        super.onPause();
    }


    /**
     * 页面销毁方法， 这里删除了图片
     */
    @Override
    protected void onDestroy() {
        // The file is removed only when it exists and the subclass's isDeleteFile allows it.
        if(mFile != null && mFile.exists()){
            if(isDeleteFile()) mFile.delete();
        }
        // With the view nulled, pending delayed runnables and faceDetection return early.
        mFaceRegistView = null;
        stopNoFaceTimer();
        super.onDestroy();
    }

    protected abstract boolean isDeleteFile();

    /**
     * 人脸识别
     */
    protected void faceDetection() {
        if(mFaceRegistView == null) return;
        if(mAddData)mEAnalytics.addEvent("101");
        // In night mode onNightMode stops the timer, so the no-face prompt runs only in normal
        // mode.
        if (mIsOnNightMode) {
            onNightMode();
            mIsOnNightMode = true;
        } else {
            startNoFaceTimer();
        }
        mCanStartNightMode = true; //重置暗光模式
        mFaceRegistView.setSurfaceViewVisibility(View.VISIBLE); //显示出摄像
        // Detection starts 100 ms after the preview is shown, and mIsFaceDete is set only then, so
        // a pause inside that window does not restart detection on resume.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isFinishing()) return;
                mIsFaceDete = true;
                if (mFaceRegistView != null) mFaceRegistView.startFaceDetect(); //开始人脸检测
            }
        }, 100);
    }

    /**
     * 人脸图片采集的回调方法
     */
    private void faceCallback() {

        // Order matters: night mode ends without restarting the timer, the timer stops, the
        // preview hides and detection is marked off before the hook runs.
        mFaceRegistView.setFaceCallback(new FaceDetectView.IFaceCallback() {
            @Override
            public void faceCallback() {
                if(mAddData)mEAnalytics.addEvent("102");
                mCanStartNightMode = false; //扫到人脸后就不允许开启暗光模式
                if (nightModeOn) offNightMode(false);
                stopNoFaceTimer();

                mFaceRegistView.setSurfaceViewVisibility(View.INVISIBLE); //隐藏摄像头
                mIsFaceDete = false;
                mFaceCallback();
                // Assigned after mFaceCallback returns, so the hook still sees the previous mFile,
                // null on the first detection.
                mFile = new File(SDKConfig.TEMP_PATH + "/face.bin");
            }
        });
    }

    protected void mFaceCallback(){};

    /**
     * 指定多长时间没有人脸就显示出提示
     */
    Timer nightTimer;
    TimerTask nightTimerTask;
    // 切换夜晚模式需要的东西
    private boolean nightModeOn = false;
    private long firstClickTime;
    private long secondClickTime;
    private int count;
    private View nightModeView;
    private ScreenModeUtils screenModeUtils;
    boolean landscape;
    private TextView noFaceTipView;
    private ImageView scanBgView;
    private long firstTapTime;
    private long secondTapTime;
    private int tapCount;
    PermissionChecker permissionChecker;
    protected void hidePopView() {
    }

    /**
     * Cancels any running timer and task first, so at most one prompt schedule is live.
     */
    private void startNoFaceTimer() {
        if (nightTimer != null) {
            nightTimer.cancel();
            nightTimer = null;
        }
        if (nightTimerTask != null) {
            nightTimerTask.cancel();
            nightTimerTask = null;
        }
        nightTimer = new Timer();
        nightTimerTask = new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the timer's own thread, so view changes are posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @SuppressLint("ShowToast")
                    @Override
                    public void run() {
                        if(isFinishing()) return;
                        if(mAddData)mEAnalytics.addEvent("103");
                        noFaceTipView.setVisibility(View.VISIBLE);
                        noFaceTipView.setAnimation(SAnimation.alphaShow());
                        scanBgView.setVisibility(View.VISIBLE);
                        scanBgView.setAnimation(SAnimation.animAlpha(scanBgView, mFaceRegistView, noFaceTipView));
                    }
                });
            }

        };
        // First prompt after 12000 ms, then again every 13200 ms (1000 * 13.2 cast to long) until
        // stopNoFaceTimer cancels it.
        nightTimer.schedule(nightTimerTask, (long) (1000 * 12), (long) (1000 * 13.2));
    }

    /**
     * Cancels the timer and task and clears the prompt animations; noFaceTipView and scanBgView
     * must already be set by initFaceDetect.
     */
    private void stopNoFaceTimer() {
        if (nightTimer != null) {
            nightTimer.cancel();
            nightTimer = null;
        }
        if (nightTimerTask != null) {
            nightTimerTask.cancel();
            nightTimerTask = null;
        }
        noFaceTipView.clearAnimation();
        scanBgView.clearAnimation();
    }

    static class ActivityHandler extends Handler {
        /**
         * Only a weak reference, so queued messages do not keep a destroyed activity reachable.
         */
        private WeakReference<BaseFaceDetectActivity> activityRef;

        public ActivityHandler(BaseFaceDetectActivity activity) {
            activityRef = new WeakReference<BaseFaceDetectActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if(activityRef.get().isFinishing()) return;
            super.handleMessage(msg);
        }
    }
}
