/*
 * Uploads text taken from the "log_file" request parameter as a multipart POST to a fixed HTTPS
 * endpoint. The constructor loads the text through init(); exec() writes a file-name part and a
 * content part, reads the whole reply into mResponseBody and records the status in mResponseCode.
 * With no text, exec() returns before any network work.
 */
package com.evraren.internal.request;

import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BytesRequest extends BaseRequest {
    private static final String TAG = "BytesRequest";

    /**
     * The boundary in this header must stay identical to BOUNDARY, since the body is delimited
     * with that separate literal.
     */
    protected static final String CONTENT_TYPE = "multipart/form-data;boundary=----WebKitFormBoundaryNTzJoxU8UA8K6hCL";
    protected static final int DEFAULT_RETRY_COUNT = 0;

    private static final String BOUNDARY = "----WebKitFormBoundaryNTzJoxU8UA8K6hCL";

    private String mContentToUpload;

    public BytesRequest(JSONObject request) {
        super(request);
        init();
    }

    /**
     * Called once from the constructor; a null mParams or a missing "log_file" key leaves
     * mContentToUpload null, which exec() later treats as nothing to send.
     */
    protected void init() {
        if (mParams == null) return;
        try {
            mContentToUpload = mParams.getString("log_file");
        } catch (JSONException e) {
            SelvasLog.e(TAG, "================================");
            SelvasLog.e(TAG, "parameter parsing exception: " +  e.getMessage());
            SelvasLog.e(TAG, "================================");
        }
        SelvasLog.i(TAG, "content:" + mContentToUpload);
    }

    @Override
    public boolean isNotStatistics() {
        return true;
    }

    @Override
    public String path() {
        // Null because exec() builds its own fixed URL instead of reading a path.
        return null;
    }

    @Override
    public void exec() {
        if (mContentToUpload == null) {
            SelvasLog.e(TAG, "content to upload is null" );
            return;
        }

        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL("https", "upload-server.example", 443, "/activities/upload");
            urlConnection = (HttpsURLConnection) url.openConnection();

            if ( urlConnection == null ) {
                SelvasLog.e(TAG, "HttpConnection object is null!");
                return;
            }
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", CONTENT_TYPE);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(DEFAULT_TIMEOUT);
            urlConnection.setReadTimeout(DEFAULT_TIMEOUT);

            ByteArrayInputStream fileInputStream = new ByteArrayInputStream(mContentToUpload.getBytes());
            DataOutputStream outputStream = new DataOutputStream( urlConnection.getOutputStream() );
            // The buffer is sized once here; available() only shrinks, so each later chunk fits.
            // For 2500 bytes the loop writes 1024, 1024 and 452, then the next read returns no
            // positive count and ends it.
            int bytesAvailable = Math.min(fileInputStream.available(), 1024);
            int bytesRead = 0;
            byte[] buffer = new byte[bytesAvailable];

            // Device id, underscore, epoch milliseconds and ".txt", so two uploads from one device
            // differ unless made in the same millisecond.
            String fileName = DeviceUtils.getInstance().getUdid() + "_" + System.currentTimeMillis() + ".txt";

            outputStream.writeBytes( "--" + BOUNDARY + "\r\n" );
            // The first part carries the generated file name as a plain form value; the second
            // part, also named "logs", carries the content under that same file name.
            outputStream.writeBytes( "Content-Disposition: form-data; name=\"logs\"" + "\r\n\r\n" + fileName );
            outputStream.writeBytes( "\r\n" );
            outputStream.writeBytes( "--" + BOUNDARY + "\r\n" );
            outputStream.writeBytes( "Content-Disposition: form-data; name=\"logs\";filename=\"" + fileName + "\"\r\n" );
            outputStream.writeBytes( "\r\n" );

            bytesRead = fileInputStream.read( buffer, 0, bytesAvailable );
            while ( bytesRead > 0 ) {
                outputStream.write( buffer, 0, bytesAvailable );
                bytesAvailable = Math.min(fileInputStream.available(), 1024);
                bytesRead = fileInputStream.read( buffer, 0, bytesAvailable );
            }

            outputStream.writeBytes( "\r\n" );
            outputStream.writeBytes( "--" + BOUNDARY + "--" + "\r\n" );

            fileInputStream.close();
            outputStream.flush();

            StringBuilder sb = new StringBuilder();
            // Opening the input stream sends the flushed body and waits for the reply, so the
            // output must be fully written before this point.
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            for (; ; ) {
                String line = br.readLine();
                if (line == null) break;
                sb.append(line);
            }
            br.close();
            outputStream.close();

            mResponseCode = urlConnection.getResponseCode();
            mResponseBody = sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (urlConnection != null) {
                try {
                    // Re-read here so failures also get a status; zero or less, as when the reply
                    // is not valid HTTP, becomes 601, while mResponseBody keeps whatever value it
                    // had after an exception.
                    mResponseCode = urlConnection.getResponseCode();
                    // no usable status from the server
                    if (mResponseCode<=0) mResponseCode = 601;
                } catch (IOException e) {
                    SelvasLog.e(TAG, e.getMessage());
                }
                urlConnection.disconnect();
            }
        }
        SelvasLog.i(TAG, "status code : " + mResponseCode);
        SelvasLog.i(TAG, (mResponseBody != null) ? mResponseBody : "");
    }
}
