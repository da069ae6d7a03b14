/*
 * Summarises unread messages as one entry per sender, on a background thread. It counts each
 * sender's unread messages and copies the sender's id, names and avatar into plain MessageEntry
 * objects. Because only copied values leave the method, the Realm can be closed before the list is
 * delivered.
 */
package briretor.chat.loader;

import android.accounts.Account;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import briretor.chat.model.Message;
import briretor.chat.model.MessageEntry;
import briretor.chat.model.User;
import briretor.chat.util.Utils;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageEntriesLoader extends AsyncTaskLoader<List<MessageEntry>> {

    private final Account mAccount;

    public MessageEntriesLoader(Context context, Account account) {
        super(context);
        mAccount = account;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<MessageEntry> loadInBackground() {
        final Realm realm = Utils.getRealmForAccount(getContext(), mAccount);
        try {
            final RealmQuery<Message> table = realm.where(Message.class);
            // Only messages whose read flag is false are counted; a sender whose messages are all
            // read gets no entry.
            table.equalTo("read", false);
            final RealmResults<Message> messages = table.findAll();
            // Keyed by sender id, so three unread messages, two from sender 7 and one from sender
            // 9, give two entries with counts 2 and 1.
            final HashMap<Long, MessageEntry> entryMap = new HashMap<>();
            for (final Message message : messages) {
                final User sender = message.getSender();
                final long senderId = sender.getId();
                MessageEntry entry = entryMap.get(senderId);
                if (entry == null) entryMap.put(senderId, entry = new MessageEntry());
                entry.messageCount++;
                // These fields are rewritten for every message from the same sender, so the entry
                // holds the values read from that sender's last message in iteration order.
                entry.senderId = sender.getId();
                entry.senderName = sender.getName();
                entry.senderNickname = sender.getNickname();
                entry.senderAvatar = sender.getAvatarUrl();
            }
            // The list follows HashMap iteration order, so entries come back in no defined order.
            return new ArrayList<>(entryMap.values());
        } finally {
            realm.close();
        }
    }
}
