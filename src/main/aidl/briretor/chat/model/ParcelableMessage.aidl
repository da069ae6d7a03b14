package briretor.chat.model;

parcelable ParcelableMessage;
