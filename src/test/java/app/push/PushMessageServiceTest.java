/*
 * Delivers Firebase messaging intents to PushMessageService and inspects the notifications it
 * posts. deliver builds a data message with a fixed sender, title and message id, starts the
 * service with it, and then searches the posted notifications for one whose content text equals
 * the body. It returns null when no notification matches. The test checks the title, the text and
 * the launcher intent behind the tap, then a URL without a scheme and a message with an empty
 * body.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.webview.MainLaunchActivity;

/** A data message posts a notification whose tap opens the launcher with the push extras. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageServiceTest {

    private final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    private Notification deliver(String body, String url) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        message.putExtra("from", "sender");
        message.putExtra("title", "Sale");
        message.putExtra("body", body);
        message.putExtra("url", url);
        message.putExtra("msgid", "m7");
        // The notifications are read right after startCommand, so the service is expected to post
        // during that call.
        Robolectric.buildService(PushMessageService.class, message).create().startCommand(0, 1);
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            // Matching on the body picks this message's notification out of those posted by
            // earlier deliveries in the same test.
            if (body.equals(shadowOf(posted).getContentText())) {
                return posted;
            }
        }
        return null;
    }

    @Test
    public void dataMessagePostsNotificationOpeningTheLauncher() {
        Notification notification = deliver("50% off today", "https://app.example.com/sale");
        assertEquals("Sale", shadowOf(notification).getContentTitle());
        assertEquals("50% off today", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainLaunchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://app.example.com/sale", open.getStringExtra("PushURL"));
        assertEquals("m7", open.getStringExtra("PushMessageID"));
        // The service stamps the receive time itself, so only its presence is checked.
        assertNotNull(open.getStringExtra("PushReceivedTime"));

        // a URL without a scheme opens the home page; a message without a body shows nothing
        assertEquals("https://app.example.com/top", shadowOf(deliver("Again", "app.example.com/sale").contentIntent)
                .getSavedIntent().getStringExtra("PushURL"));
        assertNull(deliver("", "https://app.example.com/sale"));
        // Two notifications remain, for the first message and the schemeless one; the empty-body
        // message posted none.
        assertEquals(2, shadowOf(manager).size());
    }
}
