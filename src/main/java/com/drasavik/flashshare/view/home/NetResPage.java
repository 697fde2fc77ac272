/*
 * Fragment that shows a peer's shared resources in an app tab and an other-files tab while it
 * watches the link and incoming file offers. onCreate builds the tabs and registers a listener
 * with IPMsg. onCreateView inflates the layout, joins the pager to the tab indicator and starts a
 * 500 ms timer whose callback posts connected or disconnected messages. Offers arrive through the
 * listener, go through dispatchIpmEvent as message 6, and handleMessage either asks the user or
 * queues the receive at once. onDestroy reloads the tabs, stops the timer and removes the
 * listener.
 */
package com.drasavik.flashshare.view.home;

import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.control.FlashControl;
import com.drasavik.flashshare.ipmsg.FileMsgInfo;
import com.drasavik.flashshare.ipmsg.IPMAddress;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.ipmsg.IPMEvent;
import com.drasavik.flashshare.ipmsg.IPMListener;
import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.ipmsg.RecvFile.RecvFileInfo;
import com.drasavik.flashshare.transfer.TransferManager;
import com.drasavik.flashshare.util.Prefs;
import com.drasavik.flashshare.util.SizeFormatter;
import com.drasavik.flashshare.view.BaseFragment;
import com.drasavik.flashshare.view.FlashAlertDialog;
import com.drasavik.flashshare.view.SildeActivity;
import com.drasavik.flashshare.wifi.RepeatingTask;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;

public class NetResPage extends BaseFragment {
    /**
     * Set only in onCreateView, and only when the host is a SildeActivity; handleMessage and the
     * callbacks go through it, so they rely on the view having been created.
     */
    SildeActivity activity = null;
    private String userName = null;
    /**
     * The peer entry taken from the IPMsg send-file user list in newInstance. It may be null: the
     * titles then use generic text, and the timer callback always reports disconnected.
     */
    IPMComEvent comEvent = null;
    private TextView statusText = null;
    private RepeatingTask wifiTimer = new RepeatingTask();
    private TabEntry[] tabs = null;
    private IPMListener listener = new NetResPageListener(this);

    public static NetResPage newInstance(String userName, IPMAddress ipAddr) {
        NetResPage page = new NetResPage();
        page.userName = userName;
        // The lookup key is the address's toString form.
        page.comEvent = (IPMComEvent) IPMsg.getInstance(Prefs.getUserName()).getSendFileUserList().get(ipAddr.toString());
        return page;
    }

    // Hands incoming file offers over to the page's handler
    static void dispatchIpmEvent(NetResPage page, IPMEvent event) {
        // Only event ID 6 is passed on. The event goes into a Bundle as a Serializable so that
        // handleMessage can take it from the message; every other ID is dropped.
        switch (event.getID()) {
            case 6:
                Bundle data = new Bundle();
                data.putSerializable("ipme", event);
                Message msg = page.handler.obtainMessage(6);
                msg.setData(data);
                msg.sendToTarget();
                return;
            default:
                return;
        }
    }

