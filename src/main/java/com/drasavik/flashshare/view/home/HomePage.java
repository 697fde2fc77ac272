/*
 * Fragment for the home screen, with send, receive, share and menu buttons, a progress panel, and
 * a three-step guide overlay. The newest instance from newInstance is kept in a static field and
 * returned by getInstance. Handler messages drive the connection flow: what 1 carries an
 * IPMAddress and swaps this page for a NetResPage, while what 4 is a timeout that resets the
 * screen and logs analytics. When idle is false, handleBackPress cancels the pending timeout and
 * resets instead of passing the press on.
 */
package com.drasavik.flashshare.view.home;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.share.AppInfo;
import com.drasavik.flashshare.control.FlashControl;
import com.drasavik.flashshare.ipmsg.IPMAddress;
import com.drasavik.flashshare.util.AppUtils;
import com.drasavik.flashshare.view.BaseFragment;
import com.drasavik.flashshare.view.SildeActivity;
import com.drasavik.flashshare.view.mask.TeachMask;
import com.drasavik.flashshare.view.widget.FButton;
import com.drasavik.flashshare.wifi.RepeatingTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomePage extends BaseFragment
{
    /**
     * Set by newInstance to the newest page; getInstance returns null until the first call.
     */
    private static HomePage instance = null;
    TeachMask guideMask;
    TeachMask guideStep2Mask;
    TeachMask guideStep3Mask;
    private Runnable timeoutRunnable;
    SildeActivity activity = null;
    String pageTag = null;
    private RelativeLayout progressLayout = null;
    private LinearLayout buttonLayout = null;
    /**
     * Cancelled both in resetState and in onDestroy.
     */
    private RepeatingTask wifiConnector = new RepeatingTask();
    private int connectRetryCount = 0;
    private int sendRetryCount = 0;
    private boolean connecting = false;
    private List<AppInfo> selectedItems = null;
    boolean timerFired = false;
    private String errorMsg = "";
    private String connectStatus = "";
    private String clientType = "RECV";
    private String conHsType = "";
    private boolean idle = true;
    private boolean backPressed = false;

    public static HomePage getInstance()
    {
        return instance;
    }

    public static HomePage newInstance(String pageTag)
    {
        HomePage page = new HomePage();
        page.pageTag = pageTag;
        instance = page;
        return instance;
    }

    /**
     * Clears timerFired on the given page and always returns false.
     */
    static boolean clearTimerFired(HomePage page)
    {
        page.timerFired = false;
        return false;
    }

    /**
     * Brings the screen back to idle. It zeroes both retry counters, clears the back flag, stops
     * the connector, hides the progress panel, shows the buttons and unregisters the FlashControl
     * listener. It touches progressLayout and buttonLayout, so onCreateView must have run with a
     * SildeActivity host.
     */
    private void resetState()
    {
        idle = true;
        sendRetryCount = 0;
        connectRetryCount = 0;
        backPressed = false;
        wifiConnector.cancel();
        progressLayout.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.VISIBLE);
        FlashControl.getInstance().registerListener(null);
    }

    @Override
    protected final void handleMessage(Message message)
    {
        switch(message.what)
        {
            // Connected: this opens NetResPage for the peer under the same tag and removes the
            // pending timeout, so case 4 does not follow.
            case 1: 
                IPMAddress comEvent = (IPMAddress)message.obj;
                activity.replaceFragment(NetResPage.newInstance(pageTag, comEvent), pageTag);
                activity.commitPendingTransaction();
                if(timeoutRunnable != null)
                    handler.removeCallbacks(timeoutRunnable);
                break;

            // Timeout: the screen is reset first. The toast is skipped when getActivity is null,
            // for example once the page is detached.
            case 4:
                resetState();
                if(getActivity() != null)
                    Toast.makeText(getActivity(), R.string.str_connect_timer_out, Toast.LENGTH_LONG).show();
                // Status and error get the same timeout text and are sent with clientType and
                // conHsType as a flashShareConnect event.
                connectStatus = "connect timer out!";
                errorMsg = "connect timer out!";				
                Map<String, String> params = new HashMap<String, String>();
                params.put("errormsg", errorMsg);
                params.put("clientType", clientType);
                params.put("conStatus", connectStatus);
                params.put("con_hstype", conHsType);
                AppUtils.recordAnalytics(params, "flashShareConnect");
                break;
        }
    }

    /**
     * Returns true while idle, with no side effects. Otherwise it removes the timeout runnable,
     * resets the screen and returns false.
     */
    public final boolean handleBackPress()
    {
        if(idle)
            return true;
        if(timeoutRunnable != null)
            handler.removeCallbacks(timeoutRunnable);
        resetState();
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Entering home stops any receive left running by an earlier page.
        FlashControl.getInstance().stopReceiving();
        // Created once, so the same object can later be passed to removeCallbacks on success or on
        // a back press.
        timeoutRunnable = new ResetHomeTask(this);
        currentPageName = "HomePage";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;
        FragmentActivity fragmentActivity;
        fragmentActivity = getActivity();
        if(!(fragmentActivity instanceof SildeActivity))
        {
            view = null;
        }
        else
        {
            activity = (SildeActivity)fragmentActivity;
            view = inflater.inflate(R.layout.home_page, container, false);
            // Clears any FlashControl listener that was registered before this view existed.
            FlashControl.getInstance().registerListener(null);
            progressLayout = (RelativeLayout)view.findViewById(R.id.progress_layout);
            buttonLayout = (LinearLayout)view.findViewById(R.id.btn_layout);
            Button menu = (Button)view.findViewById(R.id.bt_home_page_menu);
            menu.setOnClickListener(new ShowMenuListener(this));
            FButton send = (FButton)view.findViewById(R.id.bt_home_page_send);
            send.setOnClickListener(new OpenSendingListener(this));
            FButton recv = (FButton)view.findViewById(R.id.bt_home_page_recv);
            recv.setOnClickListener(new OpenReceivingListener(this));
            Button share = (Button)view.findViewById(R.id.bt_shard);
            share.setOnClickListener(new ShareButtonListener(this));
            
            // the guide masks are shown only once
            if (AppUtils.enabled) 
            {
                // Clearing the flag before showing the guide means later home views skip it.
                AppUtils.enabled = false;
                guideMask =  (TeachMask)view.findViewById(R.id.guide);
                guideStep2Mask = (TeachMask)view.findViewById(R.id.guide_step2);
                guideStep3Mask = (TeachMask)view.findViewById(R.id.guide_step3);
                // Only the first mask is made visible here. Each mask's listener moves on to the
                // next step, and the third one hides the hint.
                guideMask.setVisibility(View.VISIBLE);
                guideMask.setOnClickListener(new ShowGuideStep2Listener(this));
                guideStep2Mask.setOnClickListener(new ShowGuideStep3Listener(this));
                guideStep3Mask.setOnClickListener(new HideHintListener(this));
            }
        }
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the connector so it does not keep running after the page is gone.
        wifiConnector.cancel();
    }
}
