/*
 * Loads the account's unread messages on a background thread and returns them as a RealmList of
 * unmanaged copies. Each message is copied field by field along with its sender and its
 * attachments' files. This lets the Realm be closed in loadInBackground while the delivered
 * objects stay readable. Each start forces a fresh load, since no result is kept between starts.
 */
package briretor.chat.loader;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

import briretor.chat.model.Attachment;
import briretor.chat.model.AttachmentFile;
import briretor.chat.model.GeoLocation;
import briretor.chat.model.Message;
import briretor.chat.model.User;
import briretor.chat.util.Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

public class MessagesLoader extends AsyncTaskLoader<RealmList<Message>> {

    private final Account mAccount;

    public MessagesLoader(Context context, Account account) {
        super(context);
        mAccount = account;
    }

    @Nullable
    private static AttachmentFile copyAttachmentFile(@Nullable AttachmentFile file) {
        if (file == null) return null;
        AttachmentFile newFile = new AttachmentFile();
        newFile.setExpiresIn(file.getExpiresIn());
        newFile.setStorage(file.getStorage());
        newFile.setUrl(file.getUrl());
        return newFile;
    }

    @Nullable
    private static User copyUser(@Nullable User sender) {
        if (sender == null) return null;
        final User newSender = new User();
        newSender.setId(sender.getId());
        newSender.setName(sender.getName());
        newSender.setUsername(sender.getUsername());
        newSender.setNickname(sender.getNickname());
        newSender.setPhoneCode(sender.getPhoneCode());
        newSender.setMobile(sender.getMobile());
        newSender.setMobileVerified(sender.isMobileVerified());
        newSender.setState(sender.getState());
        newSender.setStateString(sender.getStateString());
        newSender.setAvatarUrl(sender.getAvatarUrl());
        newSender.setPusherId(sender.getPusherId());
        return newSender;
    }

    @Override
    protected void onStartLoading() {
        // Always reloads on start, because the previous copies never reflect later writes to
        // Realm.
        forceLoad();
    }

    /**
     * A RealmList created with its constructor is unmanaged, so it can hold the detached copies.
     */
    private RealmList<Message> getNonManagedMessages(RealmResults<Message> results) {
        final RealmList<Message> messages = new RealmList<>();
        for (Message message : results) {
            final Message newMessage = copyMessage(message);
            // copyMessage returns null only for a null element; such entries are skipped, so the
            // list may be shorter than the results.
            if (newMessage == null) continue;
            messages.add(newMessage);
        }
        return messages;
    }

    @Nullable
    private Message copyMessage(@Nullable Message message) {
        if (message == null) return null;
        final Message newMessage = new Message();
        newMessage.setId(message.getId());
        newMessage.setRecipientId(message.getRecipientId());
        newMessage.setParentId(message.getParentId());
        newMessage.setLatitude(message.getLatitude());
        newMessage.setLongitude(message.getLongitude());
        newMessage.setBatteryLevel(message.getBatteryLevel());
        newMessage.setRecipientType(message.getRecipientType());
        newMessage.setTextContent(message.getTextContent());
        newMessage.setMediaType(message.getMediaType());
        newMessage.setMediaTypeString(message.getMediaTypeString());
        newMessage.setState(message.getState());
        newMessage.setStateString(message.getStateString());
        newMessage.setCreatedAt(message.getCreatedAt());
        newMessage.setUpdatedAt(message.getUpdatedAt());
        final User sender = message.getSender();
        // A message without a sender keeps a null sender rather than an empty User.
        if (sender != null) {
            newMessage.setSender(copyUser(sender));
        }
        final RealmList<Attachment> attachments = message.getAttachments();
        // A null attachment list stays null on the copy, while an empty one becomes a new empty
        // list.
        if (attachments != null) {
            RealmList<Attachment> newAttachments = new RealmList<>();
            for (Attachment attachment : attachments) {
                final Attachment newAttachment = copyAttachment(attachment);
                if (newAttachment == null) continue;
                newAttachments.add(newAttachment);
            }
            newMessage.setAttachments(newAttachments);
        }
        // The read flag is copied last; for messages from loadInBackground it is always false
        // because of the query filter.
        newMessage.setRead(message.isRead());
        return newMessage;
    }

    @Nullable
    private GeoLocation copyGeoLocation(@Nullable GeoLocation location) {
        if (location == null) return null;
        GeoLocation newLocation = new GeoLocation();
        newLocation.setLatitude(location.getLatitude());
        newLocation.setLongitude(location.getLongitude());
        return newLocation;
    }

    @Nullable
    private Attachment copyAttachment(@Nullable Attachment attachment) {
        if (attachment == null) return null;
        final Attachment newAttachment = new Attachment();
        newAttachment.setFile(copyAttachmentFile(attachment.getFile()));
        newAttachment.setFallbackFile(copyAttachmentFile(attachment.getFallbackFile()));
        return newAttachment;
    }

    @Override
    public RealmList<Message> loadInBackground() {
        // The Realm is closed in finally, even if copying throws; the copies are unmanaged, so
        // they outlive it.
        final Realm realm = Utils.getRealmForAccount(getContext(), mAccount);
        try {
            final RealmResults<Message> results = realm.where(Message.class).equalTo("read",
                    false).findAll();
            return getNonManagedMessages(results);
        } finally {
            realm.close();
        }
    }
}