    @Override // android.support.v4.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both tab pages receive this.comEvent, so newInstance has to set it before the fragment
        // is created.
        this.tabs = new TabEntry[]{new TabEntry(R.string.str_app, AppListPage.create(getActivity(), this.comEvent)), new TabEntry(R.string.str_others, new OtherFilesPage(getActivity(), this.comEvent))};
        // Registered here and removed in onDestroy, so offers reach this page for its whole
        // lifetime, including while its view is gone.
        IPMsg.getInstance().addIPMListener(this.listener);
        this.pageTag = "NetApkPage";
    }

    @Override // android.support.v4.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity ac = getActivity();
        if (!(ac instanceof SildeActivity)) {
            return null;
        }
        this.activity = (SildeActivity) ac;
        View v = inflater.inflate(R.layout.my_res_page, container, false);
        TextView titleText = (TextView) v.findViewById(R.id.tv_title);
        if (this.comEvent != null) {
            // The {0} placeholder in the title takes the peer's user name from the comEvent
            // packet.
            titleText.setText(getResources().getString(R.string.str_tagter_res).replace("{0}", this.comEvent.getPack().getUser()));
        } else {
            titleText.setText(R.string.str_thier_res);
        }
        Button backButton = (Button) v.findViewById(R.id.bt_back);
        backButton.setBackgroundResource(R.drawable.menu_button_drawable);
        backButton.setOnClickListener(new NetResMenuListener(this));
        NetResTabAdapter adapter = new NetResTabAdapter(this, this.tabs);
        ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        ((TabPageIndicator) v.findViewById(R.id.indicator)).setViewPager(pager);
        this.statusText = (TextView) v.findViewById(R.id.tv_connecting_to);
        if (this.comEvent != null) {
            this.statusText.setText(this.activity.getResources().getString(R.string.str_connecting_to).replace("{0}", this.comEvent.getPack().getUser()));
        } else {
            this.statusText.setText(R.string.str_connected);
        }
        // Polls the link every 500 ms through NetResPageWifiCallback, which posts message 1 or 2
        // back to handleMessage.
        this.wifiTimer.start(500L, true, new NetResPageWifiCallback(this));
        return v;
    }

    @Override // android.support.v4.app.Fragment
    public void onDestroy() {
        super.onDestroy();
        if (this.tabs != null) {
            for (int i = 0; i < this.tabs.length; i++) {
                this.tabs[i].page.reload();
            }
        }
        if (this.wifiTimer != null) {
            this.wifiTimer.cancel();
        }
        IPMsg.getInstance().removeIPMListener(this.listener);
    }

    @Override // com.drasavik.flashshare.view.BaseFragment
    protected final void handleMessage(Message msg) {
        // Messages 1 and 2 come from the link timer, and message 6 comes from dispatchIpmEvent.
        switch (msg.what) {
            case 1:
                this.statusText.setText(R.string.str_disconnect);
                return;
            case 2:
                // Message 2 restores the same text that onCreateView set at first, which undoes an
                // earlier disconnect message.
                if (this.comEvent != null) {
                    this.statusText.setText(this.activity.getResources().getString(R.string.str_connecting_to).replace("{0}", this.comEvent.getPack().getUser()));
                    return;
                } else {
                    this.statusText.setText(R.string.str_connected);
                    return;
                }
            case 6:
                IPMEvent evt = (IPMEvent) msg.getData().get("ipme");
                String userNickName = evt.getPack().getUser();
                // Offers with no file entries are ignored, and only the first file's name and size
                // are shown even when the packet lists more files.
                if (evt.getPack().getFileMsgInfo() == null || evt.getPack().getFileMsgInfo().isEmpty()) {
                    return;
                }
                FileMsgInfo fileInfo = evt.getPack().getFileMsgInfo().get(0);
                String filename = fileInfo.getName();
                // The file size arrives as a hexadecimal string
                String sizeDesc;
                try {
                    // For example, a size field of "1000" parses to 4096 bytes before formatting.
                    // A field that is not valid hex drops the whole offer before any notification
                    // is shown.
                    sizeDesc = SizeFormatter.formatSize(Long.valueOf(fileInfo.getFileSize(), 16));
                } catch (NumberFormatException e) {
                    return;
                }
                String title = getActivity().getString(R.string.str_notify_desc).replace("{0}", filename);
                // Every offer that gets this far raises a notification, whether it is then put to
                // the user or received at once.
                FlashControl.getInstance().showNotification(getActivity(), title);
                // The dialog appears when getIdle is true or receiving is disabled. The offer goes
                // straight to the queue only when getIdle is false and receiving is enabled.
                if (FlashControl.getInstance().getIdle() || !FlashControl.getInstance().getRecvEnabled()) {
                    // The agree button runs AcceptOfferCallback, which queues the receive. The
                    // reject button runs DeclineOfferCallback. The placeholders {0}, {1} and {2}
                    // take the nickname, file name and formatted size.
                    new FlashAlertDialog(getActivity()).setMessage(this.activity.getResources().getString(R.string.str_recv_file_str).replace("{0}", userNickName).replace("{1}", filename).replace("{2}", sizeDesc)).setAgreeCallback(new AcceptOfferCallback(this, evt)).setAgreeText(this.activity.getResources().getString(R.string.str_agree)).setRejectCallback(new DeclineOfferCallback(this, evt)).setRejectText(this.activity.getResources().getString(R.string.str_reject)).setAutoRecvCallback(new AutoRecvCallback(this), FlashControl.getInstance().getRecvEnabled()).setAutoRecvText(this.activity.getResources().getString(R.string.str_auto_recv)).show();
                    return;
                }
                // This path and the RecvFileInfo arguments match AcceptOfferCallback, so the two
                // receive paths save files to the same place.
                String filePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "FlaShare";
                RecvFileInfo f = new RecvFileInfo(evt.getPack().getNo(), evt.getPack(), IPMsg.getInstance().getUser(), IPMsg.getInstance().getHost(), null, filePath);
                TransferManager.getInstance().addRecvTask(f);
                // Unlike AcceptOfferCallback, this path queues the task without calling markBusy.
                this.activity.showTransmissionQueue();
                return;
            default:
                return;
        }
    }
}
