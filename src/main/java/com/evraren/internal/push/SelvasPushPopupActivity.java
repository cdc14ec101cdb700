/*
 * Shows a push as a screen of its own and offers to open the game. It reads the payload JSON and
 * notification id that SelvasNotification put in its intent, and picks the layout with a picture
 * only when the named image file exists. Every view is looked up by resource name, and one the
 * layout lacks is skipped.
 */
package com.evraren.internal.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evraren.internal.util.Util;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push popup: the push's title and text (and its picture when one was saved) on the layouts
 * se_push_activity_with_image / se_push_activity_without_image. OK opens the game the way a tap on
 * the notification does; close just closes.
 */
public class SelvasPushPopupActivity extends Activity {
    public static final String EXTRA_DATA = "com.evraren.push.DATA";
    public static final String EXTRA_NOTI_ID = "com.evraren.push.NOTI_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final JSONObject data;
        try {
            // A missing extra or unparsable JSON closes the screen at once, since there is nothing
            // to show.
            data = new JSONObject(getIntent().getStringExtra(EXTRA_DATA));
        } catch (JSONException | NullPointerException e) {
            finish();
            return;
        }
        // 0 when the extra is absent.
        final int notiId = getIntent().getIntExtra(EXTRA_NOTI_ID, 0);
        String imageName = data.optString(SelvasNotiOption.NOTI_OPTION_IMAGE, "");
        File image = new File(getFilesDir(), imageName);
        // An empty name would resolve to the files directory itself, so both the name and isFile
        // are checked before choosing the picture layout.
        boolean withImage = !imageName.isEmpty() && image.isFile();
        setContentView(Util.getResId(this, withImage ? "se_push_activity_with_image" : "se_push_activity_without_image", "layout"));

        // The header falls back to the app's label when there is no title, while the centre title
        // falls back to empty text.
        setText("push_header_title", data.optString(SelvasNotiOption.NOTI_OPTION_TITLE, getApplicationInfo().loadLabel(getPackageManager()).toString()));
        setText("push_center_title", data.optString(SelvasNotiOption.NOTI_OPTION_TITLE, ""));
        setText("push_center_text_contents", data.optString(SelvasNotiOption.NOTI_OPTION_CONTENT, ""));
        ImageView picture = findViewById(Util.getResId(this, "push_center_image_contents", "id"));
        if (withImage && picture != null) {
            picture.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
        }

        View ok = findViewById(Util.getResId(this, "push_footer_ok", "id"));
        if (ok != null) {
            // OK builds the same launch intent as a notification tap, pushId extra included, then
            // removes the notification and closes.
            ok.setOnClickListener(v -> {
                String pushId = data.optString(SelvasNotiOption.NOTI_OPTION_PUSH_ID, null);
                startActivity(new SelvasNotification(this, data).launchIntent(pushId));
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notiId);
                finish();
            });
        }
        View close = findViewById(Util.getResId(this, "push_header_close", "id"));
        if (close != null) {
            close.setOnClickListener(v -> finish());
        }
    }

    private void setText(String idName, String value) {
        TextView view = findViewById(Util.getResId(this, idName, "id"));
        if (view != null) {
            view.setText(value);
        }
    }
}
