/*
 * Binds a list of KeplerInfo entries to rows that show a name field, online status, battery state
 * and edit, delete and info icons, and handles taps on those icons. Rows share state through
 * mSelectedPosition, mIsNeedConfim and mSelectedName. A first tap on a row's edit icon makes its
 * name editable, and a second tap on the same row validates the typed name and hands it to
 * ModifyKeplerName. That class's result callback writes the name into the list and leaves edit
 * mode. Deletion goes through a confirm popup that removes the device through KeplerManage and
 * from the list, and outcomes go to the OnModifyListener given to the constructor, which may be
 * null.
 */
package com.zenlavex.kepler.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavex.kepler.R;
import com.zenlavex.kepler.notification.NotificationHelper;
import com.zenlavex.kepler.ui.DeleteKeplerPopup;
import com.zenlavex.kepler.util.InputUtil;
import com.zenlavex.kepler.util.PhoneUtil;
import com.zenlavex.kepler.util.PopupWindowUtil;
import com.zenlavex.kepler.view.XEditText;
import com.zenlavex.lib.kepler.bo.KeplerInfo;
import com.zenlavex.lib.kepler.constant.KError;
import com.zenlavex.lib.kepler.data.KOnline;
import com.zenlavex.lib.kepler.model.KeplerManage;
import com.zenlavex.lib.kepler.model.unit.BatteryReport;
import com.zenlavex.lib.kepler.model.unit.ModifyName;
import com.zenlavex.lib.kepler.util.LibLog;
import com.zenlavex.lib.kepler.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Kepler列表的每一项
 */
public class KeplerRightAdapter extends BaseAdapter implements View.OnClickListener, XEditText.FinishInputListener {
    private static final String TAG = KeplerRightAdapter.class.getSimpleName();
    private List<KeplerInfo> mKeplerInfos;
    /**
     * Row index currently in name-edit mode, or -1 when no row is; getView and onClick compare
     * positions against it.
     */
    private int mSelectedPosition = -1;
    /**
     * Set by the first edit tap and cleared only after a successful rename, so a second tap on the
     * same row confirms instead of entering edit mode again.
     */
    private boolean mIsNeedConfim = false;
    /**
     * Latest trimmed text per uid, written by NameText on every change; getView shows it for the
     * selected row so a redraw keeps unsaved input.
     */
    private Map<String, String> mSelectedName = new HashMap<>();
    private final String mUid;
    private final String mFirmString;
    private final String mHardString;
    private final LayoutInflater mInflater;
    private final Resources mResources;
    /**
     * Created on the first name that passes validation and reused afterwards.
     */
    private ModifyKeplerName mModifyKeplerName;
    /**
     * Online flag per uid as last seen by getView and read back by isOnline; a uid whose row was
     * never bound reads as offline.
     */
    private Map<String, Boolean> mOnlines = new HashMap<>();
    private OnModifyListener mOnModifyListener;
    private DeleteKeplerPopup mDeleteKeplerPopup;
    private Context mContext;
    private final AbsListView.LayoutParams mParams;

    public KeplerRightAdapter(Context context, List<KeplerInfo> keplerInfos, OnModifyListener onModifyListener) {
        super();
        mContext = context;
        this.mKeplerInfos = keplerInfos;
        this.mOnModifyListener = onModifyListener;
        this.mInflater = LayoutInflater.from(context);
        mResources = context.getResources();
        mUid = mResources.getString(R.string.kepler_item_uid);
        mFirmString = mResources.getString(R.string.kepler_item_firmware_version);
        mHardString = mResources.getString(R.string.kepler_item_hardware_version);
        // Scales row height to 250 units of a 1136-pixel reference height, so a screen 1920 pixels
        // tall gives 250*1920/1136 = 422 pixels after integer division. The context must be an
        // Activity or the cast throws.
        int[] screenPixels = PhoneUtil.getScreenPixels((Activity) context);
        int height = 250 * screenPixels[1] / 1136;
        mParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
    }

    /**
     * get the online of Kepler.</p>
     *
     * @param uid Kepler uid
     * @return true if online, else false if offline.
     */
    public boolean isOnline(String uid) {
        // Reflects only rows already bound by getView, not a fresh query of KOnline.
        return mOnlines.containsKey(uid) ? mOnlines.get(uid) : false;
    }

    public void refreshList(List<KeplerInfo> keplerInfos) {
        this.mKeplerInfos = keplerInfos;
        notifyDataSetChanged();
    }

