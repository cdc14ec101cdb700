/*
 * Shows a title-less dialog offering to load Play Games data, connect a different account or
 * cancel, with its layout, view ids and texts looked up by name at runtime. Each button click
 * calls the matching listener method and then dismisses, and pressing back reports cancel. The
 * change option is removed when fewer than two Google accounts are reported.
 */
package com.evraren.playgames;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evraren.api.SelvasString;
import com.evraren.internal.util.SelvasLog;

public class SelvasConnectPlayGamesDialog extends Dialog implements View.OnClickListener {
    private Button mLoadBtn = null;
    private Button mChangeBtn = null;

    private SelvasConnectPlayGamesDialogListener mListener = null;

    /**
     * The listener is stored last, after the views are wired, and every click or back press
     * dereferences it, so it must not be null.
     */
    @SuppressLint("InlinedApi")
    public SelvasConnectPlayGamesDialog(Context context, final String email, final int googleAccountCount,
                                        final SelvasConnectPlayGamesDialogListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Layout and ids are resolved by name in the context's package, so these exact names,
        // including the "paly" spelling of the button ids, must exist there.
        setContentView(context.getResources().getIdentifier("se_connect_play_games_dialog", "layout", context.getPackageName()));

        int dialogContentId = context.getResources().getIdentifier("se_connect_play_games_dialog_content", "id", context.getPackageName());
        int loadBtnId = context.getResources().getIdentifier("se_connect_paly_games_dialog_load_btn", "id", context.getPackageName());
        int changeBtnId = context.getResources().getIdentifier("se_connect_paly_games_dialog_change_btn", "id", context.getPackageName());
        int cancelBtnId = context.getResources().getIdentifier("se_connect_paly_games_dialog_cancel_btn", "id", context.getPackageName());

        TextView contentView = findViewById(dialogContentId);
        mLoadBtn = findViewById(loadBtnId);
        mChangeBtn = findViewById(changeBtnId);
        Button cancelBtn = findViewById(cancelBtnId);

        // A null email picks se_str_desc_CHANGE_ACCOUNT_2, which is shown without formatting,
        // instead of the format string se_str_desc_CHANGE_ACCOUNT_1 that takes the email.
        if (email != null) {
            String strFormat = SelvasString.getString(SelvasString.se_str_desc_CHANGE_ACCOUNT_1);
            contentView.setText(String.format(strFormat, email));
        } else {
            String strFormat = SelvasString.getString(SelvasString.se_str_desc_CHANGE_ACCOUNT_2);
            contentView.setText(strFormat);
        }

        mLoadBtn.setText(SelvasString.getString(SelvasString.se_str_LOAD_GP_DATA));
        mChangeBtn.setText(SelvasString.getString(SelvasString.se_str_CONNECT_OTHER_GP));
        cancelBtn.setText(SelvasString.getString(SelvasString.se_str_CANCLE_GP_CONECT));

        mLoadBtn.setOnClickListener(this);
        mChangeBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        // With 0 or 1 accounts the change button is disabled and GONE, so only load or cancel can
        // reach onClick.
        if (googleAccountCount < 2) {
            mChangeBtn.setEnabled(false);
            mChangeBtn.setVisibility(View.GONE);
        }

        setTitle(SelvasString.getString(SelvasString.se_str_GP_CONECT_TITLE));
        mListener = listener;
    }

    /**
     * Each dialog calls exactly one of these per click or back press.
     */
    public interface SelvasConnectPlayGamesDialogListener {
        public void onLoad();

        public void onChange();

        public void onCancel();
    }

    /**
     * Any clicked view that is neither the load nor the change button, here the cancel button, is
     * treated as cancel. The listener runs before dismiss.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == mLoadBtn.getId()) {
            mListener.onLoad();
            this.dismiss();
        } else if (id == mChangeBtn.getId()) {
            mListener.onChange();
            this.dismiss();
        } else {
            mListener.onCancel();
            this.dismiss();
        }
    }

    /**
     * Reports cancel before super handles the back press, which closes the dialog.
     */
    @Override
    public void onBackPressed() {
        SelvasLog.d("SelvasConnectPlayGamesDialog", "onBackPressed");
        mListener.onCancel();
        super.onBackPressed();
    }
}
