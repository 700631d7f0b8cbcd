// Stands in for the push delivery service: hands messages to the app's receiver and gives this device's channel/user id.
package pushservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class PushService {
    public interface Receiver {
        void onMessage(Context context, String message);

        void onBind(Context context);
    }

    private static Receiver receiver;

    public static void register(Receiver r) {
        receiver = r;
    }

    /** A message sent to this device arrives. */
    public static void deliver(Context context, String message) {
        if (receiver != null) receiver.onMessage(context, message);
    }

    /** Binds this device again: its ids are (re)reported. */
    public static void bind(Context context) {
        getChannelId(context);
        getUserId(context);
        if (receiver != null) receiver.onBind(context);
    }

    public static String getChannelId(Context context) {
        return id(context, "channel_id");
    }

    public static String getUserId(Context context) {
        return id(context, "user_id");
    }

    private static String id(Context context, String key) {
        SharedPreferences p = context.getSharedPreferences("pushservice", Context.MODE_PRIVATE);
        String id = p.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            p.edit().putString(key, id).apply();
        }
        return id;
    }
}
