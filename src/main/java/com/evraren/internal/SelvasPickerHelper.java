/*
 * Activity that lets the user take or choose a profile image, crop it and upload it, or ask the
 * server to remove the current one. onCreate shows a screenshot backdrop and a choice dialog.
 * Camera and album results come back through onActivityResult and go to a 180x180 crop, and the
 * cropped bitmap is saved as JPEG and passed to uploadPhotoFile. Upload and remove responses both
 * go to handleUploadResult, which reports to the static listener and finishes. The listener is set
 * before launch and cleared by finish, so each callback must come before finish.
 */
package com.evraren.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.util.HubExternalPath;
import com.evraren.internal.util.SelvasLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasPickerHelper extends Activity {
    private static final String TAG = "SelvasPickerHelper";
    /**
     * Request codes let onActivityResult tell the camera, album and crop results apart, so each
     * must stay distinct.
     */
    private static final int REQUEST_PROFILE_CAPTURE = 2000;
    private static final int PICK_FROM_ALBUM         = 2001;
    private static final int RESIZING_IMAGE          = 2002;
    /**
     * Intent extra holding the current image URL; a value of two or more characters adds the
     * delete entry to the dialog.
     */
    public  static final String EXTRA_IMAGE_URL_PARAM = "image_url_param";

    private Bitmap mBitmap;
    private ImageView mImageView;
    private String mUrlParam;
    /**
     * Static so a caller can register it before starting the activity; it is shared by every
     * instance and cleared in finish, so callbacks after finish are dropped.
     */
    private static SelvasPickerListener mListener;

    public static SelvasPickerListener getSelvasPickerListener() {
        return mListener;
    }

    public static void setSelvasPickerListener(
            SelvasPickerListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The background screenshot is used as a backdrop; when decoding gives null, no content
        // view is set and only the dialog shows.
        mBitmap = BitmapFactory.decodeFile(HubExternalPath.getBackgroundScreenShotFilePath());

        if(mBitmap != null) {
            SelvasLog.i(TAG, "background bitmap is not null");
            mImageView = new ImageView(this);
            mImageView.setImageBitmap(mBitmap);
            setContentView(mImageView);
        }

        // Read before showProfileImageDialog, which uses it to decide whether to offer delete.
        mUrlParam = getIntent().getStringExtra(EXTRA_IMAGE_URL_PARAM);

        SelvasLog.i(TAG, "picker activit came");

        showProfileImageDialog();
    }

    @Override
    protected void onStart() {
        Selvas.getInstance();
        // The session starts on each start and is stopped in onStop.
        SelvasSessionHandler.getInstance().startSession();
        super.onStart();
    }

    @Override
    protected void onStop() {
        SelvasSessionHandler.getInstance().stopSession(false);
        super.onStop();
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    private void showProfileImageDialog() {

        // Entries are added in a fixed order and the click handler maps positions to actions, so
        // the switch below depends on this order.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog);
        final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.select_dialog_item);

        adapter.add(SelvasString.getString(SelvasString.se_str_CAMERA));
        adapter.add(SelvasString.getString(SelvasString.se_str_GALLERY));
        // Example: a null, empty or one-character URL gives three entries (camera, gallery,
        // cancel), and any longer URL gives four with delete at index 2.
        if (mUrlParam != null && mUrlParam.length()>1) {
            adapter.add(SelvasString.getString(SelvasString.se_str_DELETE));
        }
        adapter.add(SelvasString.getString(SelvasString.se_str_CANCEL));
        // Made final so the click listener can tell at click time whether index 2 is delete or
        // cancel.
        final int count = adapter.getCount();

        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                        case 0:
                            Intent gotoCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            String path = HubExternalPath.getProfileImageCachePath(SelvasPickerHelper.this);
                            // The camera writes its full image to this temp file, and
                            // onActivityResult builds the same path to read it back.
                            path += "/temp";
                            gotoCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
                            gotoCapture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                            startActivityForResult(gotoCapture, REQUEST_PROFILE_CAPTURE);
                            break;
                        case 1:
                            Intent gotoAlbum = new Intent(Intent.ACTION_PICK);
                            gotoAlbum.setType(MediaStore.Images.Media.CONTENT_TYPE);
                            startActivityForResult(gotoAlbum, PICK_FROM_ALBUM);
                            break;
                        case 2:
                            // With three entries, index 2 is the cancel entry
                            if(count > 3){
                                // count is 4 only when delete was added; this path does not
                                // finish, and handleUploadResult finishes once the server
                                // responds.
                                removePhotoFile();
                            } else {
                                if(mListener != null) {
                                    mListener.onStatusChanged(PICKER_CANCELED);
                                }
                                dialog.dismiss();
                                finish();
                            }
                            break;
                        // Index 3 exists only in the four-entry list, where it is cancel.
                        case 3:
                            if(mListener != null) {
                                mListener.onStatusChanged(PICKER_CANCELED);
                            }
                            dialog.dismiss();
                            finish();
                            break;
                        }
                    }
                });

        builder.setCancelable(true);
        // A back press or a touch outside the dialog ends up here and is reported as a cancel, the
        // same as the cancel entry.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mListener != null) {
                    mListener.onStatusChanged(PICKER_CANCELED);
                }
                finish();
            }
        });
        builder.show();
    }

    @Override
    public void finish() {
        // Cleared before super.finish so no later result or network response reaches the listener;
        // callers must report status before calling finish.
        mListener = null;
        super.finish();

        // The view drops its reference before the bitmap is recycled, so it never draws a recycled
        // bitmap.
        if(mImageView != null) {
            mImageView.setImageBitmap(null);
        }

        if(mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

    }

    /**
     * Status codes for onStatusChanged: an upload or removal reports UPDATE_STARTED, then
     * UPDATE_FINISHED or FAILED_TO_UPDATE followed by onUpload, and a user abort reports CANCELED.
     */
    private static final int PICKER_CANCELED          = 10;
    private static final int PICKER_FAILED_TO_UPDATE  = 20;
    private static final int PICKER_UPDATE_STARTED    = 30;
    private static final int PICKER_UPDATE_FINISHED   = 40;

    private void removePhotoFile() {
        // Builds the request description that RequestHandler reads: target URL, HTTP method and
        // headers, with no file.
        JSONObject json = new JSONObject();
        JSONObject header = new JSONObject();
        try {
            header.put("x-profile", "v1n");
            json.put("object", Constants.ApiURL.PROFILE_PIC_REMOVE_URL);
            json.put("method", "POST");
            json.put("header", header);
            if(mListener != null) {
                mListener.onStatusChanged(PICKER_UPDATE_STARTED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Uses the plain request rather than contentRequest since no file is attached; the
        // response follows the same path as an upload.
        RequestHandler.getInstance().request(json, new ResponseListener() {

            @Override
            public void onResponse(String elapsedTime, String requestId, int statusCode, String content) {
                handleUploadResult(statusCode, content);
            }
        });
        return;
    }

    private void handleUploadResult(int statusCode, String content) {
        // Any HTTP status other than 200, such as 500, reports SE_HTTP_ERROR with no URL and
        // finishes without parsing the body.
        if(statusCode != HttpURLConnection.HTTP_OK) {
            if(mListener != null) {
                mListener.onStatusChanged(PICKER_FAILED_TO_UPDATE);
                mListener.onUpload(SelvasError.SE_HTTP_ERROR, null);
            }
            finish();
            return;
        }

        try {
            JSONObject jobj = new JSONObject(content);
            // optInt gives 0 when "error" is absent, so a body without it counts as success only
            // if RESULT_CODE_SUCCESS is 0.
            int errorCode = jobj.optInt("error");
            if(SelvasError.RESULT_CODE_SUCCESS == errorCode) {
                JSONObject resultObj = jobj.optJSONObject("result");
                // If "result" is missing, resultObj is null and this line throws, so the catch
                // below reports SE_JSON_PARSE_ERROR; a missing "profile_image" gives an empty
                // string.
                String profileUrl = resultObj.optString("profile_image");
                if(mListener != null) {
                    mListener.onStatusChanged(PICKER_UPDATE_FINISHED);
                    mListener.onUpload(SelvasError.RESULT_CODE_SUCCESS, profileUrl);
                }
            } else {
                if(mListener != null) {
                    mListener.onStatusChanged(PICKER_FAILED_TO_UPDATE);
                    mListener.onUpload(errorCode, null);
                }
            }
        } catch (Exception e) {
            // Reached both for malformed JSON in content and for the missing-result case above.
            e.printStackTrace();
            if(mListener != null) {
                mListener.onStatusChanged(PICKER_FAILED_TO_UPDATE);
                mListener.onUpload(SelvasError.SE_JSON_PARSE_ERROR, null);
            }
        }
        // Every path after a 200 status ends here, so handling a response always ends the
        // activity.
        finish();
        return;
    }

    private void resizeProfileImage(Uri uri) {
        // Asks a crop activity for a square 180x180 image; return-data makes it send the bitmap
        // back in the result extras under "data", which the RESIZING_IMAGE case reads.
        Intent resizeIntent = new Intent("com.android.camera.action.CROP");
        resizeIntent.setDataAndType(uri, "image/*");
        resizeIntent.putExtra("outputX", 180);
        resizeIntent.putExtra("outputY", 180);
        resizeIntent.putExtra("aspectX", 1);
        resizeIntent.putExtra("aspectY", 1);
        resizeIntent.putExtra("scale", true);
        resizeIntent.putExtra("return-data", true);
        startActivityForResult(resizeIntent, RESIZING_IMAGE);
    }

    public boolean saveBitmap(String path, Bitmap bitmap) throws IOException {
        // A null path or bitmap returns false without touching the file system.
        if(path == null || bitmap == null) {
            return false;
        }
        // The logged size is width*height*4, four bytes per pixel; a 180x180 crop logs 129600.
        SelvasLog.e(TAG, "saveBitmap() path " + path + " bitmap size " + bitmap.getWidth()*bitmap.getHeight()*4);
        boolean val = false;
        OutputStream outStream = null;
        try {
            File f = new File(path);
            // createNewFile does nothing when the file exists, and FileOutputStream then truncates
            // it, so an older image at path is overwritten.
            f.createNewFile();
            outStream = new FileOutputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The bitmap is compressed to JPEG at quality 100 in memory, then the buffer is copied
            // to the file; val holds only the result of compress.
            val = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.toByteArray();
            bos.writeTo(outStream);
        } catch (Exception e) {
            // Any failure while creating or writing makes the method return false instead of
            // throwing.
            val = false;
            SelvasLog.e(TAG, e.getMessage());
        } finally{
            // Flush and close run even after an error so the file handle is released.
            if(outStream != null) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (IOException e) {
                    SelvasLog.e(TAG, e.getMessage());
                }
            }
        }
        return val;
    }

    private void uploadPhotoFile(String path) {
        // A null path sends nothing and reports no status to the listener.
        if(path == null) {
            SelvasLog.e(TAG, "In uploadFile, filePath is invalid!");
            return;
        }

        JSONObject json = new JSONObject();
        JSONObject header = new JSONObject();
        try {
            header.put("x-profile", "v1n");
            json.put("object", Constants.ApiURL.PROFILE_PIC_UPLOAD_URL);
            json.put("method", "POST");
            json.put("header", header);
            // Unlike the remove request, this one carries the path of the saved file.
            json.put("filePath", path);
            SelvasLog.d(TAG, "progress script call");
            if(mListener != null) {
                mListener.onStatusChanged(PICKER_UPDATE_STARTED);
            }
        } catch (JSONException e) {
        }

        // contentRequest is given the description with the file path; its response is logged and
        // sent to handleUploadResult, like a removal.
        RequestHandler.getInstance().contentRequest(true, json, new ResponseListener() {

            @Override
            public void onResponse(String elapsedTime, String requestId, int statusCode, String content) {
                SelvasLog.i("log", "upload status:" + statusCode + "  response:" +  content);
                handleUploadResult(statusCode, content);
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, including a user cancel in the camera, album or crop screen, reports
        // a cancel and finishes the picker.
        if(resultCode != Activity.RESULT_OK) {
            if(mListener != null) {
                mListener.onStatusChanged(PICKER_CANCELED);
            }
            finish();
            return;
        }

        String path;
        Bitmap bitmap;
        switch (requestCode) {
            case REQUEST_PROFILE_CAPTURE:
                // The same path the camera intent was given in showProfileImageDialog.
                String imagePath = HubExternalPath.getProfileImageCachePath(this);
                imagePath += "/temp";
                File oldFile = new File(imagePath);
                Uri capturedImage = null;
                try {
                    // insertImage copies the temp file into the media store and returns a content
                    // URI, which is given to the crop activity; the temp file is deleted
                    // afterwards.
                    String url = MediaStore.Images.Media.insertImage(getContentResolver(), oldFile.getAbsolutePath(), null, null);
                    capturedImage = Uri.parse(url);

                    if(!oldFile.delete()) {
                        SelvasLog.i(TAG, "Failed to delete profile image:" + oldFile);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    if(mListener != null) {
                        mListener.onStatusChanged(PICKER_CANCELED);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    if(mListener != null) {
                        mListener.onStatusChanged(PICKER_CANCELED);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(mListener != null) {
                        mListener.onStatusChanged(PICKER_CANCELED);
                    }
                }
                // capturedImage stays null after any caught failure, and then the picker finishes
                // right after the CANCELED report.
                if(capturedImage != null) {
                    SelvasLog.i(TAG, "REQUEST_PROFILE_CAPTURE URI:" + capturedImage.toString());
                    resizeProfileImage(capturedImage);
                } else {
                    finish();
                }
                break;
            case PICK_FROM_ALBUM:
                if(data == null) {
                    SelvasLog.e(TAG, "onActivityResult Intent is null.");
                    if(mListener != null) {
                        mListener.onStatusChanged(PICKER_CANCELED);
                    }
                    finish();
                    return;
                }
                // The URI of the picked image goes straight to the crop activity, with no copy
                // made.
                resizeProfileImage(data.getData());
                break;
            case RESIZING_IMAGE:
                SelvasLog.d(TAG, "RESIZING_IMAGE");
                if(data == null) {
                    SelvasLog.e(TAG, "onActivityResult Intent is null.");
                    if(mListener != null) {
                        mListener.onStatusChanged(PICKER_CANCELED);
                    }
                    finish();
                    return;
                }

                Bundle extras = data.getExtras();
                // The crop activity returns the bitmap itself rather than a file, because
                // return-data was set.
                bitmap = extras.getParcelable("data");
                try {
                    // The true flag is passed to getProfileImagePath, and the result is the file
                    // that gets uploaded.
                    path = HubExternalPath.getProfileImagePath(this, true);
                    // A failed save reports CANCELED rather than FAILED_TO_UPDATE and finishes
                    // without uploading.
                    if(!saveBitmap(path, bitmap)) {
                        SelvasLog.e(TAG, "failed to save bitmap image");
                        if(mListener != null) {
                            mListener.onStatusChanged(PICKER_CANCELED);
                        }
                        finish();
                        return;
                    }
                    // The upload reads the saved file; finishing happens later in
                    // handleUploadResult, not here.
                    uploadPhotoFile(path);
                } catch (IOException e) {
                    SelvasLog.e(TAG, e.getMessage());
                } finally {
                    // The bitmap is recycled after saving because only the file at path is used
                    // from here on.
                    if(bitmap != null) {
                        bitmap.recycle();
                        System.gc();
                        System.gc();
                    }
                }
                break;
            default:
                break;
        }
    }
}
