package briretor.chat.adapter.iface;

/**
 * Contract for user-list adapters that mark friends already added and report add-friend taps.
 */
public interface IUsersAdapter {
    public void setAddedFriendIds(final String[] userIds);

    public void setOnAddFriendClickListener(final OnAddFriendClickListener listener);

    /**
     * added flags whether the user at the tapped position is already a friend.
     */
    public interface OnAddFriendClickListener {
        public void onAddFriendClick(int position, boolean added);
    }
}
