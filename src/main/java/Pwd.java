/**
 * Holds a password string and a flag marking it as a one-time password, neither of which can
 * change after construction. toString masks the value, while equals and hashCode use both the text
 * and the flag. toCharArray returns a new array from the string on each call.
 */
public final class Pwd {

    private final String value;
    private final boolean isOtp;

    public Pwd(String value, boolean isOtp) {
        this.value = value;
        this.isOtp = isOtp;
    }

    public char[] toCharArray() {
        return value.toCharArray();
    }

    public String getValue() {
        return value;
    }

    public boolean isOtp() {
        return isOtp;
    }

    @Override
    public String toString() {
        return "Pwd{" +
                "value='****'" +
                ", isOtp=" + isOtp +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Pwd pwd = (Pwd) o;

        if (isOtp != pwd.isOtp) return false;
        return value.equals(pwd.value);
    }

    @Override
    public int hashCode() {
        int result = value.hashCode();
        result = 31 * result + (isOtp ? 1 : 0);
        return result;
    }
}
