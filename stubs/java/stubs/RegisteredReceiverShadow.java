package stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the platform's broadcast delivery (robolectric.properties): Android drops a
 * broadcast that reaches a receiver after it was unregistered, while Robolectric still delivers it,
 * e.g. a tyre frame's broadcast to a screen that the drawer has just closed.
 */
@Implements(BroadcastReceiver.class)
public class RegisteredReceiverShadow extends ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver receiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() == receiver) {
                super.onReceive(context, intent, abort);
                return;
            }
        }
    }
}
