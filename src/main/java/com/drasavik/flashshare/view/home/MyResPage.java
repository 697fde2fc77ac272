/*
 * Fragment that lists local resources in five tabs under a pager with a tab indicator, optionally
 * tied to a peer given by an IPMComEvent. The header shows either a connecting-to text with the
 * peer's user or a plain connected text. Message 1 switches it to disconnected, and message 2
 * switches it back to one of those two texts. onCreateView starts PageConnectionChecker on a
 * RepeatingTask, and onDestroy cancels it and reloads every tab page.
 */
package com.drasavik.flashshare.view.home;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.view.BaseFragment;
import com.drasavik.flashshare.view.SildeActivity;
import com.drasavik.flashshare.wifi.RepeatingTask;
import com.viewpagerindicator.TabPageIndicator;

public class MyResPage extends BaseFragment
{
    SildeActivity activity = null;
    /**
     * Built in onCreate before onCreateView hands it to the pager adapter; each entry pairs a
     * title string with its page.
     */
    private TabInfo tabs[] = null;
    private String pageTag = null;
    private RepeatingTask wifiConnector = new RepeatingTask();
    IPMComEvent comEvent = null;
    private TextView connectingToView;

    public static MyResPage newInstance(String pageTag, IPMComEvent event)
    {
        MyResPage page= new MyResPage();
        page.pageTag = pageTag;
        page.comEvent = event;
        return page;
    }
    
    @Override
    protected final void handleMessage(Message msg) {
        switch (msg.what)
        {
            // Message handling uses connectingToView, which exists only after onCreateView ran
            // with a SildeActivity host.
            case 1: 
                connectingToView.setText(R.string.str_disconnect);
                break;
                
            case 2: 
                if (comEvent != null) {
                    // The {0} placeholder is replaced literally by the peer's user. For example,
                    // the template "Connecting to {0}" with user X gives "Connecting to X".
                    String text = activity.getResources().getString(R.string.str_connecting_to).replace("{0}", comEvent.getPack().getUser());
                    connectingToView.setText(text);
                } else {
                    // With no event, the plain connected text is shown in place of a peer name.
                    connectingToView.setText(R.string.str_connected);
                }
                
                break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // comEvent is read here, so newInstance must already have set it; every tab page receives
        // the same event and the host activity.
        tabs = (new TabInfo[] {
                new TabInfo(R.string.str_app, new ApkPage(getActivity(), comEvent)),
                new TabInfo(R.string.str_pic, ImagePage.create(getActivity(), comEvent)),
                new TabInfo(R.string.str_music, new MusicPage(getActivity(), comEvent)),
                new TabInfo(R.string.str_video, new VideoPage(getActivity(), comEvent)),
                new TabInfo(R.string.str_files, FilePage.newInstance(getActivity(), comEvent))
        });
        currentPageName = "MyResPage";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;
        FragmentActivity fragmentActivity = getActivity();

        if (!(fragmentActivity instanceof SildeActivity))
            view = null;
        else {
            activity = (SildeActivity) fragmentActivity;
            view = inflater.inflate(R.layout.my_res_page, container, false);
            TextView title = (TextView) view.findViewById(R.id.tv_title);
            title.setText(R.string.str_my_res);
            Button back = (Button) view.findViewById(R.id.bt_back);
            back.setBackgroundResource(R.drawable.menu_button_drawable);

            back.setOnClickListener(new MyResClickListener(this));

            // The adapter gets the tabs built in onCreate, so it depends on onCreate having run
            // first.
            MyResTabAdapter pageAdapter = new MyResTabAdapter(this, tabs);
            ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
            pager.setAdapter(pageAdapter);
            TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
            indicator.setViewPager(pager);
            connectingToView = (TextView) view.findViewById(R.id.tv_connecting_to);
            
            // Same choice as message 2, so the first header matches what that message would show.
            if (comEvent != null) {
                String str = activity.getResources().getString(R.string.str_connecting_to).replace("{0}",
                        comEvent.getPack().getUser());
                connectingToView.setText(str);
            } else {
                connectingToView.setText(R.string.str_connected);
            }
            // Starts the connection check only once the header view has been found.
            wifiConnector.start(500L, true, new PageConnectionChecker(this));
        }

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // tabs is null if onCreate never ran; otherwise each tab's page is reloaded when this page
        // is destroyed.
        if(tabs != null)
        {
            for(int index = 0; index < tabs.length; index++)
                tabs[index].page.reload();
        }
        // Stops the connection check started in onCreateView.
        if(wifiConnector != null)
            wifiConnector.cancel();
    }
}
