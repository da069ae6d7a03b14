package briretor.chat.model;

parcelable ParcelableUser;