    /**
     * Leaves edit mode and redraws only when a row is selected; with no selected row it does
     * nothing, not even close the keyboard. mIsNeedConfim is left as it is.
     */
    public void clearAllFocus(boolean isHideSoftInput) {
        if (mSelectedPosition != -1) {
            mSelectedPosition = -1;
            if (isHideSoftInput) {
                InputUtil.closeInput(mContext);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Redraws every row so each one re-reads its online state from KOnline in getView.
     */
    public void notifyOnline(String uid, int online) {
        notifyDataSetChanged();
    }

    public void dismissDeletePopup() {
        if (mDeleteKeplerPopup != null && mDeleteKeplerPopup.isShowing()) {
            mDeleteKeplerPopup.dismiss();
        }
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return mKeplerInfos == null ? 0 : mKeplerInfos.size();
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return mKeplerInfos == null ? null : mKeplerInfos.get(position);
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @see android.widget.Adapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a fresh row on every call, so the TextWatcher and listeners set below land on a
        // new view instead of piling up on a recycled one.
        convertView = mInflater.inflate(R.layout.kepler_item, parent, false);
        convertView.setLayoutParams(mParams);
        XEditText name_et = (XEditText) convertView
                .findViewById(R.id.kepler_item_name_et);
        name_et.setOnFinishInputListener(this);
        ImageView edit_iv = (ImageView) convertView
                .findViewById(R.id.kepler_item_edit_iv);
        ImageView info_iv = (ImageView) convertView
                .findViewById(R.id.kepler_item_info_iv);
        TextView online_tv = (TextView) convertView
                .findViewById(R.id.kepler_item_online_tv);
        TextView battary_tv = (TextView) convertView
                .findViewById(R.id.kepler_item_battary_tv);
        ImageView delete_iv = (ImageView) convertView
                .findViewById(R.id.kepler_item_delete_iv);
        KeplerInfo keplerInfo = mKeplerInfos.get(position);
        String uid = keplerInfo.getUid();
        // The watcher is attached before setText, so binding itself writes the shown name into
        // mSelectedName for this uid.
        name_et.addTextChangedListener(new NameText(uid, name_et));
        String name = keplerInfo.getName();
        // For the row being edited, the text last typed replaces the stored name.
        if (position == mSelectedPosition) {// 记录最后一次修改的名字
            name = mSelectedName.get(uid);
        }
        name_et.setText(name);
        // Puts the cursor after the last character; skipped when the name is empty.
        if (!StringUtil.isEmpty(name)) {
            name_et.setSelection(name.length());
        }
        edit_iv.setOnClickListener(this);
        delete_iv.setOnClickListener(this);
        info_iv.setOnClickListener(this);
        // The edit icon carries its row's name field as tag so onClick can read the typed text.
        edit_iv.setTag(name_et);
        // Position and uid are packed as "position|uid", which onClick splits at the first '|';
        // the delete icon carries only the uid.
        edit_iv.setContentDescription(new StringBuilder().append(position).append("|").append(uid).toString());
        delete_iv.setContentDescription(uid);
        info_iv.setContentDescription(new StringBuilder().append(position).append("|").append(uid).toString());
        // Online state is read from KOnline at bind time and also cached in mOnlines at the end of
        // this method.
        boolean isOnline = KOnline.isOnline(mContext, uid);
        online_tv.setText(getOnline(isOnline ? KOnline.ONLINE : KOnline.OFFLINE));
        if (isOnline) {
            online_tv.setTextColor(mResources.getColor(R.color.font_blue));
        } else {
            online_tv.setTextColor(mResources.getColor(R.color.font_black_gray));
        }

        // BatteryReport decides what counts as low; the row shows only low or normal, not a level.
        String battery = keplerInfo.getBarrary();
        if (BatteryReport.isLowBattery(battery)) {
            battary_tv.setText(R.string.low_power);
            battary_tv.setTextColor(mResources.getColor(R.color.font_red));
        } else {
            battary_tv.setText(R.string.normal_power);
            battary_tv.setTextColor(mResources.getColor(R.color.font_black_gray_deep));
        }

        // Only the selected row is focusable and takes focus, and its edit icon switches to the
        // confirm drawable.
        if (mSelectedPosition == position) {
            setEdittext(name_et, true);
            edit_iv.setImageResource(R.drawable.kepler_item_edit_name_selector);
        } else {
            setEdittext(name_et, false);
            edit_iv.setImageResource(R.drawable.kepler_item_edit_selector);
        }
        convertView.setTag(R.id.tag_keplerInfo, keplerInfo);

        mOnlines.put(uid, isOnline);
        return convertView;
    }

    private String getUid(String uid) {
        return new StringBuilder().append(mUid).append(uid).toString();
    }

    private String getOnline(int online) {
        return mResources.getString(online == KOnline.ONLINE ? R.string.kepler_item_status_online
                : R.string.kepler_item_status_offline);
    }

    /**
     * @see android.view.View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.kepler_item_edit_iv) {
            // Prefixing "" turns the CharSequence into a String. For "3|abc", index is 1, so
            // currentPosition is 3 and uid is "abc"; the position is only valid while the list has
            // not shifted since the row was bound.
            String con = "" + v.getContentDescription();
            int index = con.indexOf("|");
            int currentPosition = Integer.valueOf(con.substring(0, index));
            String uid = con.substring(index + 1);
            XEditText name_et = (XEditText) v.getTag();
            // A second tap on the row already in edit mode confirms with the trimmed text. Any
            // other tap, including one on a different row while editing, moves edit mode to this
            // row and snapshots its stored name in mSelectedName.
            if (mIsNeedConfim && currentPosition == mSelectedPosition) {// 确认
                String newName = name_et.getText().toString().trim();
                modifyName(uid, newName);
            } else {
                mIsNeedConfim = true;
                mSelectedPosition = currentPosition;
                KeplerInfo keplerInfo = mKeplerInfos.get(currentPosition);
                mSelectedName.put(keplerInfo.getUid(), keplerInfo.getName());
                InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard's visibility instead of forcing it open.
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                // Redraws the row editable, with the confirm icon.
                notifyDataSetChanged();
            }
        } else if (vId == R.id.kepler_item_delete_iv) {

            // Leaves edit mode and hides the keyboard before the popup appears.
            clearAllFocus(true);

            final String deleteUid = (String) v.getContentDescription();
            // Kept in a field so dismissDeletePopup can close it later.
            mDeleteKeplerPopup = new DeleteKeplerPopup() {

                @Override
                public void onConfirm() {
                    new KeplerManage(mContext).deleteKeplerInfo(deleteUid);
                    dismiss();

                    // Deletes the Kepler named by uid from mKeplerInfos.
                    removeDeletedKepler(deleteUid);
                    notifyDataSetChanged();

                    // Drops any notifications still showing for the deleted device.
                    NotificationHelper.getInstance(mContext).cancelAllNotification(deleteUid);

                    // The listener gets the first remaining entry as the new current device; when
                    // the list is now empty it gets null and closeRightMenu true.
                    if (mOnModifyListener != null) {
                        KeplerInfo newKeplerInfo = null;
                        boolean closeRightMenu = true;
                        if (getCount() > 0) {
                            newKeplerInfo = mKeplerInfos.get(0);
                            closeRightMenu = false;
                        }
                        mOnModifyListener.onDeleteKepler(deleteUid, newKeplerInfo, closeRightMenu);
                    }
                }

                @Override
                public void onCancel() {
                    super.onCancel();
                    // Clears edit state without touching the keyboard, which was already hidden
                    // before the popup opened.
                    clearAllFocus(false);
                }
            };
            mDeleteKeplerPopup.show(mContext);
        } else if (vId == R.id.kepler_item_info_iv) {
            // The info popup shows the uid and the device's firmware and hardware versions, each
            // after a label string loaded in the constructor.
            View root = ((Activity) mContext).getLayoutInflater().inflate(R.layout.info_popup, null);
            TextView tv = (TextView) root.findViewById(R.id.info_text);
            TextView fv_tv = (TextView) root.findViewById(R.id.firmware_version);
            TextView hv_tv = (TextView) root.findViewById(R.id.hardware_version);
            String con = "" + v.getContentDescription();
            int index = con.indexOf("|");
            int currentPosition = Integer.valueOf(con.substring(0, index));
            String uid = con.substring(index + 1);
            KeplerInfo keplerInfo = mKeplerInfos.get(currentPosition);
            tv.setText(new StringBuilder().append(mUid).append(" ").append(uid).toString());
            fv_tv.setText(new StringBuilder().append(mFirmString).append(" ").append(keplerInfo.getSoftwareVersion()).toString());
            hv_tv.setText(new StringBuilder().append(mHardString).append(" ").append(keplerInfo.getHardwareVersion()).toString());
            PopupWindowUtil.showPopup(root, Gravity.CENTER);
        }
    }

    /**
     * Removes only the first entry whose uid matches; an unknown uid or a null list leaves things
     * unchanged. mKeplerInfos is the list object handed in by the caller, so the removal is
     * visible to that caller too.
     */
    private void removeDeletedKepler(String deletedUid) {
        if (mKeplerInfos == null) {
            return;
        }
        int deletePos = -1;
        int count = getCount();
        for (int i = 0; i < count; i++) {
            KeplerInfo keplerInfo = mKeplerInfos.get(i);
            if (keplerInfo.getUid().equals(deletedUid)) {
                deletePos = i;
                break;
            }
        }
        if (deletePos >= 0) {
            mKeplerInfos.remove(deletePos);
        }
    }

    /**
     * Sets both focusable flags together so the field can neither be tapped into nor keep focus
     * when its row is not selected.
     */
    private void setEdittext(EditText editText, boolean focus) {
        editText.setFocusable(focus);
        editText.setFocusableInTouchMode(focus);
        if (focus) {
            editText.requestFocus();
        } else {
            editText.clearFocus();
        }

    }

    @Override
    public void onFinishInput(XEditText editText) {
        // The condition is true exactly when mIsNeedConfim is false, so the keyboard closes when
        // input finishes outside edit mode and stays open while a rename waits for confirmation.
        if ((mSelectedPosition != -1 || !mIsNeedConfim) && !mIsNeedConfim) {// 不需要进行用户选择
            InputUtil.closeInput(mContext);
        }
    }

    /**
     * Tells the listener a rename began, then checks the name in order: empty, length, invalid
     * characters, with the first failing check setting the code. Only a name passing all three
     * goes to ModifyKeplerName.modify; otherwise the listener gets the code and edit mode stays
     * on.
     */
    private void modifyName(String uid, String newName) {

        if (mOnModifyListener != null) {
            mOnModifyListener.onStartModifyName();
        }
        if (mModifyKeplerName == null) {
            mModifyKeplerName = new ModifyKeplerName();
        }
        int re = KError.SUCCESS;
        if (StringUtil.isEmpty(newName)) {
            re = KError.WORD_EMPTY;
        } else if (!StringUtil.isNameLengthOk(newName)) {
            re = KError.WORD_LENGTH_ERROR;
        } else if (!StringUtil.checkInvalidChars(newName)) {
            re = KError.WORD_ERROR;
        }

        if (re == KError.SUCCESS) {
            mModifyKeplerName.modify(mContext, uid, newName);
        } else {
            if (mOnModifyListener != null) {
                mOnModifyListener.onModifyFailure(re);
            }
        }
    }

    /**
     * Per-row watcher that mirrors the trimmed text of its field into mSelectedName under that
     * row's uid.
     */
    private class NameText implements TextWatcher {
        private String uid;
        private EditText editText;

        public NameText(String uid, EditText editText) {
            this.uid = uid;
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trims like onClick does, so the stored text matches what a confirm would send.
            String msg = editText.getText().toString().trim();
            mSelectedName.put(uid, msg);
        }

    }

    /**
     * 处理Kepler修改名称
     *
     */
    private class ModifyKeplerName extends ModifyName {

        /**
         * 修改名称返回结果
         *
         * @param uid
         * @param modifyErrorCode
         * @param newName
         */
        @Override
        public void onModifyResult(String uid, int modifyErrorCode, String newName) {
            LibLog.d(TAG, "onModifyResult()-uid:" + uid + ",result:"
                    + modifyErrorCode + ",newName:" + newName);

            // On success the matching entry is renamed in place; if the uid is no longer in the
            // list, the method returns without leaving edit mode or notifying anyone.
            if (modifyErrorCode == KError.SUCCESS) {
                KeplerInfo modifiedInfo = null;
                for (KeplerInfo keplerInfo : mKeplerInfos) {// 修改本地内容
                    if (keplerInfo.getUid().equals(uid)) {
                        keplerInfo.setName(newName);
                        modifiedInfo = keplerInfo;
                        break;
                    }
                }
                if (modifiedInfo == null) {
                    return;
                }
                // Edit mode ends only after a confirmed rename, so a failing one keeps the row
                // editable for another try.
                mIsNeedConfim = false;
                mSelectedPosition = -1;
                InputUtil.closeInput(mContext);
                notifyDataSetChanged();

                if (mOnModifyListener != null) {
                    mOnModifyListener.onModifyName(modifiedInfo);
                }
            } else {
                // A failing result code reaches the listener the same way as a validation error
                // from modifyName.
                if (mOnModifyListener != null) {
                    mOnModifyListener.onModifyFailure(modifyErrorCode);
                }
            }
        }
    }

    /**
     * Callbacks the hosting screen implements; onStartModifyName fires before validation, so it
     * also precedes a validation failure.
     */
    public interface OnModifyListener {

        /**
         * 修改Kepler名称
         */
        void onModifyName(KeplerInfo keplerInfo);

        /**
         * 删除Kepler
         *
         * @param uid            被删除的Kepler的uid
         * @param newKeplerInfo  剩余的第一个Kepler，没有则为null
         * @param closeRightMenu true 关闭右侧菜单，否则不关闭
         */
        void onDeleteKepler(String uid, KeplerInfo newKeplerInfo, boolean closeRightMenu);

        void onStartModifyName();

        void onModifyFailure(int errorCode);
    }
}
