package briretor.chat.api;

/**
 * One phone book entry as uploaded: the contact's name and the number as entered.
 */
public class PhoneContact {

    private final String name;
    private final String number;

    public PhoneContact(final String name, final String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
