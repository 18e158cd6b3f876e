/*
 * A list preference whose row shows icon text in the app's icon font; the text can be set before
 * or after the row is bound, and onBindView applies whatever was stored last.
 */
package it.lannora.gtsatsystem;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class IconListPreferences extends ListPreference {

    public final static String DEBUG_TAG = "IconListPreferences";
    
    private String mTxtIcon = "";
    private TextView mIcon;
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IconListPreferences(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public IconListPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up iconText in the bound row, applies the icon font and shows the stored text, so a
     * row must contain that view.
     */
    protected void onBindView(View v){
        super.onBindView(v);
        mIcon = (TextView) v.findViewById(R.id.iconText);
        mIcon.setTypeface(ApplicationController.getInstance().fontIconSL);
        mIcon.setText(mTxtIcon);
    }
    
    /**
     * Always stores the text; only when a row is already bound does it update the view and call
     * notifyChanged to refresh the preference.
     */
    public void setTextIcon (String txtIcon){
        mTxtIcon = txtIcon;
        if (mIcon != null) {
            mIcon.setText(mTxtIcon);
            notifyChanged();
        }
    }

}
