/*
 * Uploads a file from local storage as a multipart POST to a caller-given http or https URL,
 * together with the current user's access token. The constructor stores the URL, the uppercased
 * method and the file path and presets mResponseCode to SE_HTTP_ERROR; exec() sends only for
 * "POST" or "POST_UX", both as a plain POST, and otherwise leaves that preset untouched. The reply
 * text goes to mResponseBody.
 */
package com.evraren.internal.request;

import com.evraren.api.SelvasError;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;


import org.json.JSONObject;

public class FileRequest extends BaseRequest {
    private static final String TAG = "ByteRequest";

    private static final String BOUNDARY = "----WebKitFormBoundaryZ8t9fGQYvBh8qFYB";

    /**
     * Built from BOUNDARY, so the header and the body delimiters cannot drift apart.
     */
    protected static final String CONTENT_TYPE = "multipart/form-data;boundary=" + BOUNDARY;
    private String mPath;
    private String mFilePath;

    /**
     * The URL given as path may be http or https.
     */
    public FileRequest(final String path, final String method, JSONObject requestParameter, String filePath) {
        setArgs(requestParameter);

        this.mMethod = method.toUpperCase();
        this.mPath = path;
        this.mFilePath = filePath;
        // Stays as the result whenever no connection is opened, for example with a malformed URL
        // or an unsupported method.
        mResponseCode = SelvasError.SE_HTTP_ERROR; // Default value
    }

    @Override
    public String path() {
        return mPath;
    }

    @Override
    public boolean isNotStatistics() {
        return true;
    }

    @Override
    public void exec() {
        SelvasLog.i(TAG, "exec");
        String method = method();
        HttpURLConnection urlConnection = null;
        FileInputStream fileInputStream = null;
        DataOutputStream outputStream = null;
        BufferedReader br = null;

        try {
            if ( method.equals("POST") || method.equals("POST_UX")) {
                URL url = new URL(path());
                SelvasAppInfoClass.getInstance();

                urlConnection = (HttpURLConnection) url.openConnection();
                if ( urlConnection == null ) {
                    SelvasLog.e(TAG, "HttpConnection object is null!");
                    return;
                }
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setRequestProperty("x-profile", "v1n");
                urlConnection.setRequestProperty("Content-Type", CONTENT_TYPE);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(DEFAULT_TIMEOUT);
                urlConnection.setReadTimeout(DEFAULT_TIMEOUT);

                fileInputStream = new FileInputStream(mFilePath);
                outputStream = new DataOutputStream( urlConnection.getOutputStream() );
                // The buffer is sized once from the first available() value, capped at 1024; an
                // empty file gives a zero-length buffer whose read returns no positive count, so
                // the file part is sent empty.
                int bytesAvailable = Math.min(fileInputStream.available(), 1024);
                int bytesRead = 0;
                byte[] buffer = new byte[bytesAvailable];

                outputStream.writeBytes( "--" + BOUNDARY + "\r\n" );
                // The first part sends the access token as a plain form value.
                outputStream.writeBytes("Content-Disposition: form-data; name=\"access_token\"" + "\r\n\r\n" + SelvasUserInfoClass.getInstance().getAccessToken());
                outputStream.writeBytes("\r\n");
                outputStream.writeBytes("--" + BOUNDARY + "\r\n");

                SelvasLog.e(TAG, "path:" + mFilePath);
                // The filename attribute carries the whole local path as given, not just its last
                // segment.
                outputStream.writeBytes("Content-Disposition: form-data; name=\"fileData\";filename=\"" + mFilePath + "\"\r\n");
                outputStream.writeBytes("\r\n");

                bytesRead = fileInputStream.read( buffer, 0, bytesAvailable );
                while ( bytesRead > 0 ) {
                    // Writes only bytesRead so a short read never sends leftover buffer bytes; for
                    // a 3000-byte file the chunks are 1024, 1024 and 952.
                    outputStream.write( buffer, 0, bytesRead );
                    bytesAvailable = Math.min(fileInputStream.available(), 1024);
                    bytesRead = fileInputStream.read( buffer, 0, bytesAvailable );
                }

                outputStream.writeBytes( "\r\n" );
                outputStream.writeBytes( "--" + BOUNDARY + "--" + "\r\n" );

                fileInputStream.close();
                outputStream.flush();

                StringBuilder sb = new StringBuilder();
                // Reading the reply is what completes the request, so the body must be flushed
                // first.
                br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                for (; ; ) {
                    String line = br.readLine();
                    if (line == null) break;
                    sb.append(line);
                }
                br.close();
                outputStream.close();

                mResponseCode = urlConnection.getResponseCode();
                mResponseBody = sb.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs after success or failure; these closes repeat those in the try so the streams
            // are also released when an exception skipped them.
            Util.close(fileInputStream);
            Util.close(outputStream);
            Util.close(br);
            if (urlConnection != null) {
                try {
                    // The status is re-read even after an exception; zero or below, such as -1 for
                    // a reply that is not valid HTTP, becomes 601.
                    mResponseCode = urlConnection.getResponseCode();
                    // no usable status from the server
                    if (mResponseCode<=0) mResponseCode = 601;
                } catch (IOException e) {
                    SelvasLog.e(TAG, e.getMessage());
                }
                urlConnection.disconnect();
            }
        }
    }
}
