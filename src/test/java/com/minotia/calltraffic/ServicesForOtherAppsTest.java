package com.minotia.calltraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;

import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.model.CallRecord2;
import com.minotia.group.traffic.GroupInfo;
import com.minotia.group.traffic.GroupService;
import com.minotia.group.traffic.UserInfo;
import com.minotia.widget.LoggedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Issue 15 job 7: the call-state binder and the group Messenger answer an outside client. */
@RunWith(RobolectricTestRunner.class)
public class ServicesForOtherAppsTest {

    /** One call as a client process makes it: token, transact, exception, reply. */
    private static int call(IBinder binder, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.minotia.calltraffic.IMinotiaCallTraffic");
        binder.transact(code, data, reply, 0);
        reply.readException();
        return reply.readInt();
    }

    @Test
    public void callBinderAndGroupMessengerAnswerAClient() throws Exception {
        GotaSystem gota = LoggedIn.up();
        LoggedIn.attach(gota);

        final List<Message> got = new ArrayList<Message>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(Message.obtain(msg));
            }
        });
        ServiceController<GroupService> groupService = Robolectric.buildService(GroupService.class).create();
        Messenger groups = new Messenger(groupService.get().onBind(new Intent()));
        Message hello = Message.obtain(null, 0);
        hello.replyTo = client;
        groups.send(hello);
        LoggedIn.waitFor(() -> got.size() >= 2);
        Bundle user = got.get(0).getData();
        user.setClassLoader(UserInfo.class.getClassLoader());
        assertEquals(6, got.get(0).what);
        assertEquals("10001", ((UserInfo) user.getParcelable("userMessage")).getUserNumber());
        Bundle list = got.get(1).getData();
        list.setClassLoader(GroupInfo.class.getClassLoader());
        assertEquals(2, got.get(1).what);
        ArrayList<GroupInfo> groupList = list.getParcelableArrayList("groupList");
        assertEquals(2, groupList.size());
        assertTrue(groupList.get(0).isFastGroup());
        // once destroyed, the group service tells its client of no more calls
        groupService.destroy();
        got.clear();

        IBinder calls = Robolectric.setupService(MinotiaCallTrafficService.class).onBind(new Intent());
        assertEquals(0, call(calls, IMinotiaCallTraffic.Stub.TRANSACTION_isInMinotiaCall));
        gota.makeLTECall(CallRecord2.create("20001", 1, 0, 0, 0));
        LoggedIn.waitFor(() -> call(calls, IMinotiaCallTraffic.Stub.TRANSACTION_isInMinotiaCall) == 1);
        assertEquals(gota.getCurrentCallState(), call(calls, IMinotiaCallTraffic.Stub.TRANSACTION_getCallStatus));
        assertEquals(0, call(calls, IMinotiaCallTraffic.Stub.TRANSACTION_isInPrivateCall));
        gota.hangupLTEGroupCall();
        LoggedIn.waitFor(() -> call(calls, IMinotiaCallTraffic.Stub.TRANSACTION_isInMinotiaCall) == 0);
        ShadowLooper.idleMainLooper();
        assertTrue(got.isEmpty());
    }
}
