/*
 * Static helpers for a face SDK: checking phone numbers and emails, turning, scaling, mirroring
 * and cropping bitmaps, reading device, network and package details, and keeping small files under
 * SDKConfig.TEMP_PATH. The face upload path starts with savenv21topic, which writes a camera frame
 * as JPEG to face.bin. getFileMap then decodes face.bin with getBitmapByPath, crops a mirrored
 * 480x480 square with clipFaceAvatar and writes it as faceImg.JPEG through saveBitmap. writeSth
 * and readSth keep Base64 text in that directory, and getSidDeviceID reads a device id from there
 * before trying the Cache. Several methods read values that other code puts in Cache, such as face
 * rectangle edges and app action rights.
 */
package com.fendetia.facesdk.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All methods are static, and the only state is the compiled email pattern below.
 */
public class SuperIDUtils {

    /**
     * With tip false, only 11-character strings are tested against the pattern, so any other
     * length gives false. With tip true, the pattern is skipped and any non-empty string passes.
     * When tip is false, length() runs before any null check, so a null mobiles throws
     * NullPointerException.
     */
    public static boolean isMobileNO(String mobiles, boolean tip) {
        boolean flag = false;

        if (!tip) {
            if (mobiles.length() == 11) {
                // Accepts 13x and 18x with any third digit, 14x and 15x with any third digit
                // except 4, and 17x, each followed by exactly 8 more digits: 13912345678 matches,
                // 15412345678 does not.
                String telRegex = "^((13[0-9])|(14[^4,\\D])|(15[^4,\\D])|(18[0-9]))\\d{8}$|" + "^1(7[0-9])\\d{8}$";
                flag = Pattern.compile(telRegex).matcher(mobiles).matches();
            }
        } else {
            if (mobiles == null || mobiles.equals("")) {
                flag = false;
            } else {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * The matrix rotates about the origin, and createBitmap sizes the output to the rotated
     * bounds, so 90 degrees swaps width and height. filter=true smooths the resampled pixels. A
     * null bitmap gives null.
     */
    public static Bitmap rotateImage(int angle, Bitmap bm) {
        if (bm == null) return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    /**
     * data must be one NV21 frame of exactly 640x480, i.e. 640*480*3/2 = 460800 bytes. It is
     * encoded to JPEG at quality 100, decoded, rotated by -angle, then re-encoded at quality into
     * TEMP_PATH/face.bin, so face.bin holds JPEG data.
     */
    public static void savenv21topic(Context context, byte[] data, int quality, int angle) {
        // isFileExist("") tests TEMP_PATH itself, so the directory is made before face.bin is
        // opened; an IOException is only printed.
        if (!SuperIDUtils.isFileExist("")) {
            try {
                createSDDir("");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A null frame returns after the directory step and leaves any earlier face.bin as it was.
        if (data == null) return;
        final YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, 640, 480, null);
        ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
        // Quality 100 for this in-memory JPEG leaves the loss to the final compress, which uses
        // the caller's quality.
        yuvImage.compressToJpeg(new Rect(0, 0, 640, 480), 100, jpegStream);
        Bitmap bmp = BitmapFactory.decodeByteArray(jpegStream.toByteArray(), 0, jpegStream.toByteArray().length);
        // The angle is negated, so angle = 90 turns the frame 90 degrees counter-clockwise and
        // 640x480 becomes 480x640.
        Bitmap returnBm = rotateImage(-angle, bmp);
        try {
            jpegStream.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        String imagePath = SDKConfig.TEMP_PATH + "/face.bin";
        File file = new File(imagePath);
        FileOutputStream outStream = null;
        try {
            // Opened without append, so each call replaces the previous face.bin.
            outStream = new FileOutputStream(file);
            // If decoding failed, the file is still created but stays empty, and getFileMap later
            // treats it as undecodable and returns null.
            if (returnBm != null) {
                returnBm.compress(Bitmap.CompressFormat.JPEG, quality, outStream);// 把数据写入文件
            }
            try {
                outStream.flush();
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * True when queryIntentActivities finds at least one activity for the intent; flags 0 adds no
     * filter such as MATCH_DEFAULT_ONLY.
     */
    public static boolean isIntentSafe(Activity activity, Intent intent) {
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return activities.size() > 0;
    }

    public static String getRealPath(Context context, Uri fileUrl) {
        String fileName = null;
        if (fileUrl != null) {
            if (fileUrl.getScheme().compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
                Cursor cursor = null;
                try {
                    String[] proj = {MediaStore.Images.Media.DATA};
                    cursor = context.getContentResolver().query(fileUrl, proj, null, null, null);
                    // A null cursor or a missing column throws here; the Throwable handler logs it
                    // and fileName stays null.
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst()) {
                        fileName = cursor.getString(column_index);
                    }
                } catch (Throwable e) {
                    Log.d("getRealPath", "", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if (fileUrl.getScheme().compareTo(ContentResolver.SCHEME_FILE) == 0) // file:///开头的uri
            {
                //替换file://
                fileName = fileUrl.toString().replace("file://", "");
            }
        }
        return fileName;
    }

    // 通过路径获取图片
    public static Bitmap getBitmapByPath(Context context, String m_filePath) {
        return getBitmapByPath(context, m_filePath, null);
    }

    public static Bitmap getBitmapByPath(Context context, String m_filePath, BitmapFactory.Options options) {
        Bitmap bmp = null;
        InputStream in = null;
        try {
            // 图片解码参数
            Options opts = new Options();
            // 先只读取图片尺寸
            opts.inJustDecodeBounds = true;
            File file = new File(m_filePath);
            in = new FileInputStream(file);
            // With inJustDecodeBounds set, this decode returns no pixels and only fills outWidth
            // and outHeight in opts.
            bmp = BitmapFactory.decodeStream(in, null, opts);
            opts.inSampleSize = calculateInSampleSize(opts, 600, 800);
            // Clearing the flag makes the next decode return pixels. decodeFile reopens the path,
            // so the stream above serves only the bounds pass. A missing or undecodable file
            // leaves bmp null.
            opts.inJustDecodeBounds = false;
            //使用获取到的inSampleSize再次解析图片
            bmp = BitmapFactory.decodeFile(m_filePath, opts);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            Runtime rt = Runtime.getRuntime();
            long maxMemory = rt.maxMemory();
            long freeMemory = rt.freeMemory();
            long totalMemory = rt.totalMemory();
            StringBuffer sb = new StringBuffer();
            sb.append(", totalMemory:").append(totalMemory / (1024 * 1024)).append("mb");
            sb.append(", freeMemory:").append(freeMemory / (1024 * 1024)).append("mb");
            sb.append(", maxMemory:").append(maxMemory / (1024 * 1024)).append("mb");
            throw new Error(sb.toString(), e);
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;

    }

    /*
     * 查找合适的压缩比例
     */
    public static int calculateInSampleSize(Options opts, int maxwidth, int maxhight) {
        // 原始图片的大小
        int height = opts.outHeight;
        int width = opts.outWidth;
        // Stays 1, meaning full size, when both sides already fit in the box.
        int inSampleSize = 1;

        // 缩放倍数
        if (height > maxhight || width > maxwidth) {
            // Each ratio is rounded to the nearest integer and the smaller is used, so the result
            // can still exceed the box. For 2000x1500 with a 600x800 box, the height ratio is
            // round(1.875)=2 and the width ratio is round(3.33)=3, so inSampleSize is 2.
            int heightRatio = Math.round((float) height / (float) maxhight);
            int widthRatio = Math.round((float) width / (float) maxwidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * The bitmap takes the drawable's intrinsic size. It uses ARGB_8888 unless the drawable
     * reports OPAQUE, in which case RGB_565 halves the memory. A drawable with no intrinsic size
     * reports -1, and createBitmap rejects that.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static int[] getScreenSizeArray(Context context) {

        int[] screenSize = new int[2];
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Index 0 holds the height and index 1 the width, in pixels of the default display.
        screenSize[0] = dm.heightPixels;
        screenSize[1] = dm.widthPixels;
        return screenSize;
    }

    /**
     * Both axes are scaled by the larger of target/width and target/height, so the shorter side
     * lands on target and the aspect ratio is kept. With 640x480 and target 240, the factor is
     * max(0.375, 0.5)=0.5, giving 320x240. A null bitmap gives null.
     */
    public static Bitmap zoomBitmaptoMin(Bitmap bitmap, int target) {
        Bitmap resizeBitmap = null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            float scalex = (float) target / width;
            float scaley = (float) target / height;
            scalex = Math.max(scalex, scaley);
            scaley = Math.max(scalex, scaley);
            matrix.postScale(scalex, scaley);
            resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        return resizeBitmap;
    }

    /**
     * 判断文件是否存在 ，true为存在
     *
     * @param fileName
     */
    public static boolean isFileExist(String fileName) {
        // The name is appended to TEMP_PATH with no separator, and an empty name tests TEMP_PATH
        // itself. Directories count as existing too.
        File file = new File(SDKConfig.TEMP_PATH + fileName);
        file.isFile();
        return file.exists();
    }

    /**
     * 创建文件夹
     *
     * @param fileName
     * @throws IOException
     */
    public static File createSDDir(String fileName) throws IOException {
        // Creates only the last path element, and only when external storage is mounted. The same
        // File is returned whether or not mkdir succeeded.
        File dir = new File(SDKConfig.TEMP_PATH + fileName);
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            dir.getAbsolutePath();
            dir.mkdir();
        }
        return dir;
    }

    /**
     * 保存bitmap到本地
     *
     * @param mBitmap
     */
    public static File saveBitmap(Bitmap mBitmap, String fileName, int qual) {
        // The target is always TEMP_PATH/fileName.JPEG, and an existing file of that name is
        // removed before writing. qual is the JPEG quality passed to compress; getFileMap uses 80.
        File savePath = null;
        try {
            if (!isFileExist("")) {
                createSDDir("");
            }
            // 创建指定路径的jpeg文件
            savePath = new File(SDKConfig.TEMP_PATH, fileName + ".JPEG");
            if (savePath.exists()) {
                savePath.delete();
            }
            // 文件输出流
            FileOutputStream fos = new FileOutputStream(savePath);
            // 用来压缩图片的Bitmap对象
            Bitmap compressBitmap = mBitmap;
            //宽或者高大于320就进行缩放压缩
            // Only the longer side is capped at 320, keeping the aspect ratio: 640x480 becomes
            // 320x240. A square falls into the else branch with the same result.
            boolean needCompress = mBitmap.getWidth() > 320 || mBitmap.getHeight() > 320;
            if (needCompress) {
                //限制宽高的缩放比例
                float scaleW = 1f;
                float scaleH = 1f;
                if (mBitmap.getWidth() > mBitmap.getHeight()) {
                    scaleW = 320f / mBitmap.getWidth();
                    scaleH = 320f / mBitmap.getWidth();
                } else {
                    scaleW = 320f / mBitmap.getHeight();
                    scaleH = 320f / mBitmap.getHeight();
                }
                Matrix matrix = new Matrix();
                matrix.postScale(scaleW, scaleH);
                compressBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
            }
            // 把位图的压缩信息写入到一个指定的输出流中
            compressBitmap.compress(Bitmap.CompressFormat.JPEG, qual, fos);

            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The returns above give null when writing failed.
        return savePath;
    }

    /**
     * Draws an opaque rounded rectangle of corner radius pixels on a transparent ARGB_8888 canvas.
     * It then draws the source with SRC_IN, so source pixels survive only where the rectangle is
     * and the corners stay transparent. The grey colour serves only as a mask, because SRC_IN
     * keeps the destination alpha and takes the source colour.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * To show, it calls showSoftInput on et and then toggleSoftInput with SHOW_FORCED. To hide, it
     * uses et's window token, which is null until et is attached to a window.
     */
    public static void showKeyBoard(boolean if_show, EditText et, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (if_show) {
            imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    public static boolean isNetAvailable(Context context) {
        boolean netstate = false;
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info != null) {
            netstate = info.isAvailable();
        }
        return netstate;
    }

    /**
     * A context with no connectivity service makes cm null; the resulting NullPointerException is
     * caught, and null is returned, the same as having no active network.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Reads versionName of the context's own package and returns an empty string if the lookup
     * fails; versionName can itself be null when no version name is set.
     */
    public static String getVersion(Context context) {

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * A key absent from the meta-data, or holding a non-string value such as a number, maps to
     * null, as every key does when the app has no meta-data.
     */
    public static HashMap<String, String> getappinfo(Context c, String... stringresult) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = c.getPackageManager().getApplicationInfo(c.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        HashMap<String, String> resultmap = new HashMap<String, String>();
        // Every requested key is put in the map, so containsKey is true even when its value is
        // null.
        for (int i = 0; i < stringresult.length; i++) {
            resultmap.put(stringresult[i], appInfo == null || appInfo.metaData == null ? null : appInfo.metaData.getString(stringresult[i]));
        }
        return resultmap;
    }


    /**
     * Passes the raw bytes of the first signature only to MD5.hexdigest and returns its result; a
     * package that is not installed gives null.
     */
    public static String getSign(Context context, String pkgName) {
        try {

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            return MD5.hexdigest(packageInfo.signatures[0].toByteArray());
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses Settings.Secure.ANDROID_ID. When that is null or empty, a new 16-character random
     * string is returned without being stored, so each such call gives a different id.
     */
    public static String getDeviceID(Context context) {
        String andId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        String deviceId = andId;
        if (andId == null || andId.equals("")) {
            andId = randomString(16);
            deviceId = andId;
        }
        return deviceId;
    }

    /**
     * Each character is drawn uniformly from 36 digits and lowercase letters with SecureRandom;
     * length 16 gives 36^16 possible strings.
     */
    private static String randomString(int length) {

        String lettersAndDigits = "0123456789abcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(length);
        Random random = new SecureRandom();

        for (int i = 0; i < length; i++) {
            char c = lettersAndDigits.charAt(random.nextInt(lettersAndDigits.length()));
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Parses the JSON cached under SDKConfig.KEY_APPACTION and reads key with optBoolean; a
     * missing key or unparsable JSON leaves the result false.
     */
    public static boolean appActionRight(Context context, String key) {
        boolean result = false;
        try {
            JSONObject rights = new JSONObject(Cache.getCached(context, SDKConfig.KEY_APPACTION));
            result = rights.optBoolean(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * "+86" keeps the number as is. Any other code becomes "9" plus the code zero-padded to four
     * digits, then the number: "+1" with "5551234" gives "900015551234". The first character of
     * countryCode is always dropped.
     */
    public static String subStringPhone(String countryCode, String mobile) {
        String global_mobile = "";
        if (countryCode.equals("+86")) {
            global_mobile = mobile;
        } else {
            // Integer.valueOf throws NumberFormatException when anything after the first character
            // is not a number.
            String paddedCode = String.format("%04d", Integer.valueOf(countryCode.substring(1)));
            global_mobile = "9" + paddedCode + mobile;
        }
        return global_mobile;
    }

    /**
     * Reverses subStringPhone. A leading 9 means the next four digits are the zero-padded country
     * code and the rest is the number, so 900015551234 gives {"1", "5551234"}, and Integer.valueOf
     * drops the padding. Anything else is given code 86 unchanged. An empty string throws
     * StringIndexOutOfBoundsException.
     */
    public static String[] resolveStringPhone(String mobile) {
        String phone = "";
        String countryCode = "";
        if (!mobile.substring(0, 1).equals("9")) {
            countryCode = "86";
            phone = mobile;
        } else {
            countryCode = String.valueOf(Integer.valueOf(mobile.substring(1, 5)));
            phone = mobile.substring(5, mobile.length());
        }
        return new String[]{countryCode, phone};
    }

    /**
     * The country code is the first three characters of an operator string of at least five
     * characters. The network operator is tried first and the SIM operator only if that gives
     * nothing, so null means neither was usable.
     */
    public static String getMCC(Context context) {
        String mcc = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();
        String simOperator = telephonyManager.getSimOperator();
        // 获取移动Mcc
        if (!TextUtils.isEmpty(networkOperator)) {
            if (networkOperator.length() >= 5) {
                mcc = networkOperator.substring(0, 3);
            }
        }
        // 获取sim卡Mcc
        if (TextUtils.isEmpty(mcc)) {
            if (!TextUtils.isEmpty(simOperator)) {
                if (simOperator.length() >= 5) {
                    mcc = simOperator.substring(0, 3);
                }
            }

        }
        return mcc;
    }

    /**
     * 按长度截断字符串（中文计2，其他字符计1），超出时追加"..."
     *
     * @param str
     * @param maxLength 最大长度
     */
    public static String judgeChina(String str, Integer maxLength) {
        // Each character in U+4E00..U+9FA5 counts 2 and any other counts 1; if the whole string
        // fits exactly, no "..." is added, so "abcde" with 5 stays "abcde".
        String s = "";
        int width = 0;
        int n = maxLength;

        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < str.length(); x++) {
            s = str.substring(x, x + 1);
            Boolean isChinese = s.matches("[\u4E00-\u9FA5]");
            // Reaching exactly maxLength with characters still left appends "..." in place of
            // them: "abcdef" with 5 gives "abcde...".
            if (width == n) {
                sb.append("...");
                break;
            }
            // An ideograph that would need the last single slot is dropped for "...": "ab中文" with
            // 5 reaches width 4 before 文, giving "ab中...".
            if (!(width == n - 1 && isChinese)) {
                if (isChinese) {
                    width += 2;
                } else {
                    width++;
                }
                sb.append(s);
                if (width > n) {
                    sb.append("...");
                    break;
                }
            } else {
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    private static final String emailPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";

    /**
     * Compiled once when the class loads and reused by every isEmail call.
     */
    private static final Pattern EMAILER = Pattern.compile(emailPattern);

    /**
     * Null or blank input gives false. The check trims, but the match does not, so leading or
     * trailing spaces make matches() fail.
     */
    public static boolean isEmail(String checkDate) {
        if (checkDate != null) {
            if (checkDate.trim().length() != 0) {
                Matcher serchMatch = EMAILER.matcher(checkDate);
                return serchMatch.matches();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Scaling x by -1 mirrors the bitmap left to right; createBitmap moves the result back to
     * positive coordinates, so the size stays w x h.
     */
    public static Bitmap convertBmp(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);

        bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
        return bmp;
    }

    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds non-negative
     * values to nearest: 10dp at density 2.75 gives (int)28.0 = 28.
     */
    public static int dipToPixels(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Crops a 480x480 square at x 0 whose top is centred on the cached face's vertical middle and
     * clamped to 0..160, which fits a 640-tall frame, then mirrors it. The defaults 0 and 640 give
     * y 320 and startY 80. Top 100 and bottom 300 give y 200, which clamps to 0. A bitmap narrower
     * than 480 or shorter than startY+480 makes createBitmap throw.
     */
    public static Bitmap clipFaceAvatar(Context context, Bitmap bitmap) {
        int top = Cache.getIntCached(context, "facerect_top", 0);
        int bottom = Cache.getIntCached(context, "facerect_bottom", 640);
        int y = (bottom - top) / 2 + top;
        int startY = 0;
        if ((y - 240) < 0) {
            startY = 0;
        } else if (y + 240 > 640) {
            startY = 160;
        } else {
            startY = y - 240;
        }
        int startX = 0;
        int width = 320;
        Bitmap bm = Bitmap.createBitmap(bitmap, startX, startY, 480, 480);
        return SuperIDUtils.convertBmp(bm);
    }

    /**
     * Crops a 480x480 square at y 0 along the horizontal axis, using a half-width of 320 on a 640
     * span, then mirrors it. startx is therefore 0 for any middle x up to 320 and 160 above it:
     * left 200 and right 440 give x 320 and startx 0, while x 400 gives 160.
     */
    public static Bitmap clipLandFaceAvatar(Context context, Bitmap bitmap) {
        int left = Cache.getIntCached(context, "facerect_left", 0);
        int right = Cache.getIntCached(context, "facerect_right", 640);
        int x = (right - left) / 2 + left;
        int startx = 0;
        if ((x - 320) < 0) {
            startx = 0;
        } else if (x + 320 > 640) {
            startx = 160;
        } else {
            startx = x - 320;
        }
        int starty = 0;
        Bitmap bm = Bitmap.createBitmap(bitmap, startx, starty, 480, 480);
        return SuperIDUtils.convertBmp(bm);
    }

    /**
     * 删除文件
     *
     * @param f 若f是文件，则删除该文件
     *          若f是目录，则目录及其下面的所有子文件删除
     */
    public static void delete(File f) {
        if (f.isFile()) {
            f.delete();
            return;
        }
        if (f.isDirectory()) {
            // listFiles returns null when the directory cannot be read, and then only the
            // directory itself is tried. No delete result is checked.
            File[] files = f.listFiles();
            if (files == null || files.length == 0) {
                f.delete();
                return;
            }
            // Children go first because File.delete removes a directory only when it is empty.
            for (int i = 0; i < files.length; i++)
                // 递归删除
                delete(files[i]);
            f.delete();
        }
    }

    /**
     * The permission is checked for the fixed package name, not for context's own package.
     */
    public static boolean isPermission(Context context, String permission) {
        boolean result = false;
        String packageName = "com.fendetia.facesdk";
        if (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permission, packageName)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Makes the public .SuperID directory, but writes to TEMP_PATH + data_path. Content is encoded
     * to bytes in the platform charset and then to Base64 DEFAULT, which breaks lines every 76
     * characters. The old file is deleted first, so the append-mode stream holds only the new
     * text. Write errors are ignored.
     */
    public static void writeSth(String data_path, String content) {
        File dir = Environment.getExternalStoragePublicDirectory(".SuperID");
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();// 不存在目录就创建目录
        }
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        if (SuperIDUtils.isFileExist(data_path)) {
            File file = new File(SDKConfig.TEMP_PATH + data_path);
            file.delete();
        }
        try {
            fos = new FileOutputStream(SDKConfig.TEMP_PATH + data_path, true);
            osw = new OutputStreamWriter(fos);
            osw.write(Base64.encodeToString(content.getBytes(), Base64.DEFAULT));
            osw.flush();
            osw.close();
            fos.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Reads one byte at a time as a char, which keeps Base64 text intact, and then decodes it. A
     * missing file or any failure, including bad Base64, gives an empty string.
     */
    public static String readSth(String data_path) {
        String content = "";
        if (SuperIDUtils.isFileExist(data_path)) {
            FileInputStream fis = null;
            StringBuffer buffer = new StringBuffer();
            File file = new File(SDKConfig.TEMP_PATH + data_path);
            try {
                fis = new FileInputStream(file);
                int read = 0;
                while ((read = fis.read()) != -1) {
                    buffer.append((char) read);
                }
                fis.close();
                content = new String(Base64.decode(buffer.toString().getBytes(), Base64.DEFAULT));
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } catch (Exception e) {
            }
        }
        return content;
    }

    /**
     * Drops the first three characters of the line number, so "+8613912345678" becomes
     * "13912345678". A null or empty number, or any exception such as a denied permission, gives
     * an empty string.
     */
    public static String getPhoneFromSMS(Context context) {
        String result = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
            result = tm.getLine1Number();
            if (result == null || result.equals("")) {
                result = "";
            } else {
                result = result.substring(3);
            }
        } catch (Exception e) {
            DebugMode.warn(e.toString());
        }
        return result;
    }

    /**
     * Uses the STORAGE_DEVICEID file through readSth and falls back to the Cache entry
     * KEY_DEVICEID when readSth gives an empty string.
     */
    public static String getSidDeviceID(Context context) {
        String sid = SuperIDUtils.readSth(SDKConfig.STORAGE_DEVICEID);
        if (sid.equals("")) {
            sid = Cache.getCached(context, SDKConfig.KEY_DEVICEID);
        }
        return sid;
    }

    /**
     * Returns null unless face.bin exists and decodes. Otherwise it maps "face" to face.bin and
     * "avatar" to TEMP_PATH/faceImg.JPEG, built from the path rather than from saveBitmap's return
     * value.
     */
    public static Map<String, File> getFileMap(Activity activity) {
        //人脸数据文件
        Map<String, File> fileMap = new HashMap<String, File>();
        File faceBin = new File(SDKConfig.TEMP_PATH + "/face.bin");

        if (faceBin.exists()) {
            //获取指定路径的bin图片
            Bitmap bm = SuperIDUtils.getBitmapByPath(activity,
                    SDKConfig.TEMP_PATH + "/face.bin");
            if (bm == null) return null; // an empty or undecodable face.bin is nothing to upload either
            //获取裁剪后的正常大小的人脸图
            SuperIDUtils.saveBitmap(SuperIDUtils.clipFaceAvatar(activity, bm), "faceImg", 80);

            File avatar = new File(SDKConfig.TEMP_PATH + "/faceImg.JPEG");
            // bm is recycled only after clipFaceAvatar has copied the crop out of it.
            bm.recycle();
            fileMap.put("face", faceBin);
            fileMap.put("avatar", avatar);
        } else {
            return null;
        }
        return fileMap;
    }
}
