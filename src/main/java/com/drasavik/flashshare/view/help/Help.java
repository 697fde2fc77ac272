/*
 * Fragment for the help page. When its host is a SildeActivity, it inflates the help layout, sets
 * the title, and turns the back button into a menu button that toggles the host's drawer. With any
 * other host, onCreateView returns null and activity stays null.
 */
package com.drasavik.flashshare.view.help;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.view.BaseFragment;
import com.drasavik.flashshare.view.SildeActivity;

public class Help extends BaseFragment
{
    SildeActivity activity = null;
    private String pageTag = null;
    
    public static Help newInstance(String pageTag)
    {
        Help help = new Help();
        help.pageTag = pageTag;
        return help;
    }

    /**
     * The help page reacts to no message.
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

        if (!(fragmentActivity instanceof SildeActivity))
            view = null;
        else {
            activity = (SildeActivity)fragmentActivity;
            view = inflater.inflate(R.layout.help_page, container, false);
            TextView title = (TextView)view.findViewById(R.id.tv_title);
            title.setText(R.string.str_help);
            Button back = (Button)view.findViewById(R.id.bt_back);
            // The menu drawable gives the back button the look of its real action, which is
            // toggling the drawer.
            back.setBackgroundResource(R.drawable.menu_button_drawable);
            
            // The back button uses the activity stored above to toggle its menu drawer.
            back.setOnClickListener(new HelpBackClickListener(this));
        }

        return view;
    }
}
