package briretor.chat;

import android.location.Location;

import briretor.chat.model.ParcelableAccount;
import briretor.chat.model.ParcelableMessage;
import briretor.chat.model.ParcelableUser;

/**
 * The background service's remote interface (BackgroundOperationService.ServiceBinder). Each call
 * returns the started task's id, or the number of tasks or rows it touched.
 */
interface IBackgroundOperationService {

    int uploadAndSendMessage(in ParcelableAccount account, String attachmentPath, boolean save, String type,
            String message, in Location location, String groupName, in ParcelableUser[] targets);

    int refreshMessages(in ParcelableAccount[] accounts);

    int sendUnsentMessages(in ParcelableAccount[] accounts);

    int clearUnsentMessages(in ParcelableAccount[] accounts);

    int markMessagesRead(in ParcelableAccount account, in ParcelableMessage[] messages);

    int notifyScreenshotTaken(in ParcelableAccount account, String fromId);
}
