/*
 * Fragment for the about and feedback page. Only when hosted by a SildeActivity does onCreateView
 * inflate the layout and show the app's version name. It also wires the back button to toggle the
 * drawer and the send link to record the typed feedback. Any other host gets a null view. The
 * activity and feedbackInput fields are read by the two listener classes, so they must be set
 * before either click can fire.
 */
package com.drasavik.flashshare.view.about;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.view.BaseFragment;
import com.drasavik.flashshare.view.SildeActivity;

public class About extends BaseFragment
{
    EditText feedbackInput;
    TextView sendFeedbackView;
    SildeActivity activity = null;
    private String pageTag = null;
    
    public static About newInstance(String pageTag)
    {
        About about = new About();
        about.pageTag = pageTag;
        return about;
    }

    /**
     * This page acts on no message.
     */
    @Override
    protected final void handleMessage(Message msg)
    {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = null;
        FragmentActivity fragmentActivity = getActivity();

        // A null view means nothing is shown, and activity and feedbackInput both stay null.
        if (!(fragmentActivity instanceof SildeActivity))
            view = null;
        else {
            activity = (SildeActivity)fragmentActivity;
            view = inflater.inflate(R.layout.about_page, container, false);
            TextView version = (TextView)view.findViewById(R.id.tv_version);
            
            try {
                // Flag 0 asks only for basic package info, which includes versionName. For
                // example, a version name of 1.2 gives the str_verion text followed directly by
                // 1.2.
                PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                String versionName = pi.versionName;
                String text = getResources().getString(R.string.str_verion) + versionName;
                version.setText(text);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            
            TextView title = (TextView)view.findViewById(R.id.tv_title);
            title.setText(R.string.str_feedback);
            Button back = (Button)view.findViewById(R.id.bt_back);
            // The menu drawable matches what the button really does, which is to open the drawer
            // rather than go back.
            back.setBackgroundResource(R.drawable.menu_button_drawable);
            
            back.setOnClickListener(new AboutBackClickListener(this));
            feedbackInput = (EditText)view.findViewById(R.id.et_feedback);
            sendFeedbackView = (TextView)view.findViewById(R.id.tv_send_feedback);
            // The listener reads feedbackInput, which is assigned just above.
            sendFeedbackView.setOnClickListener(new FeedbackClickListener(this));
        }

        return view;
    }

    /**
     * Hides the keyboard when leaving the page. feedbackInput is set only when onCreateView ran
     * with a SildeActivity host; with any other host there is no field and nothing to hide.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (feedbackInput == null)
            return;
        InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0);
    }
}
