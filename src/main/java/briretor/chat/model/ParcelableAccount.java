package briretor.chat.model;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An Account under its own Parcelable type, so the background service's remote interface can take
 * it; it is written and read as an Account.
 */
public class ParcelableAccount extends Account {

    public static final Parcelable.Creator<ParcelableAccount> CREATOR = new Parcelable.Creator<ParcelableAccount>() {

        @Override
        public ParcelableAccount createFromParcel(final Parcel in) {
            return new ParcelableAccount(in);
        }

        @Override
        public ParcelableAccount[] newArray(final int size) {
            return new ParcelableAccount[size];
        }
    };

    public ParcelableAccount(final Account account) {
        super(account.name, account.type);
    }

    public ParcelableAccount(final Parcel in) {
        super(in);
    }
}
