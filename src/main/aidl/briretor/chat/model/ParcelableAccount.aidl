package briretor.chat.model;

parcelable ParcelableAccount;
