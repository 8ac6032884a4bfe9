/*
 * Runs a camera face capture and uploads the captured face file to a remote attribute service,
 * passing the JSON reply to methods that subclasses override. initFaceEmotion must run after the
 * layout is set, because it looks up views by resource name. onResume then starts the preview and
 * detection. faceDetecion arms a capture, and when the view reports a face, faceCallback picks a
 * user-scoped or app-scoped upload based on the cached access token. Upload errors go through
 * requestFail, which may refresh the app token and retry, close the screen, or call
 * getFaceDataFail.
 */
package com.fendetia.facesdk.aty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fendetia.facesdk.SuperID;
import com.fendetia.facesdk.common.Cache;
import com.fendetia.facesdk.common.DebugMode;
import com.fendetia.facesdk.common.MResource;
import com.fendetia.facesdk.common.SDKConfig;
import com.fendetia.facesdk.common.SuperIDUtils;
import com.fendetia.facesdk.net.MsdkAppGetAttributes;
import com.fendetia.facesdk.net.MsdkGetAttributes;
import com.fendetia.facesdk.view.FaceRegistView;
import com.selvito.androidapi.face.Accelerometer;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Aty_CommonFaceEmotion extends Activity
{
    /**
     * Camera view that draws onto infoSurfaceView and reports a detected face through the callback
     * set in initFaceEmotion.
     */
    private FaceRegistView mFaceRegistView;
    private SurfaceView infoSurfaceView;
    private FrameLayout container;
    /**
     * Set true by faceDetecion and cleared by faceCallback; onResume reads it to start the
     * detection thread again when a capture was requested but had not finished.
     */
    private boolean isfacedete = false;
    /**
     * Started in initFaceEmotion and handed to the face view.
     */
    private Accelerometer acc;
    public static Aty_CommonFaceEmotion instance = null;
    /**
     * Captured face data at TEMP_PATH/face.bin; assigned in faceCallback, sent with each upload
     * and deleted in onDestroy if it exists.
     */
    private File file;

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
    }

    /**
     * Needs a content view that has views named mFaceRegistView, infoSurfaceView and container; if
     * one is missing, findViewById returns null and the calls below throw a NullPointerException.
     */
    public void initFaceEmotion()
    {
        // Static reference to the current screen; each new instance replaces it, and the current
        // one clears it in onDestroy.
        instance = this;
        acc=new Accelerometer(this);
        acc.start();
        mFaceRegistView = (FaceRegistView) findViewById(MResource.getIdByName(getApplication(), "id", "mFaceRegistView"));
        infoSurfaceView = (SurfaceView) findViewById(MResource.getIdByName(getApplication(), "id", "infoSurfaceView"));
        container = (FrameLayout) findViewById(MResource.getIdByName(getApplication(), "id", "container"));
        // The face view draws its overlay onto this SurfaceView rather than its own surface.
        mFaceRegistView.setSurfaceView(infoSurfaceView);
        mFaceRegistView.setAccelerometer(acc);
        // These flags are set before onResume starts the preview, so detection runs in silent,
        // emotion mode without a border: silent means the liveness-checked capture, not fast detect.
        mFaceRegistView.sIsFastDetect = false;
        mFaceRegistView.sIsCommonFaceEmotion = true;
        mFaceRegistView.sShowBorder = false;
        mFaceRegistView.setFaceCallback(new FaceRegistView.IFaceCallback()
        {
            @Override
            public void faceCallback()
            {
                Aty_CommonFaceEmotion.this.faceCallback();
            }
        });
        // Without the preview right the container is INVISIBLE, which hides the preview but keeps
        // its layout space, unlike GONE.
        if (SuperIDUtils.appActionRight(this,SDKConfig.RIGHT_ACCESSPREVIEW))
        {
            container.setVisibility(View.VISIBLE);
        }
        else
        {
            container.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume()
    {
        // Preview and detection restart on every return to the foreground, because onPause pauses
        // the view.
        mFaceRegistView.onStartPreview(this);
        mFaceRegistView.detection();
        if (isfacedete)
            mFaceRegistView.sThread.start();
        super.onResume();
    }

    @Override
    public void onPause()
    {
        mFaceRegistView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        if (file != null && file.exists())
            file.delete();
        mFaceRegistView.resetCamera();
        // Cleared only when it still points here, so a newer screen's reference is not wiped.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * 设置预览SurfaceView大小
     *
     * @param width {@code int} 宽度
     * @param height {@code int} 高度
     */
    public void setFrameSize(int width, int height)
    {
        // The cast requires the container's parent to be a RelativeLayout; the sizes are given in
        // dp and converted to pixels.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();

        params.width = SuperIDUtils.dipToPixels(this, width);
        params.height = SuperIDUtils.dipToPixels(this, height);

        container.setLayoutParams(params);
    }

    /**
     * 活体检测，人脸检测，粗略检测
     */
    public void faceDetecion()
    {
        // Recorded so that onResume can restart the thread if the screen is paused before the face
        // callback arrives.
        isfacedete = true;
        // Runs 100 ms later on the looper of the calling thread, which is the main thread when
        // called from the UI.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                // A running thread is re-armed by resetting its flags, with the count back to 0,
                // so a new capture round begins without starting the thread again.
                if (mFaceRegistView.sThread.isAlive())
                {
                    mFaceRegistView.sIsStart = true;
                    // 拍照
                    mFaceRegistView.sSavePic = true;
                    mFaceRegistView.sCount = 0;
                }
                else
                    mFaceRegistView.sThread.start();
            }
        }, 100);
    }

    /**
     * 检测完成回调，人脸上传
     */
    public void faceCallback()
    {
        // The subclass hook runs before the upload starts.
        requestFaceData();
        isfacedete=false;
        file = new File(SDKConfig.TEMP_PATH + "/face.bin");
        // An empty access token means no user is logged in, so the app-scoped request or the login
        // hook is used.
        if (Cache.getCached(this, SDKConfig.KEY_ACCESSTOKEN).equals(""))
        {
            if (SuperIDUtils.appActionRight(this, "appGetEmotion"))
            {
                requestAppGetEmotion();
            }
            else
            {
                DebugMode.info(getString(MResource.getIdByName(Aty_CommonFaceEmotion.this, "string", "superid_tips_nologin")));
                loginWithSuperID();
            }
        }
        else
        {
            // User-scoped upload with the app token, access token and face file; the JSON reply
            // becomes a string through concatenation.
            new MsdkGetAttributes(this, Cache.getCached(this, SDKConfig.KEY_APPTOKEN), Cache.getCached(this, SDKConfig.KEY_ACCESSTOKEN), file, new MsdkGetAttributes.SuccessCallback()
            {
                @Override
                public void onSuccess(JSONObject josn) throws JSONException
                {
                    faceDataCallback(josn + "");
                }
            }, new MsdkGetAttributes.FailCallback()
            {
                @Override
                public void onFail(int errorCode)
                {
                    requestFail(errorCode);
                }
            });
        }

    }

    /**
     * App-scoped upload that sends the device id instead of an access token.
     */
    final void requestAppGetEmotion()
    {
        new MsdkAppGetAttributes(this, Cache.getCached(this, SDKConfig.KEY_APPTOKEN), Cache.getCached(this, SDKConfig.KEY_DEVICEID), file, new MsdkAppGetAttributes.SuccessCallback()
        {
            @Override
            public void onSuccess(JSONObject josn) throws JSONException
            {
                faceDataCallback(josn + "");
            }
        }, new MsdkAppGetAttributes.FailCallback()
        {
            @Override
            public void onFail(int errorCode)
            {
                requestFail(errorCode);
            }
        });
    }

    protected void requestFail(int errorCode)
    {
        switch (errorCode)
        {
            // An expired app token opens a dialog that cannot be dismissed. Retry fetches a new
            // app token and repeats the app-scoped request, even when the user-scoped one failed;
            // if the fetch fails, this branch runs again and shows the dialog again. Back closes
            // the screen with NETWORKFAIL.
            case SDKConfig.APPTOKEN_EXPIRED:
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(MResource.getIdByName(getApplication(), "string", "superid_tips_neterror")).setCancelable(false)
                        .setPositiveButton(MResource.getIdByName(getApplication(), "string", "superid_action_retry"), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SuperID.requestApptoken(Aty_CommonFaceEmotion.this, new SuperID.SuccessCallback()
                                {

                                    @Override
                                    public void onSuccess(String apptoken)
                                    {
                                        requestAppGetEmotion();
                                    }
                                }, new SuperID.FailCallback()
                                {
                                    @Override
                                    public void onFail()
                                    {
                                        requestFail(SDKConfig.APPTOKEN_EXPIRED);
                                    }
                                });
                            }
                        }).setNegativeButton(MResource.getIdByName(getApplication(), "string", "superid_action_back"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        setResult(SDKConfig.NETWORKFAIL);
                        finish();
                    }
                }).show();
                break;
            // Code 1016 closes the screen with result 117 and does not call getFaceDataFail.
            case 1016:
                setResult(117);
                finish();
                break;
            default:
                // Every other code goes to the subclass failure hook.
                getFaceDataFail();
                break;
        }

    }

    public void startCameraPreView()
    {
        mFaceRegistView.startPreview();
    }

    public void stopCameraPreView()
    {
        mFaceRegistView.stopPreview();
    }

    /**
     * 上传人脸获取用户信息
     */
    public void requestFaceData()
    {
    }

    /**
     * 获取用户信息成功回调
     */
    public void faceDataCallback(String data)
    {
    }

    /**
     * 获取用户信息失败回调
     */
    public void getFaceDataFail()
    {

    }

    /**
     * 登录SuperID 登录认证页面
     */
    public void loginWithSuperID()
    {

    }

}
