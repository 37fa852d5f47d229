/**
 * Stand-in for the operator's billing service, which is not rebuilt here. It always answers
 * unpaid; only a test's own call to setPaidForTest may make it answer paid.
 */
public final class Billing {
    private static boolean paid = false;

    public static boolean purchase(int option) {
        return paid;
    }

    static void setPaidForTest(boolean value) {
        paid = value;
    }
}
